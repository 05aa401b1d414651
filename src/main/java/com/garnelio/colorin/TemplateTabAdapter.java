/*
 * Renders category tabs and marks the one at selectedIndex as selected with white text, drawing
 * the others in the colour 0xffffebf5. setSelectedIndex moves the mark and refreshes only the old
 * and new rows.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.belribex.pixelstar.entity.TemplateListResult;

public final class TemplateTabAdapter extends BaseRecyclerAdapter<TemplateListResult> {

    private Context context;
    /**
     * Starts at 0, so the first tab is selected until setSelectedIndex is called.
     */
    private int selectedIndex;

    public TemplateTabAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final ViewType[] getViewTypes() {
        return new ViewType[]{
                new ViewType(R.layout.b8)
        };
    }

    @Override
    public final void bindItemView(int position, View view, Object object) {
        bindTab(position, view, (TemplateListResult) object);
    }

    private void bindTab(int position, View view, TemplateListResult category) {
        // A null entry leaves the recycled tab as it was.
        if (category == null) {
            return;
        }
        View root = CachedViewFinder.findViewCached(view, R.id.g9);
        View tag = CachedViewFinder.findViewCached(view, R.id.j1);
        TextView name = (TextView) CachedViewFinder.findViewCached(view, R.id.ij);

        // The tag view gets the ha drawable, with a background built from placeholder 0, on every
        // bind.
        ColorImageLoader.DrawableRequest request = ColorImageLoader.getInstance().load(context, R.drawable.ha);
        request.background = ColorImageLoader.builder().placeholder(0).build();
        request.into(tag);
        if (selectedIndex == position) {
            root.setSelected(true);
            name.setTextColor(Color.WHITE);
        } else {
            root.setSelected(false);
            name.setTextColor(0xffffebf5);
        }
        name.setText(category.getName());
    }

    public final void setSelectedIndex(int index) {
        // Passing the current index does nothing; for example, moving from 0 to 3 rebinds only
        // rows 0 and 3.
        if (selectedIndex != index) {
            int lastIndex = selectedIndex;
            selectedIndex = index;
            notifyItemChanged(lastIndex);
            notifyItemChanged(selectedIndex);
        }
    }

}
