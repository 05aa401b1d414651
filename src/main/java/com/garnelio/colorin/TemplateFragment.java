/*
 * Shows template categories in a vertical list, decides what a tap on a template does, and shows
 * or hides a floating store button as the user scrolls. A template tap passes the paid-lock checks
 * in the adapter listener and reaches openTemplate. openTemplate checks the local file against its
 * MD5, then either starts a download, waits on one already running, or launches the editor. When a
 * download succeeds and its hash matches, onDownloadFinished calls openTemplate again, but only
 * for the most recently requested position. The opened flag stops a second editor launch until
 * onResume clears it, and setTemplates may run before or after the view exists.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.ResStatBean;
import com.belribex.pixelstar.entity.TemplateDataResult;
import com.belribex.pixelstar.entity.TemplateListResult;
import com.belribex.pixelstar.ui.ArtActivity;
import com.belribex.pixelstar.ui.ProIntroActivity;
import com.belribex.pixelstar.ui.StoreActivity;

import java.io.File;
import java.util.List;

/**
 * The host activity is cast to ActionHandler when the view is created and to BaseActivity when
 * loading is shown, so it must be both.
 */
public class TemplateFragment extends BaseFragment implements View.OnClickListener {


    private RecyclerView recyclerView;
    private TemplateListAdapter adapter;
    private List<TemplateListResult> templates;
    private ImageView storeButton;
    private ActionHandler host;

    /**
     * Screen height in pixels; half of it is the scroll distance past which the floating button
     * appears.
     */
    private int screenHeight;
    /**
     * Whether the button is logically shown, so show and hide animations start only on a change
     * rather than on every scroll event.
     */
    private boolean buttonVisible = false;
    /**
     * Maps list position to the height that item had when it was last first-visible; positions
     * never seen read as 0, so the scroll estimate can run low.
     */
    private final SparseIntArray itemHeights = new SparseIntArray();
    private ImageView floatingButton;
    private Animation showAnim;
    private Animation hideAnim;
    /**
     * Set once the editor is launched so repeated taps or download callbacks don't start it twice.
     */
    private boolean opened = false;
    /**
     * Position of the latest download request; a finished download for any other position only
     * marks the template as downloaded.
     */
    private int pendingPosition = -1;


