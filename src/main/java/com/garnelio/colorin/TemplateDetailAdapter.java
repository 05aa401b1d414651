/*
 * Binds the templates of one category to grid cells. Each cell's image shows the saved thumbnail
 * of a completed work or, failing that, the template preview, and a badge view marks locked
 * templates. Spacer templates (isSpacer "1") get 22dp padding with no frame; others get no padding
 * and a PixelFrameTransformation built with 6. Badge visibility depends on both the template's
 * unlock fields and the category held in the public category field.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.belribex.pixelstar.GlideApp;
import com.belribex.pixelstar.entity.TemplateDataResult;
import com.belribex.pixelstar.entity.TemplateListResult;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public final class TemplateDetailAdapter extends BaseRecyclerAdapter<TemplateDataResult> {

    private Context context;
    private int padding;
    /**
     * Read on every bind, so it must be set before items are bound; rows already on screen change
     * only when they are rebound.
     */
    public TemplateListResult category;

    public TemplateDetailAdapter(Context context) {
        super(context);
        this.context = context;
        this.padding = DensityUtil.dp2px(this.context, 22f);
    }

    @Override
    public final ViewType[] getViewTypes() {
        return new ViewType[]{
                new ViewType(R.layout.b9)
        };
    }

    @Override
    public final void bindItemView(int position, View view, Object object) {
        bindTemplateDetail(view, (TemplateDataResult) object);
    }

    private void bindTemplateDetail(View view, TemplateDataResult templateDetail) {
        // A null entry returns before touching the cell, leaving the recycled image and badge as
        // they were.
        if (templateDetail == null) {
            return;
        }

        ImageView contentLayout = (ImageView) CachedViewFinder.findViewCached(view, R.id.d2);
        ImageView vipFlag = (ImageView) CachedViewFinder.findViewCached(view, R.id.de);

        if ("1".equals(templateDetail.getIsSpacer())) {
            contentLayout.setPadding(this.padding, this.padding, this.padding, this.padding);
            if (TemplateStorage.hasCompleteWork(templateDetail.getTemplateId())) {
                // Local thumbnails bypass Glide's memory and disk caches, so a rewritten file at
                // the same path shows on the next bind.
                GlideApp.with(context)
                        .load(new File(TemplateStorage.getWorkDir(templateDetail.getTemplateId()), TemplateStorage.thumbFileName))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(contentLayout);
            } else {
                GlideApp.with(context)
                        .load(templateDetail.getPreview())
                        .into(contentLayout);
            }
        } else {
            contentLayout.setPadding(0, 0, 0, 0);
            if (TemplateStorage.hasCompleteWork(templateDetail.getTemplateId())) {
                GlideApp.with(context)
                        .load(new File(TemplateStorage.getWorkDir(templateDetail.getTemplateId()), TemplateStorage.thumbFileName))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontTransform()
                        .transform(new PixelFrameTransformation(context, 6))
                        .into(contentLayout);
            } else {
                GlideApp.with(context)
                        .load(templateDetail.getPreview())
                        .dontTransform()
                        .transform(new PixelFrameTransformation(context, 6))
                        .into(contentLayout);
            }
        }

        if (category != null) {
            // For category type "2" the badge depends on the template alone: it shows only when
            // the template's unlockType is "2" and its isUnlock is "0".
            if ("2".equals(category.getCategoryType())) {
                if ("2".equals(templateDetail.getUnlockType()) && "0".equals(templateDetail.getIsUnlock())) {
                    vipFlag.setVisibility(View.VISIBLE);
                } else {
                    vipFlag.setVisibility(View.INVISIBLE);
                }
            } else {
                // For any other type, the badge shows only when the category and the template both
                // have unlockType "2" and isUnlock "0". For example, a locked template in a
                // category with isUnlock "1" shows no badge.
                if ("2".equals(category.getUnlockType()) && "0".equals(category.getIsUnlock())) {
                    if ("2".equals(templateDetail.getUnlockType()) && "0".equals(templateDetail.getIsUnlock())) {
                        vipFlag.setVisibility(View.VISIBLE);
                    } else {
                        vipFlag.setVisibility(View.INVISIBLE);
                    }
                } else {
                    vipFlag.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // With no category set, the badge is hidden.
            vipFlag.setVisibility(View.INVISIBLE);
        }

    }

}
