/*
 * Shows the user's saved artworks in a two-column grid, with totals for strokes and finished
 * works, a stepped progress figure and a VIP banner taken from the binding preferences.
 * refreshList reloads the works from TemplateStorage on resume and whenever the fragment is shown
 * again. It stores the list in artworks, and the item click handler reads that list by adapter
 * position. Tapping a work opens an action sheet that can open it, delete it (through the host
 * ActionHandler, then removing its work directory) or only clear its work directory; both removals
 * notify listener and reload. Tapping the avatar offers to log out, and the listener is notified
 * whether the token request that follows succeeds or fails.
 */
package com.garnelio.colorin;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.pixelstar.GlideApp;
import com.belribex.pixelstar.entity.ArtworkDataBean;
import com.belribex.pixelstar.entity.ResStatBean;
import com.belribex.pixelstar.ui.ArtActivity;
import com.belribex.pixelstar.ui.SettingActivity;
import com.belribex.pixelstar.widget.ExceedUserSeekBar;
import com.belribex.pixelstar.widget.RoundFrameLayout;

import java.io.File;
import java.util.List;

public class MyArtworkFragment extends BaseFragment implements View.OnClickListener {
    //设置
    private ImageView settingsButton;
    //空作品
    private LinearLayout emptyLayout;
    //内容
    private ConstraintLayout contentLayout;
    //完成的作品数量
    private TextView finishedCountText;
    //绘制的作品数量
    private TextView drawCountText;
    //进度条
    private ExceedUserSeekBar progressBar;
    //进度文字
    private TextView progressText;
    //recycleView
    private RecyclerView recyclerView;
    //vip
    private RoundFrameLayout bannerFrame;
    //icon
    private ImageView bannerIcon;
    //会员标签
    private TextView bannerLabel;
    //会员头像
    private ImageView vipAvatar;
    //icon
    private ImageView promoIcon;
    //开通会员
    private TextView vipButton;
    /**
     * Created in bindViews; refreshList does nothing while this is still null.
     */
    private ArtworkAdapter adapter;
    //自定义操作dialog
    private ShareDialog actionSheet;
    //删除
    private IconTipDialog deleteDialog;
    //清除
    private IconTipDialog clearDialog;
    //登出
    private IconTipDialog logoutDialog;
    //作品与会员变化回调
    public ArtworkListener listener;
    //展示作品
    private List<ArtworkDataBean> artworks;
    /**
     * Set in onViewCreated. The delete option does nothing at all while this is null.
     */
    private ActionHandler host;

