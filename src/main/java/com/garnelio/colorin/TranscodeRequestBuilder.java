package com.garnelio.colorin;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Request builder that keeps its options as {@link GlideOptions}.
 *
 * @param <TranscodeType> The type of resource that will be delivered for this load.
 */
@SuppressWarnings({"unused", "deprecation", "unchecked", "rawtypes"})
public final class TranscodeRequestBuilder<TranscodeType> extends ImageRequestBuilder<TranscodeType> implements Cloneable {

    // The overrides keep the base return type but build through helpers that cast to this class.
    // The casts hold only while the base methods return this builder type.
    @Override
    public final ImageRequestBuilder load(Bitmap bitmap) {
        return applyBitmap(bitmap);
    }

    @Override
    public final ImageRequestBuilder apply(ImageRequestOptions toApply) {
        return applyBase(toApply);
    }

    @Override
    public final ImageRequestBuilder load(File file) {
        return applyFile(file);
    }

    @Override
    public final ImageRequestBuilder load(Integer integer) {
        return applyInteger(integer);
    }

    @Override
    public final ImageRequestBuilder load(Object o) {
        return applyObject(o);
    }

    @Override
    public final ImageRequestBuilder load(String string) {
        return applyString(string);
    }

    // Package-private; RequestManagerImpl.as creates these.
    TranscodeRequestBuilder(GlideRequests glideRequests, ImageRequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glideRequests, requestManager, transcodeClass, context);
    }

    // Existing GlideOptions are updated directly. Other options are first copied into a new
    // GlideOptions, and the transition is set after the copy so it wins. Either way requestOptions
    // ends up a GlideOptions.
    public final TranscodeRequestBuilder<TranscodeType> transition(TransitionConfig transitionOptions) {
        if (getOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions) getOptions()).setTransformation(transitionOptions);
        } else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).setTransformation(transitionOptions);
        }
        return this;
    }

    // Same pattern as transition(): copy into GlideOptions when needed, then disable animation.
    public final TranscodeRequestBuilder<TranscodeType> disallowAnimation() {
        if (getOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions) getOptions()).setAnimationDisabled(true);
        } else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).setAnimationDisabled(true);
        }
        return this;
    }

    // Same pattern as transition(): copy into GlideOptions when needed, then clear transforms.
    public final TranscodeRequestBuilder<TranscodeType> noTransform() {
        if (getOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions) getOptions()).noTransform();
        } else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).noTransform();
        }
        return this;
    }

    /**
     * Applies a single bitmap transformation to the loaded resource.
     *
     * @param transformation The transformation to apply.
     * @see #noTransform()
     */
    public final TranscodeRequestBuilder<TranscodeType> transform(ImageTransformation<Bitmap> transformation) {
        // Same pattern as transition(): copy into GlideOptions when needed, then apply the
        // transformation.
        if (getOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions) getOptions()).setBitmapTransformation(transformation);
        } else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).setBitmapTransformation(transformation);
        }
        return this;
    }

    // The suppression covers the unused super result; the cast result is what callers chain on.
    @SuppressWarnings("CheckReturnValue")
    private TranscodeRequestBuilder<TranscodeType> applyBase(ImageRequestOptions toApply) {
        return (TranscodeRequestBuilder<TranscodeType>) super.apply(toApply);
    }

    @SuppressWarnings("CheckReturnValue")
    private TranscodeRequestBuilder<TranscodeType> applyObject(Object o) {
        return (TranscodeRequestBuilder<TranscodeType>) super.load(o);
    }

    @SuppressWarnings("CheckReturnValue")
    private TranscodeRequestBuilder<TranscodeType> applyBitmap(Bitmap bitmap) {
        return (TranscodeRequestBuilder<TranscodeType>) super.load(bitmap);
    }

    @SuppressWarnings("CheckReturnValue")
    private TranscodeRequestBuilder<TranscodeType> applyString(String string) {
        return (TranscodeRequestBuilder<TranscodeType>) super.load(string);
    }

    @SuppressWarnings("CheckReturnValue")
    private TranscodeRequestBuilder<TranscodeType> applyFile(File file) {
        return (TranscodeRequestBuilder<TranscodeType>) super.load(file);
    }

    @SuppressWarnings("CheckReturnValue")
    private TranscodeRequestBuilder<TranscodeType> applyInteger(Integer bitmap) {
        return (TranscodeRequestBuilder<TranscodeType>) super.load(bitmap);
    }


    // Returns super.copy() cast to this class, not Object.clone.
    @SuppressWarnings({"unchecked", "CheckResult"})
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return (TranscodeRequestBuilder<TranscodeType>) super.copy();
    }
}
