package com.garnelio.colorin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the app's drawables in code: two-state icons (requests), level lists (state), rounded or
 * oval colour shapes (builder, shape, setColor) and selected/normal selectors (selector).
 */
public final class ColorImageLoader {

    private static final ColorImageLoader instance = new ColorImageLoader();

    public static ColorImageLoader getInstance() {
        return instance;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static ShapeBuilder shape() {
        return new ShapeBuilder();
    }

    public static SelectorBuilder selector() {
        return new SelectorBuilder();
    }

    /**
     * A request whose loaded drawable is the selected (or pressed) look.
     */
    public DrawableRequest load(Context context, int resId) {
        DrawableRequest request = new DrawableRequest();
        request.drawable = context.getResources().getDrawable(resId);
        return request;
    }

    public Request placeholder(Drawable drawable) {
        DrawableRequest request = new DrawableRequest();
        request.placeholderDrawable = drawable;
        return request;
    }

    /**
     * The first call is level 0, each further state the next level.
     */
    public LevelRequest state(Context context, int resId) {
        return new LevelRequest().state(context, resId);
    }

    /**
     * A rectangle filled with a colour such as "#80000000".
     */
    public Builder setColor(String color) {
        return new Builder().backgroundColor(Color.parseColor(color));
    }

    /**
     * Two looks: the loaded drawable when selected or pressed, the error drawable otherwise. A
     * placeholder stands in for whichever of the two is not given.
     */
    public static class Request {
        Drawable drawable;
        Drawable placeholderDrawable;
        public Drawable errorDrawable;

        public Request error(Context context, int resId) {
            errorDrawable = context.getResources().getDrawable(resId);
            return this;
        }

        public Request placeholder(Context context, int resId) {
            placeholderDrawable = context.getResources().getDrawable(resId);
            return this;
        }

        Drawable normalDrawable() {
            return errorDrawable != null ? errorDrawable : placeholderDrawable;
        }

        /**
         * Sets the image of an ImageView, or the background of any other view.
         */
        public void into(View view) {
            Drawable active = drawable != null ? drawable : placeholderDrawable;
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_selected}, active);
            states.addState(new int[]{android.R.attr.state_pressed}, active);
            states.addState(new int[]{}, normalDrawable());
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(states);
            } else {
                view.setBackground(states);
            }
        }
    }

    /**
     * A request that may also name the look behind the unselected state.
     */
    public static final class DrawableRequest extends Request {
        public Drawable background;

        @Override
        Drawable normalDrawable() {
            Drawable normal = super.normalDrawable();
            return normal != null ? normal : background;
        }
    }

    public static final class LevelRequest {
        private final List<Drawable> levels = new ArrayList<>();

        public LevelRequest state(Context context, int resId) {
            levels.add(context.getResources().getDrawable(resId));
            return this;
        }

        public void into(ImageView view) {
            LevelListDrawable drawable = new LevelListDrawable();
            for (int i = 0; i < levels.size(); i++) {
                drawable.addLevel(i, i, levels.get(i));
            }
            view.setImageDrawable(drawable);
        }
    }

    /**
     * A solid shape: style 1 is an oval, anything else a rectangle with optional corner radius.
     */
    public static class Builder {
        public int style;
        private int color;
        private int borderWidth;
        private int borderColor;
        private float radius;

        public Builder backgroundColor(int color) {
            this.color = color;
            return this;
        }

        public Builder placeholder(int color) {
            return backgroundColor(color);
        }

        public Builder border(Context context, float widthDp, int color) {
            this.borderWidth = DensityUtil.dp2px(context, widthDp);
            this.borderColor = color;
            return this;
        }

        public Builder radius(Context context, float radiusDp) {
            this.radius = DensityUtil.dp2px(context, radiusDp);
            return this;
        }

        public Builder setRadius(Context context, float radiusDp) {
            return radius(context, radiusDp);
        }

        public Drawable build() {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(style == 1 ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            drawable.setColor(color);
            if (borderWidth > 0) {
                drawable.setStroke(borderWidth, borderColor);
            }
            if (style != 1) {
                drawable.setCornerRadius(radius);
            }
            return drawable;
        }

        /**
         * Sets the built drawable as the view's background.
         */
        public void into(View view) {
            view.setBackground(build());
        }

        public void apply(View view) {
            into(view);
        }
    }

    /**
     * The same shape as Builder, with type for its style.
     */
    public static final class ShapeBuilder {
        public int type;
        private final Builder builder = new Builder();

        public ShapeBuilder solidColor(int color) {
            builder.backgroundColor(color);
            return this;
        }

        public ShapeBuilder stroke(Context context, float widthDp, int color) {
            builder.border(context, widthDp, color);
            return this;
        }

        public Drawable build() {
            builder.style = type;
            return builder.build();
        }

        public void applyTo(View view) {
            view.setBackground(build());
        }
    }

    /**
     * A drawable for the selected state and one (the field normal) for all others.
     */
    public static final class SelectorBuilder {
        private Drawable selected;
        public Drawable normal;

        public SelectorBuilder selected(Drawable drawable) {
            this.selected = drawable;
            return this;
        }

        public void applyTo(View view) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_selected}, selected);
            states.addState(new int[]{}, normal);
            view.setBackground(states);
        }
    }
}
