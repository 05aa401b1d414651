/*
 * Hosts a color-editing panel: a horizontal color list, a color plate and a seek bar that edit the
 * selected color, and a sliding curtain layout. The editType argument picks the layout: 2 shows a
 * cycling toggle button and an add button, and any other value shows a save button, two tool
 * buttons and three count badges. Picks from the list, plate and seek bar all go through
 * selectedIndex, so HSV edits are written into the selected list item and reported to the host's
 * ColorPanelListener. The host fills the list with setColorList, and the badge counts are read
 * from AppPrefs.
 */
package com.garnelio.colorin;

import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.pixelstar.entity.ColorListBean;
import com.belribex.pixelstar.widget.ColorPlateView;
import com.belribex.pixelstar.widget.ColorSeekBar;
import com.belribex.pixelstar.widget.CurtainLayout;

import java.util.ArrayList;
import java.util.List;

public class ColorEditFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set by the host; every callback is null-checked, so events are dropped while this is null.
     */
    public ColorPanelListener panelListener;
    private ImageView ivBoomTool;
    private ImageView ivFloodTool;
    private ImageView ivToggle;
    private ImageView ivAdd;
    private ImageView ivSave;
    private TextView tvCountA;
    private TextView tvCountB;
    private TextView tvCountC;
    private RecyclerView rvColors;
    private ColorPlateView colorPlate;
    private ColorSeekBar colorSeekBar;
    private ImageView ivDelete;
    private CurtainLayout curtainLayout;
    private View viewBoomPanel;
    private View viewFloodPanel;
    private View viewTool;
    private View viewMask;
    private ColorPickerAdapter colorAdapter;
    private List<ColorListBean> colorList;
    /**
     * Defaults to 1 and is overwritten from the "editType" argument; 2 selects the add/toggle
     * layout, and count badges show only when it is 1.
     */
    private int editType = 1;
    /**
     * -1 means no tool panel, 0 the boom panel, 1 the flood panel; setPanel does nothing when
     * asked for the current value.
     */
    private int currentPanel = -1;
    /**
     * Adapter position of the item being edited, or -1 when none; applyHsv ignores edits while it
     * is -1.
     */
    private int selectedIndex = -1;
    /**
     * Num of the selected item, passed to the delete and confirm callbacks; reset to -1 when a
     * tool is picked.
     */
    private int selectedNum = 0;
    /**
     * Image level of ivToggle, stepped 1, 2, 0, 1 by each toggle click.
     */
    private int toggleLevel = 1;
    /**
     * Last curtain state forwarded to the listener, so only changes are reported.
     */
    private boolean curtainOpen = true;

    // 为 true 时隐藏对应的计数
    private boolean lcHidden;
    private boolean fcHidden;
    private boolean bcHidden;

    /**
     * Stores editType in the argument bundle, which readArguments reads back during onCreateView.
     */
    public static ColorEditFragment newInstance(int editType) {
        ColorEditFragment fragment = new ColorEditFragment();
        Bundle args = new Bundle();
        args.putInt("editType", editType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // 绑定布局文件
        View rootView = inflater.inflate(R.layout.av, container, false);
        // 加载参数并初始化组件
        readArguments();
        initViews(rootView);
        // 刷新计数显示
        refreshCounts();
        return rootView;
    }

    /**
     * 读取参数
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        // Without arguments editType keeps its default of 1.
        if (bundle == null) {
            return;
        }
        // Bundle.getInt returns 0 for a missing key, which takes the non-2 layout but keeps the
        // badges hidden since they need 1.
        editType = bundle.getInt("editType");
    }

    /**
     * 初始化组件
     */
    private void initViews(View rootView) {
        curtainLayout = rootView.findViewById(R.id.e3);
        viewTool = rootView.findViewById(R.id.jc);
        ivSave = rootView.findViewById(R.id.dd);
        ivBoomTool = rootView.findViewById(R.id.da);
        ivFloodTool = rootView.findViewById(R.id.cy);
        tvCountA = rootView.findViewById(R.id.ig);
        tvCountB = rootView.findViewById(R.id.id);
        tvCountC = rootView.findViewById(R.id.i6);
        ivToggle = rootView.findViewById(R.id.dt);
        viewBoomPanel = rootView.findViewById(R.id.j7);
        viewFloodPanel = rootView.findViewById(R.id.j3);
        ivAdd = rootView.findViewById(R.id.d_);
        viewMask = rootView.findViewById(R.id.j6);
        rvColors = rootView.findViewById(R.id.gb);
        colorPlate = rootView.findViewById(R.id.ja);
        colorSeekBar = rootView.findViewById(R.id.gx);
        ivDelete = rootView.findViewById(R.id.dm);

        // Only leftToRight changes per mode: the list is anchored to the right of the add button
        // in mode 2, otherwise to the right of the flood tool button.
        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rvColors.getLayoutParams();
        if (editType == 2) {
            ivToggle.setVisibility(View.VISIBLE);
            ColorImageLoader.getInstance().state(getContext(), R.drawable.eq).state(getContext(), R.drawable.er).state(getContext(), R.drawable.es).into(ivToggle);
            // The toggle starts at level 1; onClick moves it through 2 and 0.
            ivToggle.setImageLevel(toggleLevel);
            ivToggle.setOnClickListener(this);
            // Save is INVISIBLE so it keeps its layout space, while badge A and both tools are
            // GONE.
            ivSave.setVisibility(View.INVISIBLE);
            tvCountA.setVisibility(View.GONE);
            ivBoomTool.setVisibility(View.GONE);
            ivFloodTool.setVisibility(View.GONE);
            ivAdd.setVisibility(View.VISIBLE);
            ivAdd.setOnClickListener(this);
            params.leftToRight = R.id.d_;
            rvColors.setLayoutParams(params);
        } else {
            ivToggle.setVisibility(View.INVISIBLE);
            ivSave.setVisibility(View.VISIBLE);
            ivBoomTool.setVisibility(View.VISIBLE);
            ivFloodTool.setVisibility(View.VISIBLE);
            ivBoomTool.setOnClickListener(this);
            ivFloodTool.setOnClickListener(this);
            ivAdd.setVisibility(View.GONE);
            // Each badge gets its own builder with style 1, a white fill and a 1.0 border.
            ColorImageLoader.Builder countBgA = ColorImageLoader.builder();
            countBgA.style = 1;
            countBgA.backgroundColor(0xffffffff).border(getContext(), 1.0F, 0xffffdfe9).into(tvCountA);
            ColorImageLoader.Builder countBgB = ColorImageLoader.builder();
            countBgB.style = 1;
            countBgB.backgroundColor(0xffffffff).border(getContext(), 1.0F, 0xffffdfe9).into(tvCountB);
            ColorImageLoader.Builder countBgC = ColorImageLoader.builder();
            countBgC.style = 1;
            countBgC.backgroundColor(0xffffffff).border(getContext(), 1.0F, 0xffffdfe9).into(tvCountC);
            ColorImageLoader.getInstance().state(getContext(), R.drawable.fh).state(getContext(), R.drawable.fg).into(ivSave);
            // Save starts enabled at level 1; setPanel switches it to level 0 and disabled while a
            // tool panel is shown.
            ivSave.setEnabled(true);
            ivSave.setImageLevel(1);
            ivSave.setOnClickListener(this);
            params.leftToRight = R.id.cy;
            rvColors.setLayoutParams(params);
        }
        ivDelete.setOnClickListener(this);

        // 主调色盘
        colorPlate.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(float[] hsvData) {
                colorSeekBar.setHueAndSat(hsvData[0], hsvData[1]);
                applyHsv(hsvData);
            }
        });

        // 颜色滑杆
        colorSeekBar.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(float[] hsvData) {
                applyHsv(hsvData);
            }
        });

        // 窗帘事件
        curtainLayout.setViewChangeListener(new CurtainLayout.ViewChangeListener() {
            @Override
            public void onScrollChanged(int scroll) {
                // In mode 1 the save button follows the curtain, otherwise the toggle; its bottom
                // margin is 302dp converted to pixels plus the scroll value.
                if (editType == 1) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ivSave.getLayoutParams();
                    params.bottomMargin = DensityUtil.dp2px(getActivity(), 302) + scroll;
                    ivSave.setLayoutParams(params);
                } else {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ivToggle.getLayoutParams();
                    params.bottomMargin = DensityUtil.dp2px(getActivity(), 302) + scroll;
                    ivToggle.setLayoutParams(params);
                }
            }

            @Override
            public void onStateChanged(boolean opened) {
                // curtainOpen starts true, so an initial report of "open" is not forwarded.
                if (curtainOpen != opened) {
                    curtainOpen = opened;
                    if (panelListener != null) {
                        panelListener.onStateChanged(curtainOpen);
                    }
                }
            }
        });

        // 初始化颜色列表
        colorAdapter = new ColorPickerAdapter(getContext());
        rvColors.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvColors.setAdapter(colorAdapter);
        // Without an item animator, the frequent notifyItemChanged calls from applyHsv redraw rows
        // without a change animation.
        rvColors.setItemAnimator(null); // 禁用动画
        int offset = DensityUtil.dp2px(getContext(), 7);
        rvColors.addItemDecoration(new SpacingItemDecoration(offset, 0, offset, 0, offset, 0, offset, 0));

        // 颜色项目点击事件
        colorAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes colorList, which must already be filled by setColorList or
                // appendAddItem.
                if (colorList.get(position) == null) {
                    return;
                }
                // The add item cannot be deleted, so the delete button is hidden for it.
                if (colorList.get(position).isAdd()) {
                    ivDelete.setVisibility(View.INVISIBLE);
                } else {
                    ivDelete.setVisibility(View.VISIBLE);
                }

                // In mode 2 the last position inserts a new item instead of selecting; with 4
                // items, tapping position 3 calls appendAddItem.
                if (editType == 2) {
                    int lastIndex = colorList.size() - 1;
                    if (position == lastIndex) {
                        appendAddItem();
                        closeCurtain();
                        return;
                    }
                }
                selectItem(position);
            }
        };
    }

    /**
     * Highlights the item and loads its color into the plate and bar without writing it back
     * (updatePalette false), restores curtain events and the tool view, clears any tool panel,
     * reports the pick and hides the mask.
     */
    private void selectItem(int position) {
        selectedIndex = position;
        colorAdapter.setSelected(position);
        selectedNum = colorList.get(position).getNum();
        int changeColor = colorAdapter.getItem(position).getChangeColor();
        // changeColor 0 means the item was never edited, so its original color is shown; setColor
        // ignores 0, so an item with both colors 0 leaves the plate unchanged.
        setColor(changeColor == 0 ? colorAdapter.getItem(position).getColor() : changeColor, false);
        setEventEnabled(true);
        setPanel(-1);
        if (panelListener != null) {
            panelListener.onColorPicked(colorList.get(position).getNum(), colorList.get(position).getColor(), colorList.get(position).getChangeColor());
        }
        viewMask.setVisibility(View.GONE);
    }

    /**
     * Reapplies the stored hidden flags; only mode 1 has badges.
     */
    private void refreshCounts() {
        if (editType == 1) {
            updateLcCount(lcHidden);
            updateFcCount(fcHidden);
            updateBcCount(bcHidden);
        }
    }

    /**
     * Rebuilds colorList from the adapter's items and inserts new ColorListBean(allIndex) before
     * the last item, or at 0 when there is at most one item. Example: [a,b,c,+] gives allIndex 4,
     * the new bean goes to 3, making [a,b,c,new,+]; position 3 is selected and the list scrolls to
     * 4.
     */
    private void appendAddItem() {
        if (colorList != null) {
            colorList.clear();
        } else {
            colorList = new ArrayList<>();
        }

        int allIndex = colorAdapter.items.size();  // 当前颜色项目数量
        colorList.addAll(colorAdapter.items);
        if (allIndex <= 1) {
            colorList.add(0, new ColorListBean(allIndex));
            colorAdapter.setItems(colorList, true);
            selectItem(0);
            rvColors.scrollToPosition(allIndex);
        } else {
            colorList.add(allIndex - 1, new ColorListBean(allIndex));
            colorAdapter.setItems(colorList, true);
            selectItem(allIndex - 1);
            rvColors.scrollToPosition(allIndex);
        }
        // The delete button is hidden after insertion whatever selectItem showed.
        ivDelete.setVisibility(View.INVISIBLE);
    }

    /**
     * Records the flag so refreshCounts can reapply it; the badge shows only when the stored value
     * is above 0, the flag is false and editType is 1, otherwise it becomes INVISIBLE and keeps
     * its space.
     */
    public void updateLcCount(boolean hidden) {
        this.lcHidden = hidden;
        if (AppPrefs.getInstance(getActivity()).getLcValue() > 0 && !hidden && editType == 1) {
            tvCountA.setVisibility(View.VISIBLE);
            tvCountA.setText(String.valueOf(AppPrefs.getInstance(getActivity()).getLcValue()));
        } else {
            tvCountA.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rule as updateLcCount, using the Fc value and badge B.
     */
    public void updateFcCount(boolean hidden) {
        this.fcHidden = hidden;
        if (AppPrefs.getInstance(getActivity()).getFcValue() > 0 && !hidden && editType == 1) {
            tvCountB.setVisibility(View.VISIBLE);
            tvCountB.setText(String.valueOf(AppPrefs.getInstance(getActivity()).getFcValue()));
        } else {
            tvCountB.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rule as updateLcCount, using the Bc value and badge C.
     */
    public void updateBcCount(boolean hidden) {
        this.bcHidden = hidden;
        if (AppPrefs.getInstance(getActivity()).getBcValue() > 0 && !hidden && editType == 1) {
            tvCountC.setVisibility(View.VISIBLE);
            tvCountC.setText(String.valueOf(AppPrefs.getInstance(getActivity()).getBcValue()));
        } else {
            tvCountC.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Boom tool: opens the curtain, disables curtain events and hides the tool view,
            // clears the selection so plate edits are ignored, and shows panel 0.
            case R.id.da:
                openCurtain();
                setEventEnabled(false);
                selectedNum = -1;
                selectedIndex = -1;
                colorAdapter.setSelected(selectedIndex);
                setPanel(0);
                if (panelListener != null) {
                    panelListener.onBoomToolSelected();
                }
                break;
            // Flood tool: same steps as the boom tool but shows panel 1.
            case R.id.cy:
                openCurtain();
                setEventEnabled(false);
                selectedNum = -1;
                selectedIndex = -1;
                colorAdapter.setSelected(selectedIndex);
                setPanel(1);
                if (panelListener != null) {
                    panelListener.onFloodToolSelected();
                }
                break;
            case R.id.dm:
                if (panelListener != null) {
                    // selectedNum is -1 after a tool pick.
                    panelListener.onColorDelete(selectedNum);
                }
                break;
            case R.id.dd:
                // Confirming is allowed when the stored Lc value is positive or its badge is
                // hidden; otherwise the host gets onLimitReached.
                if (AppPrefs.getInstance(getActivity()).getLcValue() > 0 || lcHidden) {
                    openCurtain();
                    if (panelListener != null) {
                        panelListener.onColorConfirm(selectedNum);
                    }
                } else {
                    if (panelListener != null) {
                        panelListener.onLimitReached();
                    }
                }
                break;
            case R.id.dt:
                // Stays disabled until the host calls enableToggle. Level 0 goes to 1 and reports
                // 1, 1 goes to 2 and reports 2, and 2 goes to 0 and reports 3.
                ivToggle.setEnabled(false);
                if (toggleLevel == 0) {
                    toggleLevel = 1;
                    ivToggle.setImageLevel(toggleLevel);
                    if (panelListener != null) {
                        panelListener.onToggleMode(1);
                    }
                } else if (toggleLevel == 1) {
                    toggleLevel = 2;
                    ivToggle.setImageLevel(toggleLevel);
                    if (panelListener != null) {
                        panelListener.onToggleMode(2);
                    }
                } else if (toggleLevel == 2) {
                    toggleLevel = 0;
                    ivToggle.setImageLevel(toggleLevel);
                    if (panelListener != null) {
                        panelListener.onToggleMode(3);
                    }
                }
                break;
            case R.id.d_:
                // Shows the mask and removes the highlight; the listener gets zeros for num, color
                // and changeColor.
                viewMask.setVisibility(View.VISIBLE);
                colorAdapter.setSelected(-1);
                if (panelListener != null) {
                    panelListener.onColorPicked(0, 0, 0);
                }
                break;
        }
    }

    /**
     * 窗帘未打开时将其打开
     */
    public void openCurtain() {
        // toggle flips the curtain, so the check keeps an open curtain open.
        if (!curtainLayout.opened) {
            curtainLayout.toggle();
        }
    }

    /**
     * 窗帘已打开时将其收起
     */
    public void closeCurtain() {
        // Mirror of openCurtain: toggles only when opened is true.
        if (curtainLayout.opened) {
            curtainLayout.toggle();
        }
    }

    /**
     * 将 HSV 颜色应用到当前选中的颜色项
     */
    private void applyHsv(float[] hsv) {
        // While no item is selected, such as after a tool pick, edits are dropped.
        if (selectedIndex == -1) {
            return;
        }
        // 将颜色对象添加更新
        colorAdapter.getItem(selectedIndex).setChangeColor(Color.HSVToColor(hsv));
        if (panelListener != null) {
            panelListener.onColorChanged(colorAdapter.getItem(selectedIndex).getNum(), Color.HSVToColor(hsv));
        }
        colorAdapter.notifyItemChanged(selectedIndex);
    }

    /**
     * 将已经达成的颜色标记
     */
    public void markAchieved(int num) {
        // Flags every non-null item whose num matches; index ends at the last match, and only that
        // row is refreshed.
        int index = -1;
        List<ColorListBean> items = colorAdapter.items;
        for (int i = 0; i < items.size(); i++) {
            ColorListBean colorListBean = items.get(i);
            if (colorListBean != null) {
                if (colorListBean.getNum() == num) {
                    colorListBean.setAchieve(true);
                    index = i;
                }
            }
        }
        colorAdapter.notifyItemChanged(index);
    }

    /**
     * Curtain touch handling and the tool view are switched together.
     */
    private void setEventEnabled(boolean enabled) {
        curtainLayout.setEventEnable(enabled);
        if (enabled) {
            viewTool.setVisibility(View.VISIBLE);
        } else {
            viewTool.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides both panels and resets save to enabled, level 1, before showing the chosen panel; -1
     * leaves no panel shown.
     */
    private void setPanel(int panelType) {
        if (currentPanel == panelType) {
            return;
        }
        currentPanel = panelType;
        viewBoomPanel.setVisibility(View.GONE);
        viewFloodPanel.setVisibility(View.GONE);
        ivSave.setEnabled(true);
        ivSave.setImageLevel(1);
        switch (panelType) {
            case 0:
                ivSave.setEnabled(false);
                ivSave.setImageLevel(0);
                viewBoomPanel.setVisibility(View.VISIBLE);
                break;
            case 1:
                ivSave.setEnabled(false);
                ivSave.setImageLevel(0);
                viewFloodPanel.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * A color of 0 is ignored; with updatePalette true the color is also written into the selected
     * item through applyHsv before the plate and bar move.
     */
    public void setColor(int color, boolean updatePalette) {
        if (color == 0) return;
        if (updatePalette) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            applyHsv(hsv);
        }
        colorPlate.setColor(color);
        colorSeekBar.setColor(color);
    }

    /**
     * Before the view exists only the reference is stored; afterwards the list is loaded and its
     * first item selected, so it needs at least one item.
     */
    public void setColorList(List<ColorListBean> colorList) {
        this.colorList = colorList;
        if (colorAdapter != null) {
            colorAdapter.setItems(this.colorList, true);
            // Unlike selectItem, this does not notify the listener or change the panel.
            selectedIndex = 0;
            colorAdapter.setSelected(selectedIndex);
            selectedNum = colorList.get(0).getNum();
            int changeColor = colorAdapter.getItem(0).getChangeColor();
            setColor(changeColor == 0 ? colorAdapter.getItem(0).getColor() : changeColor, false);
        }
    }

    /**
     * Re-enables the toggle that onClick disabled.
     */
    public void enableToggle() {
        ivToggle.setEnabled(true);
    }

    /**
     * Same as openCurtain but returns true when it opened the curtain and false when it was
     * already open.
     */
    public boolean tryOpenCurtain() {
        if (!curtainLayout.opened) {
            curtainLayout.toggle();
            return true;
        }
        return false;
    }

    /**
     * Callbacks from the panel to its host; each is called only when panelListener is set.
     */
    public interface ColorPanelListener {
        void onLimitReached();

        void onColorPicked(int num, int color, int changeColor);

        void onColorChanged(int num, int color);

        void onColorConfirm(int num);

        void onColorDelete(int num);

        void onFloodToolSelected();

        void onBoomToolSelected();

        /**
         * Receives 1, 2 or 3 as the toggle cycles.
         */
        void onToggleMode(int level);

        /**
         * Called only when the curtain's state differs from the last one forwarded.
         */
        void onStateChanged(boolean curtainOpen);
    }
}
