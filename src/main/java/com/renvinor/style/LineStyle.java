/*
 * Describes how lines are drawn, as an immutable set of values filled from a chainable builder.
 * The constructor turns the builder's bitmap, width and stretch into one TextureInfo, copies the
 * point style and join mode, and converts the picking width to scaled units. Builder setters
 * return the builder typed as T, so subclass builders keep their own type while chaining.
 */
package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.Color;
import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Const;

public class LineStyle extends Style {
    /**
     * Join modes are stored as a plain int in lineJoinMode, and the setter accepts any int.
     */
    public static final int NO_LINEJOIN = 0;
    public static final int BEVEL_LINEJOIN = 1;
    public static final int ROUND_LINEJOIN = 2;

    public final TextureInfo textureInfo;
    public final PointStyle pointStyle;
    public final float pickingWidth;
    public final int lineJoinMode;

    public LineStyle(Builder<?> builder) {
        super(builder);
        textureInfo = TextureInfo.createFromSizeAndStretch(builder.bitmap, builder.width, builder.stretch);
        // Stays null unless setPointStyle was called on the builder.
        pointStyle = builder.pointStyle;
        // Picking width defaults to five times the width and is scaled by 500000. Example: width
        // 0.1 gives 0.5 * 500000 = 250000.
        pickingWidth = (builder.pickingWidth != null ? builder.pickingWidth : builder.width * 5) * Const.UNIT_SIZE;
        lineJoinMode = builder.lineJoinMode;
    }

    public static Builder<?> builder() {
        return new LineStyle.Builder<>();
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {
        /**
         * A 16x1 default line profile with a soft edge. Alpha is 255 while fx² ≤ 0.286 and 0 once
         * fx² ≥ 0.857; x = 0 gives fx² ≈ 0.88, which is fully transparent.
         */
        private static Bitmap defaultBitmap = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
        static {
            for (int x = 0; x < 16; x++) {
                // Maps each pixel centre into -1..1, for example x = 2 gives 2 * 2.5 / 16 - 1 =
                // -0.6875.
                float fx = 2.0f * (x + 0.5f) / 16.0f - 1.0f;
                // Clamps 1.5 - 1.75 * fx² to 0..1 and scales it to 255; for x = 2, fx² ≈ 0.473
                // gives 0.673 * 255 = 171.
                int intensity =  (int) (255.0f * Math.max(0, Math.min(1.0f, 1.5f - 1.75f * Math.abs(fx * fx))));
                defaultBitmap.setPixel(x, 0, Color.argb(intensity, 255, 255, 255));
            }
        }

        protected Bitmap bitmap = defaultBitmap;
        protected float width = 0.1f;
        /**
         * Null means the constructor derives the picking width from width.
         */
        protected Float pickingWidth = null;
        protected float stretch = 1.0f;
        /**
         * Bevel joins unless set otherwise.
         */
        protected int lineJoinMode = BEVEL_LINEJOIN;
        protected PointStyle pointStyle;

        public Builder() {
            // The color field comes from Style.Builder, and line styles start as opaque white.
            color = 0xFFFFFFFF;
        }

        public T setBitmap(Bitmap bitmap) { this.bitmap = bitmap; return self(); }
        public T setWidth(float width) { this.width = width; return self(); }
        public T setPickingWidth(float width) { this.pickingWidth = width; return self(); }
        public T setStretch(float stretch) { this.stretch = stretch; return self(); }
        public T setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; return self(); }
        public T setLineJoinMode(int lineJoinMode) { this.lineJoinMode = lineJoinMode; return self(); }

        @Override
        public LineStyle build() {
            return new LineStyle(this);
        }
    }
}
