/*
 * Style for polygon fills that adds an optional outline LineStyle to the base style. The builder
 * defaults to white color and no line style.
 */
package com.renvinor.style;

public class PolygonStyle extends Style {
    public final LineStyle lineStyle;

    public PolygonStyle(Builder<?> builder) {
        super(builder);
        // Stays null unless setLineStyle was called on the builder.
        lineStyle = builder.lineStyle;
    }

    public static Builder<?> builder() {
        return new PolygonStyle.Builder<>();
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {
        protected LineStyle lineStyle;

        public Builder() {
            color = 0xFFFFFFFF;
        }

        public T setLineStyle(LineStyle lineStyle) { this.lineStyle = lineStyle; return self(); }

        public PolygonStyle build() {
            return new PolygonStyle(this);
        }
    }
}
