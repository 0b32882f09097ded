/*
 * Style for text billboards that adds a typeface and an integer size to the billboard settings.
 * The builder defaults to black color, size 32 and a normal-weight typeface created from the
 * family name "Arial".
 */
package com.renvinor.style;

import android.graphics.Typeface;

public class TextStyle extends BillBoardStyle {
    public final Typeface font;
    public final int size;

    public TextStyle(Builder<?> builder) {
        super(builder);
        size = builder.size;
        font = builder.font;
    }

    public static Builder<?> builder() {
        return new TextStyle.Builder<>();
    }

    public static class Builder<T extends Builder<T>> extends BillBoardStyle.Builder<T> {
        /**
         * Created once when the builder class loads and shared as the default by every builder.
         */
        private static final Typeface defaultFont = Typeface.create("Arial", Typeface.NORMAL);

        protected Typeface font = defaultFont;
        protected int size = 32;

        public Builder() {
            color = 0xFF000000;
        }

        public T setFont(Typeface font) { this.font = font; return self(); }
        public T setSize(int size) { this.size = size; return self(); }

        public TextStyle build() {
            return new TextStyle(this);
        }
    }
}
