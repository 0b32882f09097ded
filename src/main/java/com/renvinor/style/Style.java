package com.renvinor.style;

import com.renvinor.components.Color;

/**
 * Base of all element styles: an immutable colour, built with a Builder.
 */
public class Style {
    public final Color color;

    public Style(Builder<?> builder) {
        color = new Color(builder.color);
    }

    public static class Builder<T extends Builder<T>> {
        /**
         * ARGB colour of the style.
         */
        protected int color = 0xFFFFFFFF;

        public T setColor(int color) { this.color = color; return self(); }

        @SuppressWarnings("unchecked")
        protected T self() {
            return (T) this;
        }

        public Style build() {
            return new Style(this);
        }
    }
}
