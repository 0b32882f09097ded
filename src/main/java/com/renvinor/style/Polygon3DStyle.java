package com.renvinor.style;

/**
 * Style of 3D polygons: the colour of roof and walls; the walls are shaded from it.
 */
public class Polygon3DStyle extends Style {

    public Polygon3DStyle(Builder<?> builder) {
        super(builder);
    }

    public static Builder<?> builder() {
        return new Polygon3DStyle.Builder<>();
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        @Override
        public Polygon3DStyle build() {
            return new Polygon3DStyle(this);
        }
    }
}
