/*
 * Binds template cells for a nested horizontal list. Each cell shows a completed-work thumbnail or
 * the template preview, plus a lock badge, and forwards clicks with the cell position and template
 * to the listener. Category unlock information comes from setUnlockInfo and is stored in fields
 * that every bind reads. Spacer templates get 18dp padding and no frame; others get a
 * PixelFrameTransformation built with 6.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.belribex.pixelstar.GlideApp;
import com.belribex.pixelstar.entity.TemplateDataResult;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public final class TemplateItemAdapter extends BaseRecyclerAdapter<TemplateDataResult> {

    private Context context;
    private int padding;
    public interface TemplateClickListener {
        void onItemClick(int position, TemplateDataResult data);
    }

    /**
     * Package-visible and set by TemplateListAdapter; it is read at click time, so null makes
     * clicks do nothing.
     */
    TemplateItemAdapter.TemplateClickListener listener;

    public TemplateItemAdapter(Context context) {
        super(context);
        this.context = context;
        // Spacer padding of 18dp, converted to pixels once.
        this.padding = DensityUtil.dp2px(this.context, 18f);
    }

    @Override
    public final ViewType[] getViewTypes() {
        return new ViewType[]{
                new ViewType(R.layout.b4)
        };
    }

    @Override
    public final void bindItemView(int position, View view, Object object) {
        bindTemplate(position, view, (TemplateDataResult) object);
    }

    private void bindTemplate(final int position, View view, final TemplateDataResult template) {
        ImageView contentLayout = (ImageView) CachedViewFinder.findViewCached(view, R.id.d2);
        ImageView vipFlag = (ImageView) CachedViewFinder.findViewCached(view, R.id.de);

        // Null entries clear what a recycled cell showed. TemplateListAdapter uses them for its
        // loading rows, so those cells stay empty.
        if (template == null) {
            // Clearing the Glide target cancels any load still pending for this recycled view, so
            // a late load cannot land on an empty cell.
            GlideApp.with(context).clear(contentLayout);
            vipFlag.setVisibility(View.INVISIBLE);
            // Removing the listener keeps an empty cell from reporting a template it showed
            // earlier.
            view.setOnClickListener(null);
            return;
        }

        if ("1".equals(template.getIsSpacer())) {
            contentLayout.setPadding(this.padding, this.padding, this.padding, this.padding);
            if (TemplateStorage.hasCompleteWork(template.getTemplateId())) {
                GlideApp.with(context)
                        .load(new File(TemplateStorage.getWorkDir(template.getTemplateId()), TemplateStorage.thumbFileName))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(contentLayout);
            } else {
                GlideApp.with(context)
                        .load(template.getPreview())
                        .into(contentLayout);
            }
        } else {
            contentLayout.setPadding(0, 0, 0, 0);
            if (TemplateStorage.hasCompleteWork(template.getTemplateId())) {
                // Local thumbnails skip Glide caching, so a re-saved file appears on the next
                // bind.
                GlideApp.with(context)
                        .load(new File(TemplateStorage.getWorkDir(template.getTemplateId()), TemplateStorage.thumbFileName))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontTransform()
                        .transform(new PixelFrameTransformation(context, 6))
                        .into(contentLayout);
            } else {
                GlideApp.with(context)
                        .load(template.getPreview())
                        .dontTransform()
                        .transform(new PixelFrameTransformation(context, 6))
                        .into(contentLayout);
            }
        }

        // Lock badge: per template for category type "2", otherwise only when the category itself is locked too
        if ("2".equals(categoryType)) {
            if ("2".equals(template.getUnlockType()) && "0".equals(template.getIsUnlock())) {
                vipFlag.setVisibility(View.VISIBLE);
            } else {
                vipFlag.setVisibility(View.INVISIBLE);
            }
        }else {
            // A null categoryType ends up in this branch, and a null unlockType or isUnlock hides
            // the badge.
            if ("2".equals(template.getUnlockType()) && "0".equals(template.getIsUnlock())) {
                if ("2".equals(unlockType) && "0".equals(isUnlock)) {
                    vipFlag.setVisibility(View.VISIBLE);
                } else {
                    vipFlag.setVisibility(View.INVISIBLE);
                }
            } else {
                vipFlag.setVisibility(View.INVISIBLE);
            }
        }

        // position is captured at bind time, and the click reports the value this bind received.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onItemClick(position, template);
                }
            }
        });
    }

    /**
     * These three fields stay null until setUnlockInfo is called.
     */
    private String categoryType;

    private String isUnlock;
    private String unlockType;

    /**
     * Changing these values alone does not redraw cells; TemplateListAdapter calls this before
     * setItems so the following binds read the new values.
     */
    public final void setUnlockInfo(String categoryType, String unlockType, String isUnlock) {
        this.categoryType = categoryType;
        this.unlockType = unlockType;
        this.isUnlock = isUnlock;
    }
}