    public static MyArtworkFragment newInstance() {
        return new MyArtworkFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group) {
        return inflater.inflate(R.layout.at, group, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be an ActionHandler, or this cast throws. Deleting an artwork needs it.
        host = (ActionHandler) getActivity();
        bindViews(view);
        setListeners();
    }

    private void bindViews(View view) {
        settingsButton = view.findViewById(R.id.dp);
        emptyLayout = view.findViewById(R.id.dw);
        contentLayout = view.findViewById(R.id.dx);
        finishedCountText = view.findViewById(R.id.i8);
        drawCountText = view.findViewById(R.id.ie);
        progressBar = view.findViewById(R.id.j8);
        progressText = view.findViewById(R.id.im);
        recyclerView = view.findViewById(R.id.g_);
        bannerFrame = view.findViewById(R.id.dy);
        bannerIcon = view.findViewById(R.id.cv);
        bannerLabel = view.findViewById(R.id.it);
        vipAvatar = view.findViewById(R.id.cu);
        promoIcon = view.findViewById(R.id.df);
        vipButton = view.findViewById(R.id.ih);

        // Two columns in a vertical grid, not reversed.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        adapter = new ArtworkAdapter(getActivity());
        // Spacing values are given in dp and converted to pixels for the current screen density
        // before they reach the item decoration.
        int spacing = DensityUtil.dp2px(getActivity(), 6f);
        int horizontalSpacing = DensityUtil.dp2px(getActivity(), 11f);
        int verticalSpacing = DensityUtil.dp2px(getActivity(), 6f);

        recyclerView.addItemDecoration(new SpacingItemDecoration(
                spacing, spacing, spacing, spacing,
                horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing));
        // One click handler for every cell. It builds fresh dialog callbacks on each tap, so the
        // callbacks capture the tapped work and its position.
        adapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                if (getActivity() == null) {
                    return;
                }
                // The position comes from the adapter. It matches this list because refreshList
                // hands the same list object to adapter.setItems.
                final ArtworkDataBean artwork = artworks.get(position);
                if (artwork == null) {
                    return;
                }

                // The action sheet is created once and reused. Only its listener is replaced on
                // each tap.
                if (actionSheet == null) {
                    actionSheet = new ShareDialog(getActivity());
                }
                actionSheet.listener = new ShareDialog.ShareListener() {
                    @Override
                    public void onOptionOne() {
                        openArtwork(artwork);
                    }

                    @Override
                    public void onOptionTwo() {
                        if (deleteDialog == null) {
                            deleteDialog = new IconTipDialog(getActivity(), getString(R.string.b9), getString(R.string.b7), R.drawable.ef);
                        }
                        // The listener is replaced each time so that confirming acts on the work
                        // most recently chosen, not on the work for which the dialog was first
                        // built.
                        deleteDialog.listener = new IconTipDialog.TipClickListener() {
                            @Override
                            public void onTipClick() {
                                if (host != null) {
                                    // The host receives the adapter position as well as the
                                    // template data. Removing the files happens only after this
                                    // call.
                                    host.openTemplate(position, artwork.getTemplateId(), artwork.getTemplatePath(), artwork.getIsSpacer());

                                    //删除作品目录
                                    File workDir = new File(TemplateStorage.getWorkDir(artwork.getTemplateId()));
                                    if (workDir.isDirectory()) {
                                        // Only the direct children are deleted. File.delete
                                        // returns false instead of throwing, so a child that
                                        // cannot be removed leaves the directory in place without
                                        // an error.
                                        File[] files = workDir.listFiles();
                                        for (File file : files) {
                                            file.delete();
                                        }
                                        // 如果该作品目录没文件，删除
                                        workDir.delete();
                                    } else {
                                        // The path exists but is not a directory, so it is a plain
                                        // file and is deleted directly.
                                        if (workDir.exists()) {
                                            workDir.delete();
                                        }
                                    }

                                    if (listener != null) {
                                        listener.onTemplateDeleted();
                                    }
                                    // Reloads so that the grid, the totals and the empty state
                                    // reflect the removal.
                                    refreshList();
                                }
                            }
                        };
                        deleteDialog.show();
                    }

                    @Override
                    public void onOptionThree() {
                        if (clearDialog == null) {
                            clearDialog = new IconTipDialog(getActivity(), getString(R.string.b8), getString(R.string.b6), R.drawable.ec);
                        }

                        clearDialog.listener = new IconTipDialog.TipClickListener() {
                            @Override
                            public void onTipClick() {
                                //删除作品目录
                                File workDir = new File(TemplateStorage.getWorkDir(artwork.getTemplateId()));
                                if (workDir.isDirectory()) {
                                    File[] files = workDir.listFiles();
                                    for (File file : files) {
                                        file.delete();
                                    }
                                    // 如果该作品目录没文件，删除
                                    workDir.delete();
                                } else {
                                    if (workDir.exists()) {
                                        workDir.delete();
                                    }
                                }
                                if (listener != null) {
                                    listener.onTemplateDeleted();
                                }
                                refreshList();
                            }
                        };
                        clearDialog.show();
                    }
                };
                actionSheet.show();
            }
        };

