/*
 * Shows a horizontal strip of template categories and keeps one child TemplateListFragment per
 * category, tagged with that class's name plus the category id. setTemplates fills the strip and
 * selects a category; that selection or a tap calls switchCategory, which hides every known
 * category's fragment and then shows the chosen one or adds it if none exists. categoryId
 * remembers the shown category so onPageShow and onPageHide reach its fragment, while
 * refreshAllCategories reaches all of them. The host activity must implement ActionHandler, which
 * receives the close tap.
 */
package com.garnelio.colorin;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belribex.pixelstar.entity.TemplateListResult;

import java.util.ArrayList;
import java.util.List;

public class TemplateCategoryFragment extends BaseFragment {
    /**
     * Id of the shown category; appended to the class name, it forms the tag that the page methods
     * look up. It stays null until setTemplates or a tap sets it.
     */
    private String categoryId;
    private RecyclerView categoryList;
    private ImageView closeButton;
    private TemplateTabAdapter categoryAdapter;
    /**
     * Holds the non-null entries of the last list given to setTemplates; switchCategory and
     * refreshAllCategories walk this list to find fragments.
     */
    private List<TemplateListResult> templates = new ArrayList<>();

    private ActionHandler callback;

    public static TemplateCategoryFragment newInstance() {
        TemplateCategoryFragment fragment = new TemplateCategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.az, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must implement ActionHandler, or this cast throws.
        callback = (ActionHandler) getActivity();
        initViews(view);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    private void initViews(View view) {
        closeButton = view.findViewById(R.id.cw);
        categoryList = view.findViewById(R.id.ga);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.closeCategory();
                }
            }
        });

        // Puts 9 dp between items and 17 dp after the last one.
        int dividerSize = DensityUtil.dp2px(getActivity(), 9);
        int lastDividerSize = DensityUtil.dp2px(getActivity(), 17);
        categoryAdapter = new TemplateTabAdapter(getActivity());
        categoryAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                TemplateListResult item = categoryAdapter.getItem(position);
                // The selection moves even for a null item; only a non-null item changes the
                // category.
                categoryAdapter.setSelectedIndex(position);
                if (item != null) {
                    categoryId = item.getCategoryId();
                    switchCategory(item, item.getCategoryId());
                }
            }
        };
        categoryList.setItemAnimator(null);
        categoryList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        categoryList.addItemDecoration(new SpacingItemDecoration(dividerSize, 0, dividerSize, 0, lastDividerSize, 0, 0, 0));
        categoryList.setAdapter(categoryAdapter);
    }

    /**
     * Does nothing when the current category has no fragment yet, for example before setTemplates.
     */
    public final void onPageShow() {
        TemplateListFragment templateListFragment = (TemplateListFragment) findFragmentByTag(TemplateListFragment.class.getName()
                + categoryId);
        if (templateListFragment != null) {
            templateListFragment.reloadTemplates();
        }
    }

    public final void onPageHide() {
        TemplateListFragment templateListFragment = (TemplateListFragment) findFragmentByTag(TemplateListFragment.class.getName()
                + categoryId);
        if (templateListFragment != null) {
            templateListFragment.refreshTemplates();
        }
    }

    /**
     * Calls refresh on every category fragment that has been created. Categories that were
     * never opened are skipped.
     */
    public final void refreshAllCategories() {
        if (templates == null) {
            return;
        }
        for (TemplateListResult temp : templates) {
            if (temp == null) {
                continue;
            }
            TemplateListFragment templateListFragment = (TemplateListFragment) findFragmentByTag(TemplateListFragment.class.getName()
                    + temp.getCategoryId());
            if (templateListFragment != null) {
                templateListFragment.refresh();
            }
        }
    }

    /**
     * Needs the view to exist, because categoryList and categoryAdapter are set in initViews. A
     * null list leaves everything unchanged, and a list with no category selects none. Null
     * entries are kept out of templates but still passed to the adapter.
     */
    public final void setTemplates(List<TemplateListResult> value, String categoryId) {
        if (value == null) {
            return;
        }
        this.templates.clear();
        for (TemplateListResult temp : value) {
            if (temp != null) {
                templates.add(temp);
            }
        }

        String str = categoryId;
        // A null or empty id falls back to the first non-null category. Example: value [A, null,
        // B] with id null gives A's id and index 0; with B's id, index 2.
        if ((str == null || "".equals(str)) && templates.size() > 0) {
            str = templates.get(0).getCategoryId();
        }

        if (categoryAdapter != null) {
            // The adapter gets the raw list, nulls included, so its positions match indexes in
            // value.
            categoryAdapter.setItems(value, true);
        }
        this.categoryId = str;
        // With no non-null entry, categoryId is still set, but nothing is selected or shown.
        if (templates.isEmpty()) {
            return;
        }
        int index = 0;
        // If several categories match, the last one wins. If none match, index 0 is used. The
        // index is a position in value, as the adapter shows it.
        for (int i = 0; i < value.size(); i++) {
            TemplateListResult template = value.get(i);
            if (template != null && template.getCategoryId().equals(str)) {
                index = i;
            }
        }
        categoryList.scrollToPosition(index);
        categoryAdapter.setSelectedIndex(index);
        switchCategory(value.get(index), str);
    }

    private void hideCategory(String categoryId) {
        TemplateListFragment templateListFragment = (TemplateListFragment) findFragmentByTag(TemplateListFragment.class.getName()
                + categoryId);
        if (templateListFragment != null) {
            // Hides the fragment without animations, the opposite of the animated show in
            // switchCategory.
            switchFragment(templateListFragment, 0, 0, false);
        }
    }

    private void switchCategory(TemplateListResult temp, String categoryId) {
        if (templates == null) {
            return;
        }
        for (TemplateListResult template : templates) {
            if (template == null) {
                continue;
            }
            hideCategory(template.getCategoryId());
        }
        // Keeping one fragment per category id means switching back reuses that fragment and its
        // state instead of building a new one.
        String tag = TemplateListFragment.class.getName() + categoryId;
        TemplateListFragment templateListFragment = (TemplateListFragment) findFragmentByTag(tag);
        if (templateListFragment == null) {
            templateListFragment = TemplateListFragment.newInstance(categoryId);
            addFragment(templateListFragment, R.id.ej, R.anim.s, R.anim.u, tag);
        } else {
            switchFragment(templateListFragment, R.anim.s, R.anim.u, true);
        }
        // category is assigned on every switch, to new and reused fragments alike.
        templateListFragment.category = temp;
    }
}
