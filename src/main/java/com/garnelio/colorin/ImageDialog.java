/*
 * Loading dialog created by BaseActivity.showLoading. On create it inflates its layout and has
 * Glide load a drawable, as a bitmap, into its image view.
 */
package com.garnelio.colorin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.belribex.pixelstar.GlideApp;

public final class ImageDialog extends Dialog {

    private Context context;

    private ImageView imageView;

    public ImageDialog(Context context) {
        super(context, R.style.j);
        this.context = context;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ar);
        imageView = (ImageView) findViewById(R.id.eu);
        // The passed-in context, not the dialog's own, scopes the Glide request to the caller's
        // lifecycle.
        GlideApp.with(context).asBitmap().load(R.drawable.g2).into(imageView);
    }

}
