/*
 * Binds share entries to rows of one layout, showing each entry's drawable resource in an image
 * view and its text in a title view.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.pixelstar.entity.SharePhotoBean;

public final class SharePhotoAdapter extends BaseRecyclerAdapter<SharePhotoBean> {

    private Context context;

    public SharePhotoAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final ViewType[] getViewTypes() {
        return new ViewType[]{
                new ViewType(R.layout.b6)
        };
    }

    @Override
    public final void bindItemView(int position, View view, Object object) {
        bindSharePhoto(view, (SharePhotoBean) object);
    }

    private void bindSharePhoto(View view, SharePhotoBean photo) {

        // Null entries return early, so a recycled row keeps showing its previous content.
        if (photo == null) {
            return;
        }
        TextView title = (TextView) CachedViewFinder.findViewCached(view, R.id.ir);
        ImageView imageView = (ImageView) CachedViewFinder.findViewCached(view, R.id.d9);
        // getDrawable() is treated as a resource id and resolved through the context's resources.
        imageView.setImageDrawable(context.getResources().getDrawable(photo.getDrawable()));
        title.setText(photo.getText());

    }

}
