/*
 * Shows template categories as rows, each with a name, an "all" button and a nested horizontal
 * RecyclerView driven by a TemplateItemAdapter. A null entry renders a loading row: a grey rounded
 * placeholder plus a fresh nested adapter holding eight empty cells. A loaded row reuses one
 * nested adapter per category id from adapterCache and refreshes its unlock info and items. Clicks
 * are relayed outward: the "all" button reports the category id, and a template click reports the
 * outer row position with the cell position.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.pixelstar.entity.TemplateDataResult;
import com.belribex.pixelstar.entity.TemplateListResult;

import java.util.ArrayList;
import java.util.List;

public final class TemplateListAdapter extends BaseRecyclerAdapter<TemplateListResult> {


    public interface CategoryClickListener {
        void onTemplateClick(int listPosition, int templatePosition, TemplateDataResult data);
        void onCategoryClick(String categoryId);
    }
    public CategoryClickListener listener;

    private Context context;

    /**
     * 5dp and 12dp in pixels, passed to the nested lists' spacing decoration.
     */
    private int itemSpacing;
    private int edgeSpacing;

    /**
     * Keyed by the category id parsed as an int. Entries are only ever added, so each category
     * keeps its nested adapter and listener for the life of this adapter.
     */
    private SparseArray<TemplateItemAdapter> adapterCache;

    public TemplateListAdapter(Context context) {
        super(context);
        this.context = context;
        itemSpacing = DensityUtil.dp2px(this.context, 5f);
        edgeSpacing = DensityUtil.dp2px(this.context, 12f);
        adapterCache = new SparseArray<>();
    }

    @Override
    public final ViewType[] getViewTypes() {
        return new ViewType[]{
                new ViewType(R.layout.b3)
        };
    }

    @Override
    public final void setItems(List items, boolean replace) {
        super.setItems(items, replace);

    }

    @Override
    public final void bindItemView(final int position, View view, Object object) {
        bindCategory(position, view, (TemplateListResult) object);
    }

    private void bindCategory(final int position, View view, final TemplateListResult category) {
        View placeholder = CachedViewFinder.findViewCached(view, R.id.jd);
        TextView name = (TextView) CachedViewFinder.findViewCached(view, R.id.is);
        ImageView all = (ImageView) CachedViewFinder.findViewCached(view, R.id.g0);
        RecyclerView templateList = (RecyclerView) CachedViewFinder.findViewCached(view, R.id.gb);

        if (category == null) {
            // Loading state: grey placeholder with eight empty items
            ColorImageLoader.builder()
                    .placeholder(0xffbdbdc7)
                    .radius(this.context, 5)
                    .into(placeholder);
            placeholder.setVisibility(View.VISIBLE);
            // Loading rows always use a two-row horizontal grid.
            templateList.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false));
            // A loading row gets a new adapter on every bind, with no listener, and it is not
            // cached.
            TemplateItemAdapter itemAdapter = new TemplateItemAdapter(view.getContext());
            // Decoration is added only when the list has none, so rebinding a recycled row does
            // not stack spacing.
            if (templateList.getItemDecorationCount() <= 0) {
                templateList.addItemDecoration(new SpacingItemDecoration(itemSpacing, itemSpacing, itemSpacing, itemSpacing, edgeSpacing, 0, 0, 0));
            }
            templateList.setAdapter(itemAdapter);
            List<TemplateDataResult> data = new ArrayList<>();
            for (int i = 0; i < 8; i ++) {
                data.add(null);
            }
            itemAdapter.setItems(data, true);
        } else {
            placeholder.setVisibility(View.GONE);

            name.setText(category.getName());
            all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onCategoryClick(category.getCategoryId());
                    }
                }
            });
            // Two rows are used only for category type "2" with more than one template. For
            // example, three type-"2" templates give two rows, while a single template gives one
            // row. getTemplateList() must not be null.
            templateList.setLayoutManager(category.getTemplateList().size() > 1 && "2".equals(category.getCategoryType()) ? new GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false) : new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
            // getCategoryId() must parse as an int, or Integer.parseInt throws
            // NumberFormatException.
            TemplateItemAdapter itemAdapter = adapterCache.get(Integer.parseInt(category.getCategoryId()));
            if (itemAdapter == null) {
                itemAdapter = new TemplateItemAdapter(view.getContext());
                itemAdapter.listener = new TemplateItemAdapter.TemplateClickListener() {
                    @Override
                    public void onItemClick(int templatePosition, TemplateDataResult data) {
                        if (listener != null) {
                            // position is the row position from when this category's adapter was
                            // first created, because later binds reuse the cached adapter together
                            // with this listener.
                            listener.onTemplateClick(position, templatePosition, data);
                        }
                    }
                };
                adapterCache.put(Integer.parseInt(category.getCategoryId()), itemAdapter);
            }
            // Unlock info is set before setItems, so cells bound from the new items read the
            // current values.
            itemAdapter.setUnlockInfo(category.getCategoryType(), category.getUnlockType(), category.getIsUnlock());
            itemAdapter.setItems(category.getTemplateList(), true);
            if (templateList.getItemDecorationCount() <= 0) {
                templateList.addItemDecoration(new SpacingItemDecoration(itemSpacing, itemSpacing, itemSpacing, itemSpacing, edgeSpacing, 0, 0, 0));
            }
            // The adapter is attached after its items are set; a recycled row may get the same
            // cached adapter attached again.
            templateList.setAdapter(itemAdapter);
        }
    }

}
