/*
 * Binds artwork entries to rows of one layout and fills each row's image view with one of two
 * images. If TemplateStorage reports a completed work, it shows that work's thumbnail file;
 * otherwise it loads the entry's preview through Glide. Spacer entries (isSpacer "1") get a 22dp
 * inner padding and the image as loaded. All other entries get no padding and a
 * PixelFrameTransformation built with 8.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.belribex.pixelstar.GlideApp;
import com.belribex.pixelstar.entity.ArtworkDataBean;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public final class ArtworkAdapter extends BaseRecyclerAdapter<ArtworkDataBean> {

    private Context context;
    /**
     * Pixel value of 22dp, computed once in the constructor and applied only to spacer rows.
     */
    private int padding;

    public ArtworkAdapter(Context context) {
        super(context);
        this.context = context;
        this.padding = DensityUtil.dp2px(this.context, 22f);
    }

    @Override
    public final ViewType[] getViewTypes() {
        return new ViewType[]{
                new ViewType(R.layout.b1)
        };
    }

    @Override
    public final void bindItemView(int position, View view, Object object) {
        bindArtwork(view, (ArtworkDataBean) object);
    }

    private void bindArtwork(View view, ArtworkDataBean artwork) {

        // A null entry returns before touching the row, so a recycled view keeps whatever it
        // showed before.
        if (artwork == null) {
            return;
        }
        ImageView contentLayout = (ImageView) CachedViewFinder.findViewCached(view, R.id.d2);

        if ("1".equals(artwork.getIsSpacer())) {
            // Padding is set in both branches because rows are recycled; otherwise a spacer's
            // padding would stay on a later framed row.
            contentLayout.setPadding(this.padding, this.padding, this.padding, this.padding);
            if (TemplateStorage.hasCompleteWork(artwork.getTemplateId())) {
                // Memory and disk caches are skipped, so each bind reads the current file and a
                // re-saved thumbnail at the same path is shown.
                GlideApp.with(context)
                        .load(new File(TemplateStorage.getWorkDir(artwork.getTemplateId()), TemplateStorage.thumbFileName))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(contentLayout);
            } else {
                GlideApp.with(context)
                        .load(artwork.getPreview())
                        .into(contentLayout);
            }
        } else {
            contentLayout.setPadding(0, 0, 0, 0);
            if (TemplateStorage.hasCompleteWork(artwork.getTemplateId())) {
                // dontTransform() drops any earlier transformations, so the frame transformation
                // added next is the only one applied.
                GlideApp.with(context)
                        .load(new File(TemplateStorage.getWorkDir(artwork.getTemplateId()), TemplateStorage.thumbFileName))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontTransform()
                        .transform(new PixelFrameTransformation(context, 8))
                        .into(contentLayout);
            } else {
                GlideApp.with(context)
                        .load(artwork.getPreview())
                        .dontTransform()
                        .transform(new PixelFrameTransformation(context, 8))
                        .into(contentLayout);
            }
        }
    }

}
