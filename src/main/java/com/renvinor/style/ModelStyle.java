package com.renvinor.style;

/**
 * Style of 3D models: the colour the models are drawn with when they are drawn in one colour.
 */
public class ModelStyle extends Style {

    public ModelStyle(Builder<?> builder) {
        super(builder);
    }

    public static Builder<?> builder() {
        return new ModelStyle.Builder<>();
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        @Override
        public ModelStyle build() {
            return new ModelStyle(this);
        }
    }
}
