package com.garnelio.colorin;

import android.graphics.Bitmap;

/**
 * Request options whose setters return this subclass.
 */
@SuppressWarnings({
        "unused",
        "deprecation"
})
public final class GlideOptions extends ImageRequestOptions implements Cloneable {

    // Each public override calls a helper that calls super and casts to GlideOptions. The casts
    // hold only while the base methods return an instance of this class.
    @Override
    public final ImageRequestOptions scale(float value) {
        return applyFloat(value);
    }

    @Override
    public final ImageRequestOptions size(int width, int height) {
        return applySize(width, height);
    }

    @Override
    public final ImageRequestOptions filter(ImageFilter filter) {
        return applyFilter(filter);
    }

    // The raw signature drops the type link between option and value that applyOption's <Y>
    // enforces.
    @Override
    public final ImageRequestOptions option(ImageOption option, Object value) {
        return applyOption(option, value);
    }

    @Override
    public final ImageRequestOptions transform(ImageTransformation transformation) {
        return setBitmapTransformation(transformation);
    }

    @Override
    public final ImageRequestOptions transformStrategy(TransformStrategy transformation) {
        return applyTransform(transformation);
    }

    @Override
    public final ImageRequestOptions apply(ImageRequestOptions other) {
        return applyOptions(other);
    }

    @Override
    public final ImageRequestOptions flag(boolean value) {
        return applyBoolean(value);
    }

    @Override
    public final ImageRequestOptions decode(DecodeSetting format) {
        return applyDecode(format);
    }

    // setTransformation forwards to super.transition. setBitmapTransformation forwards to
    // super.transform.
    @Override
    public final ImageRequestOptions transition(TransitionConfig transitionOptions) {
        return setTransformation(transitionOptions);
    }

    @Override
    public final ImageRequestOptions resourceClass(Class clazz) {
        return applyResourceClass(clazz);
    }

    @Override
    public final ImageRequestOptions animationDisabled(boolean animDisabled) {
        return setAnimationDisabled(animDisabled);
    }

    // Public because TranscodeRequestBuilder and RequestManagerImpl use it to copy plain options
    // into a GlideOptions.
    public final  GlideOptions applyOptions(ImageRequestOptions other) {
        return (GlideOptions) super.apply(other);
    }

    private  GlideOptions applyFloat(float value) {
        return (GlideOptions) super.scale(value);
    }


    private  GlideOptions applySize(int width, int height) {
        return (GlideOptions) super.size(width, height);
    }


    private  GlideOptions applyBoolean(boolean value) {
        return (GlideOptions) super.flag(value);
    }

    private  GlideOptions applyFilter(ImageFilter filter) {
        return (GlideOptions) super.filter(filter);
    }

    private  GlideOptions applyDecode(DecodeSetting format) {
        return (GlideOptions) super.decode(format);
    }

    private <Y>  GlideOptions applyOption(ImageOption<Y> option, Y value) {
        return (GlideOptions) super.option(option, value);
    }

    private  GlideOptions applyResourceClass(Class<?> clazz) {
        return (GlideOptions) super.resourceClass(clazz);
    }


    private  GlideOptions applyTransform(TransformStrategy transformation) {
        return (GlideOptions) super.transformStrategy(transformation);
    }

    public final  GlideOptions setTransformation(TransitionConfig transitionOptions) {
        return (GlideOptions) super.transition(transitionOptions);
    }

    // Forwards to super.clearTransforms.
    public final  GlideOptions noTransform() {
        return (GlideOptions) super.clearTransforms();
    }

    public final  GlideOptions setBitmapTransformation(ImageTransformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    public final  GlideOptions setAnimationDisabled(boolean animDisabled) {
        return (GlideOptions) super.animationDisabled(animDisabled);
    }

    // Returns super.copy() instead of Object.clone, hence the suppression.
    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return (GlideOptions) super.copy();
    }
}