        recyclerView.setAdapter(adapter);
    }

    private void setListeners() {
        // The banner starts hidden, then refreshVipBanner shows it if the user is still bound.
        setBannerVisible(false);
        refreshVipBanner();
        settingsButton.setOnClickListener(this);
        vipButton.setOnClickListener(this);
        vipAvatar.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so works saved on other screens appear here.
        refreshList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A fragment toggled with show/hide does not get onResume, so the list and banner are
        // refreshed here instead.
        if (!hidden) {
            refreshList();
            refreshVipBanner();
        }
    }
    /**
     * 打开作品
     */
    private void openArtwork(ArtworkDataBean artwork) {
        // A work opens only if its stored data is complete; otherwise a short toast is shown and
        // nothing opens.
        if (TemplateStorage.hasCompleteWork(artwork.getTemplateId())) {
            // A usage stat is reported only for non-empty template ids that do not start with
            // "create_".
            if (!TextUtils.isEmpty(artwork.getTemplateId()) && !artwork.getTemplateId().startsWith("create_")){
                ResStatReporter.reportResStat(new ResStatBean("startedit", "onlinetemplate", artwork.getTemplateId()));
            }
            ArtActivity.startTemplateEdit(getActivity(), artwork.getTemplateId(), artwork.getTemplatePath(),artwork.getIsSpacer());
        } else {
            Toast.makeText(getActivity(), requireContext().getResources().getString(R.string.b3), Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshList() {
        if (adapter != null) {
            artworks = TemplateStorage.listArtworks();
            adapter.setItems(artworks, true);
            // A null or empty list switches to the empty layout, and the totals are not
            // recomputed.
            updateEmptyState(artworks != null && artworks.size() > 0);
        }
    }
    /**
     * 有作品时展示内容和统计，否则展示空作品界面
     */
    private void updateEmptyState(boolean visible) {
        if (visible) {
            emptyLayout.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            //统计绘制数量和完成数量
            int drawCount = 0;
            int completeCount = 0;
            for (int i = 0; i < artworks.size(); i++) {
                ArtworkDataBean bean = artworks.get(i);
                if (bean == null) {
                    continue;
                }
                // A work counts as finished only when its progress equals exactly 1.
                if (bean.getCompleteProgress() == 1) {
                    completeCount++;
                }
                // Null entries are skipped above; every other work adds its draw count to the
                // total.
                drawCount += bean.getDrawCount();
            }
            drawCountText.setText(String.format(getString(R.string.ba), drawCount));
            finishedCountText.setText(String.format(getString(R.string.b1), completeCount));
            progressText.setText(String.format(getString(R.string.bc), calcProgressPercent(drawCount)));
            // The bar takes a fraction, so a percentage of 25 becomes 0.25.
            progressBar.setProgress(calcProgressPercent(drawCount) / 100f);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True shows the bound-member frame, icon and label and hides the promo icon and join button;
     * false does the reverse.
     */
    private void setBannerVisible(boolean isVip) {
        if (isVip) {
            bannerFrame.setVisibility(View.VISIBLE);
            bannerIcon.setVisibility(View.VISIBLE);
            bannerLabel.setVisibility(View.VISIBLE);
            promoIcon.setVisibility(View.GONE);
            vipButton.setVisibility(View.GONE);
        } else {
            bannerFrame.setVisibility(View.GONE);
            bannerIcon.setVisibility(View.GONE);
            bannerLabel.setVisibility(View.GONE);
            promoIcon.setVisibility(View.VISIBLE);
            vipButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dp: {
                SettingActivity.start(getActivity());
                break;
            }
            case R.id.ih: {
                // The join button starts binding through BindingPrefs.
                BindingPrefs.bindIfNeeded(getActivity());
                break;
            }
            case R.id.cu: {
                if (logoutDialog == null) {
                    // Built once with icon 0 and reused; its confirm listener is replaced on each
                    // tap.
                    logoutDialog = new IconTipDialog(getActivity(), getString(R.string.bd), getString(R.string.b2), 0);
                }
                logoutDialog.listener = new IconTipDialog.TipClickListener() {
                    @Override
                    public void onTipClick() {
                        //update user bind cache
                        AppPrefs.init(getContext());
                        AppPrefs.setAppBindingSuccess(1);
                        //cancel bind
                        BindingPrefs.unbindAll(getActivity());
                        // The banner is refreshed right after unbinding, before the token request
                        // finishes.
                        refreshVipBanner();
                        ((BaseActivity) getActivity()).showLoading(false);
                        // Both outcomes hide the loading indicator (while the screen is still
                        // there) and notify the listener, so VIP state is re-read whether or not
                        // the token request succeeds.
                        BindingPrefs.requestToken(getContext(), new BindingPrefs.TokenCallback() {
                            @Override
                            public void onSuccess() {
                                // The screen may be gone by the time the callback runs, so the
                                // loading indicator is hidden only if an activity is still
                                // attached.
                                if (getActivity() != null) {
                                    ((BaseActivity) getActivity()).hideLoading();
                                }
                                if (listener != null) {
                                    listener.onVipChanged();
                                }
                            }

                            @Override
                            public void onFailure() {
                                if (getActivity() != null) {
                                    ((BaseActivity) getActivity()).hideLoading();
                                }
                                if (listener != null){
                                    listener.onVipChanged();
                                }
                            }
                        });
                    }
                };
                logoutDialog.show();
                break;
            }
        }
    }
    /**
     * 更新VIP状态
     */
    public final void refreshVipBanner() {
        // Only the exact string "true" counts as bound; null or any other value hides the banner.
        if ("true".equals(BindingPrefs.getBindingState(getActivity()))) {
            //还在绑定状态
            setBannerVisible(true);
            bannerLabel.setText(BindingPrefs.getBindingName(getActivity()));
            // The Glide request is tied to this fragment's lifecycle and loads the stored avatar
            // into the avatar view.
            GlideApp.with(this).asBitmap().load(BindingPrefs.getBindingAvatar(getActivity())).into(vipAvatar);
        } else {
            setBannerVisible(false);
        }
    }

    /**
     * Maps the total draw count to a percentage that rises by 5 for every 1000 strokes, up to 90
     * at 18000. Any count from 18001 to 30000 gives 95, and anything above 30000 gives 99. For
     * example, 1000 gives 5, 1001 gives 10 and 9500 gives 50. Zero and negative counts give 5, so
     * the figure is never 0 or 100.
     */
    private static int calcProgressPercent(int drawCount) {
        // [0k, 1k] -> 5
        if (drawCount <= 1000) {
            return 5;
        }
        // (1k, 2k] -> 10
        if (drawCount <= 2000) {
            return 10;
        }
        // (2k, 3k] -> 15
        if (drawCount <= 3000) {
            return 15;
        }
        if (drawCount <= 4000) {
            return 20;
        }
        if (drawCount <= 5000) {
            return 25;
        }
        if (drawCount <= 6000) {
            return 30;
        }
        if (drawCount <= 7000) {
            return 35;
        }
        if (drawCount <= 8000) {
            return 40;
        }
        if (drawCount <= 9000) {
            return 45;
        }
        if (drawCount <= 10000) {
            return 50;
        }
        if (drawCount <= 11000) {
            return 55;
        }
        if (drawCount <= 12000) {
            return 60;
        }
        if (drawCount <= 13000) {
            return 65;
        }
        if (drawCount <= 14000) {
            return 70;
        }
        if (drawCount <= 15000) {
            return 75;
        }
        if (drawCount <= 16000) {
            return 80;
        }
        if (drawCount <= 17000) {
            return 85;
        }
        if (drawCount <= 18000) {
            return 90;
        }
        if (drawCount <= 30000) {
            return 95;
        } else {
            return 99;
        }
    }

    /**
     * Implemented by whoever sets the public listener field. Both calls are made only after the
     * change has already been applied here.
     */
    public interface ArtworkListener {
        /**
         * Template 已被删除
         */
        void onTemplateDeleted();

        /**
         * VIP 状态已改变
         */
        void onVipChanged();
    }
}