    public static TemplateFragment newInstance() {
        final Bundle bundle = new Bundle();
        final TemplateFragment fragment = new TemplateFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(R.layout.aw, container, false);
    }


    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the display height from the WindowManager, falling back to the resources' display
        // metrics if that throws.
        try {
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            screenHeight = requireActivity().getResources().getDisplayMetrics().heightPixels;
        }
        host = (ActionHandler) getActivity();
        storeButton = (ImageView) view.findViewById(R.id.dq);
        storeButton.setOnClickListener(this);
        floatingButton = (ImageView) view.findViewById(R.id.cr);
        floatingButton.setOnClickListener(this);
        showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.s);
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The button is made visible when the show animation starts, so it is on screen
                // while it animates in; this happens only in template mode "0".
                if ("0".equals(PixelStarApplication.templateMode)) {
                    floatingButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.u);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The button is hidden only after the hide animation ends, so the exit animation
                // stays visible.
                floatingButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.recyclerView = (RecyclerView)view.findViewById(R.id.gb);
        this.adapter = new TemplateListAdapter(getActivity());
        this.adapter.listener = new TemplateListAdapter.CategoryClickListener() {
            public final void onCategoryClick(String name) {
                if (host!=null) {
                    host.showCategory(name);
                }

            }

            public final void onTemplateClick(int categoryPos, final int templatePos, final TemplateDataResult template) {
                // Taps are ignored while the host reports it is not ready.
                if (!host.isReady()) {
                    //宿主未就绪，不处理点击
                    return;
                }
                final TemplateListResult category = TemplateFragment.this.adapter.getItem(categoryPos);
                if (category != null && template != null) {
                    //分类类型为付费模板
                    if ("2".equals(category.getCategoryType())) {
                        if ("2".equals(template.getUnlockType()) && "0".equals(template.getIsUnlock())) {
                            // Starts the purchase intro with request code 1, the template's
                            // product id, a source label and the category name.
                            ProIntroActivity.startForResult(TemplateFragment.this.getActivity(), 1, template.getProductId(), "从付费模板", category.getName());
                            return;
                        }
                    } else if ("2".equals(category.getUnlockType()) && "0".equals(category.getIsUnlock())) {
                        //未解锁分类下的未解锁模板
                        if ("2".equals(template.getUnlockType()) && "0".equals(template.getIsUnlock())) {
                            ProIntroActivity.startForResult(TemplateFragment.this.getActivity(), 1, template.getProductId(), "从付费模板", category.getName());
                            return;
                        }
                    }
                    TemplateFragment.this.openTemplate(templatePos, template);
                }
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        int topSpace = DensityUtil.dp2px(getContext(), 11.0F);
        int bottomSpace = DensityUtil.dp2px(getContext(), 19.0F);
        int lastBottomSpace = DensityUtil.dp2px(getContext(), 85.0F);
        // Adds 11dp above and 19dp below each item, and 85dp below the last item.
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(0, topSpace, 0, bottomSpace, 0, 0, 0, lastBottomSpace);
        this.recyclerView.addItemDecoration(itemDecoration);
        this.recyclerView.setAdapter(adapter);
        //设置竖直方向滚动监听，根据滚动距离控制悬浮按钮的显示和隐藏
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //获取第一个可见的ItemView
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Scroll distance is estimated from cached item heights because a
                // LinearLayoutManager gives no direct total offset for items of different heights.
                int position = layoutManager.findFirstVisibleItemPosition();
                View firstVisibleView = layoutManager.findViewByPosition(position);
                // No laid-out first item means nothing is scrolled, so the button is hidden.
                if (null == firstVisibleView) {
                    buttonVisible = false;
                    if ("0".equals(PixelStarApplication.templateMode)) {
                        floatingButton.startAnimation(hideAnim);
                    }
                    return;
                }
                //记录第一个itemView的高度
                int height = firstVisibleView.getHeight();
                itemHeights.put(position, height);
                //第一个可见项之前所有项的高度总和
                int topTotalDis = 0;
                // Example: items 0 and 1 were cached at 400px each and item 2 has top -150. The
                // distance is 800 - (-150) = 950, which does not exceed 960 on a 1920px screen, so
                // the button stays hidden.
                for (int i = 0; i < position; i++) {
                    topTotalDis = topTotalDis + itemHeights.get(i);
                }
                //滚动距离超过屏幕高度的一半才显示按钮
                if (topTotalDis - firstVisibleView.getTop() > screenHeight / 2) {
                    if (!buttonVisible) {
                        buttonVisible = true;
                        if ("0".equals(PixelStarApplication.templateMode)) {
                            floatingButton.startAnimation(showAnim);
                        }
                    }
                } else {
                    if (buttonVisible) {
                        buttonVisible = false;
                        if ("0".equals(PixelStarApplication.templateMode)) {
                            floatingButton.startAnimation(hideAnim);
                        }
                    }

                }
            }
        });
        // Applies a list that setTemplates stored before the view and adapter existed.
        if (templates != null && adapter != null) {
            adapter.setItems(templates, true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this screen, for example from the editor, allows a template to be opened
        // again.
        opened = false;
    }


    public final void openTemplate(int templatePos, TemplateDataResult template) {
        if (template == null)
            return;
        String templateUrl = template.getUrl();
        String templateMd5 = template.getMd5();
        // The local path is the template directory, a slash, and the file name taken from the URL,
        // the same location the download writes to.
        String templatePathLocal = TemplateStorage.getTemplateDir().concat("/").concat(TemplateStorage.getFileNameFromUrl(templateUrl));
        // A file already on disk with a matching MD5 counts as downloaded even if the flag was
        // never set.
        boolean verified = FileVerifier.verifyFile(templatePathLocal, templateMd5);
        if (verified) {
            template.setAlreadyDown(true);
        }
        //模板正在下载不用重复触发下载
        if (template.isDownloading()) {
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).showLoading(true);
            }
            return;
        }
        //模板未下载
        if (!template.isAlreadyDown()) {
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).showLoading(true);
            }
            // The flag is set before the request starts, so taps that arrive during the download
            // take the branch above.
            template.setDownloading(true);
            downloadTemplate(templatePos, template);
            return;
        }
        if (opened) {
            return;
        }
        //模板已经下载，直接调用模板编辑
        ResStatBean resStat = new ResStatBean("startedit", "onlinetemplate", template.getTemplateId());
        ResStatReporter.reportResStat(resStat);
        ArtActivity.startTemplateEdit(getActivity(), template.getTemplateId(), templatePathLocal, template.getIsSpacer());
        opened = true;
    }

    private void downloadTemplate(final int templatePos, final TemplateDataResult template) {
        // Each new download overwrites this, so only the last requested template opens
        // automatically when its download completes.
        pendingPosition = templatePos;
        HttpClient.get().url(template.getUrl())
                .build().execute(new FileCallback(TemplateStorage.getTemplateDir(),
                TemplateStorage.getFileNameFromUrl(template.getUrl())) {
            @Override
            public void onSuccess(Object obj) {
                handleFile((File) obj);
            }

            @Override
            public void onFailure(Exception e) {
                // Callbacks do nothing once the fragment is detached or its activity is destroyed.
                if (getContext() != null && getActivity() != null
                        && !getActivity().isDestroyed()) {
                    Toast.makeText(getContext(),
                            getContext().getResources().getString(R.string.bq),
                            Toast.LENGTH_SHORT).show();
                    onDownloadFailed(template);
                }
            }

            private void handleFile(File file) {
                if (getContext() != null && getActivity() != null
                        && !getActivity().isDestroyed()) {
                    if (file == null) {
                        onDownloadFailed(template);
                        return;
                    }
                    // The downloaded file must match the expected MD5; a null file or a mismatch
                    // is treated as a failure.
                    if (FileVerifier.verifyFileHash(file, template.getMd5())) {
                        onDownloadFinished(templatePos, template);
                    } else {
                        onDownloadFailed(template);
                    }
                }
            }
        });
    }

    private void onDownloadFailed(TemplateDataResult template) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideLoading();
            Toast.makeText(getContext(), getActivity().getResources().getString(R.string.bq), Toast.LENGTH_SHORT).show();
        }
        // Clearing the flag lets the next tap retry the download.
        template.setDownloading(false);
    }

    private void onDownloadFinished(int templatePos,TemplateDataResult template) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideLoading();
        }
        template.setDownloading(false);
        template.setAlreadyDown(true);
        // Stops an older download from opening its template after the user has tapped a different
        // one.
        if (templatePos != pendingPosition)
            return;
        // Re-enters openTemplate, which re-verifies the file and then launches the editor unless
        // it is already open.
        openTemplate(templatePos, template);
    }


    public final void setTemplates(List<TemplateListResult> template) {
        // A null list is ignored and the current list is kept.
        if (template == null)
            return;
        this.templates = template;
        if (adapter != null) {
            // If the view doesn't exist yet, the list is applied later in onViewCreated.
            adapter.setItems(templates, true);
        }

    }


    public final void refresh() {
        // Redraws the current list, for example after lock states change, without replacing the
        // data.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public final void hideFloatingButton() {
        // GONE removes the button from layout; this needs onViewCreated to have run first.
        floatingButton.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // In template mode "1", the button is hidden each time the fragment is shown again.
            if ("1".equals(PixelStarApplication.templateMode)) {
                if (floatingButton != null) {
                    floatingButton.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the store button and the floating button open the store.
        if(id==R.id.cr||id==R.id.dq) {
            StoreActivity.start(getActivity());
        }
    }


}
