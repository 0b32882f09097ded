/*
 * Builds an immutable label style in which only the description alignment can be chosen, through
 * the builder; every other size, colour and font comes from the constants below.
 */
package com.renvinor.style;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Style of the label balloons (DefaultLabel, ViewLabel): sizes in pixels, ARGB colours, fonts and
 * text alignment. The defaults draw a white balloon with a black border, a bold title and a
 * smaller description, both centred.
 */
public class LabelStyle {

    private static final int EDGE_PADDING       = 12;
    private static final int BETWEEN_PADDING    = 6;

    private static final int BORDER_SIZE        = 2;
    private static final int TITLE_SIZE         = 19;
    private static final int DESCRIPTION_SIZE   = 16;
    private static final int TRIANGLE_SIZE      = 15;
    /**
     * The outer corner radius reuses the triangle size, 15 pixels.
     */
    private static final int ROUNDED_OUTSIDE    = TRIANGLE_SIZE;
    /**
     * Inner radius is the outer radius minus the border width: 15 - 2 = 13 pixels.
     */
    private static final int ROUNDED_INSIDE     = ROUNDED_OUTSIDE - BORDER_SIZE;

    /**
     * Both typefaces are created once, when the class loads, and every LabelStyle instance shares
     * them.
     */
    private static final Typeface TITLE_FONT = Typeface.create("Arial", Typeface.BOLD);
    private static final Typeface DESCRIPTION_FONT = Typeface.create("Arial", Typeface.NORMAL);

    public final int edgePadding;
    /**
     * Space below each description line.
     */
    public final int linePadding;
    public final int borderSize;
    public final int triangleSize;
    public final int roundedOutside;
    public final int roundedInside;
    public final int borderColor;
    public final int backgroundColor;
    public final Typeface titleFont;
    /**
     * The int size constants are widened to float here, so 19 becomes 19.0f.
     */
    public final float titleSize;
    public final int titleColor;
    public final Paint.Align titleAlign;
    public final Typeface descriptionFont;
    public final float descriptionSize;
    public final int descriptionColor;
    public final Paint.Align descriptionAlign;

    /**
     * Of the builder's settings, only descriptionAlign is read; two styles can therefore differ
     * only in how their description text is aligned.
     */
    public LabelStyle(Builder builder) {
        edgePadding = EDGE_PADDING;
        linePadding = BETWEEN_PADDING;
        borderSize = BORDER_SIZE;
        triangleSize = TRIANGLE_SIZE;
        roundedOutside = ROUNDED_OUTSIDE;
        roundedInside = ROUNDED_INSIDE;
        borderColor = Color.BLACK;
        backgroundColor = Color.WHITE;
        titleFont = TITLE_FONT;
        titleSize = TITLE_SIZE;
        titleColor = Color.BLACK;
        titleAlign = Paint.Align.CENTER;
        descriptionFont = DESCRIPTION_FONT;
        descriptionSize = DESCRIPTION_SIZE;
        descriptionColor = Color.BLACK;
        descriptionAlign = builder.descriptionAlign;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Starts as CENTER, so build() without a setter call gives the all-default style.
         */
        private Paint.Align descriptionAlign = Paint.Align.CENTER;

        public Builder setDescriptionAlign(Paint.Align descriptionAlign) { this.descriptionAlign = descriptionAlign; return this; }

        /**
         * Each call makes a new style from the builder's current value, so one builder can produce
         * several styles.
         */
        public LabelStyle build() {
            return new LabelStyle(this);
        }
    }
}
