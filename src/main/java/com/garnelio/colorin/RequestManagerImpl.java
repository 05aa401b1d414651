package com.garnelio.colorin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Request manager whose builders and options are {@link TranscodeRequestBuilder} and {@link GlideOptions}.
 */
@SuppressWarnings({
        "rawtypes",
        "unchecked",
        "deprecation"
})
public final class RequestManagerImpl extends ImageRequestManager {

    @Override
    public final ImageRequestBuilder load(Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @Override
    public final ImageRequestBuilder load(File file) {
        return loadFile(file);
    }

    @Override
    public final ImageRequestBuilder asType(Class resourceClass) {
        // Every builder made through asType is a TranscodeRequestBuilder.
        return as(resourceClass);
    }

    @Override
    public final ImageRequestBuilder load(String url) {
        return loadString(url);
    }

    public RequestManagerImpl(
            GlideRequests glideRequests,
            NetworkMonitorFactory connectivityMonitorFactory,
            LifecycleSource lifecycle,
            Context context) {
        super(glideRequests, connectivityMonitorFactory, lifecycle, context);
    }

    // The diamond infers ResourceType from resourceClass.
    private <ResourceType> TranscodeRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new TranscodeRequestBuilder<>(glideRequests, this, resourceClass, context);
    }

    // The cast assumes super.load returns a TranscodeRequestBuilder.
    private TranscodeRequestBuilder<Drawable> loadBitmap(Bitmap bitmap) {
        return (TranscodeRequestBuilder<Drawable>) super.load(bitmap);
    }

    public final TranscodeRequestBuilder<Drawable> loadString(String url) {
        return (TranscodeRequestBuilder<Drawable>) super.load(url);
    }

    public final TranscodeRequestBuilder<Drawable> loadFile(File file) {
        return (TranscodeRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    protected final void setOptions(ImageRequestOptions toApply) {
        // An existing GlideOptions is passed on as is, without a copy. Anything else is copied
        // into a new one, so super.setOptions always gets a GlideOptions.
        if (toApply instanceof GlideOptions) {
            super.setOptions(toApply);
        } else {
            super.setOptions(new GlideOptions().applyOptions(toApply));
        }
    }
}
