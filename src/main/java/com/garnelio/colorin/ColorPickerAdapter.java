/*
 * Binds each ColorListBean to a palette row. The number badge is filled with the item's color, and
 * the border and swatch views get selector drawables whose selected shape adds a stroke. Small
 * icons mark new and achieved entries. The selection lives in selectedPosition and is applied only
 * while binding, so setSelected changes the field and then refreshes the old and new rows.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.pixelstar.entity.ColorListBean;

public final class ColorPickerAdapter extends BaseRecyclerAdapter<ColorListBean> {

    /**
     * -1 means no row is selected; bindItem compares each position with this value.
     */
    public int selectedPosition = -1;

    private Context context;

    public ColorPickerAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final ViewType[] getViewTypes() {
        return new ViewType[]{
                new ViewType(R.layout.b2)
        };
    }

    @Override
    public final void bindItemView(int position, View itemView, Object item) {
        // The cast relies on the adapter holding only ColorListBean items, as its type argument
        // declares.
        bindItem(position, itemView, (ColorListBean) item);
    }

    private void bindItem(int position, View root, ColorListBean listItem) {
        if (listItem == null)
            return;
        TextView tvNum = (TextView) CachedViewFinder.findViewCached(root, R.id.i_);
        View viewBorder = CachedViewFinder.findViewCached(root, R.id.j4);
        View viewSwatch = CachedViewFinder.findViewCached(root, R.id.d0);
        ImageView ivAchieve = (ImageView) CachedViewFinder.findViewCached(root, R.id.cq);
        ImageView ivNew = (ImageView) CachedViewFinder.findViewCached(root, R.id.cs);

        // A change color of 0 counts as unset, so the base color is used instead. Since 0 is also
        // fully transparent, a transparent change color can never be shown.
        int displayColor = listItem.getChangeColor();
        if (displayColor == 0) {
            displayColor = listItem.getColor();
        }

        ColorImageLoader.ShapeBuilder numberShape = ColorImageLoader.shape();
        numberShape.type = 1;
        numberShape.solidColor(displayColor)
                .stroke(context, 1f, 0x0A232526)
                .applyTo(tvNum);

        // border: white stroke when selected
        ColorImageLoader.SelectorBuilder borderSelector = ColorImageLoader.selector();
        ColorImageLoader.ShapeBuilder borderSelected = ColorImageLoader.shape();
        borderSelected.type = 1;
        // The normal shape is set on the builder returned by selected(), and only that builder is
        // applied to the view.
        ColorImageLoader.SelectorBuilder border = borderSelector.selected(borderSelected
                .solidColor(0)
                .stroke(context, 3f, 0xffffffff)
                .build());
        ColorImageLoader.ShapeBuilder borderNormal = ColorImageLoader.shape();
        borderNormal.type = 1;
        border.normal = borderNormal
                .solidColor(0)
                .build();
        border.applyTo(viewBorder);

        // swatch: orange stroke when selected
        ColorImageLoader.SelectorBuilder swatchSelector = ColorImageLoader.selector();
        ColorImageLoader.ShapeBuilder swatchSelected = ColorImageLoader.shape();
        swatchSelected.type = 1;
        ColorImageLoader.SelectorBuilder swatch = swatchSelector.selected(swatchSelected
                .solidColor(0)
                .stroke(context, 2f, 0xFFFF99C2)
                .build());
        ColorImageLoader.ShapeBuilder swatchNormal = ColorImageLoader.shape();
        swatchNormal.type = 1;
        swatch.normal = swatchNormal
                .solidColor(0)
                .build();
        swatch.applyTo(viewSwatch);

        // A count of 0 shows the new marker. GONE takes that marker out of the layout, unlike the
        // INVISIBLE used for the achieve icon below, which keeps its space.
        if (listItem.getNum() == 0) {
            ivNew.setVisibility(View.VISIBLE);
        } else {
            ivNew.setVisibility(View.GONE);
        }
        // Both views take the same selected flag, so their selector shapes switch together.
        viewSwatch.setSelected(position == selectedPosition);
        viewBorder.setSelected(position == selectedPosition);

        // An achieved item shows the icon and an empty badge instead of its count.
        if (listItem.isAchieve()) {
            ivAchieve.setVisibility(View.VISIBLE);
            tvNum.setText("");
        } else {
            ivAchieve.setVisibility(View.INVISIBLE);
            tvNum.setText(String.valueOf(listItem.getNum()));
        }
    }

    public final void setSelected(int position) {
        if (position == selectedPosition)
            return;
        // Both rows go through refreshItem because the selected look is set only in bindItem. On
        // the first selection lastPosition is -1 and is passed as it is.
        int lastPosition = selectedPosition;
        selectedPosition = position;
        refreshItem(lastPosition);
        refreshItem(selectedPosition);
    }
}
