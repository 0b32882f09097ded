/*
 * Describes how points are drawn, as an immutable set of values filled from a chainable builder.
 * The constructor turns the bitmap and size into a TextureInfo and converts the picking size to
 * scaled units. Without setters, the builder gives a white soft-edged disc of size 0.2.
 */
package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.Color;
import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Const;

public class PointStyle extends Style {
    public final TextureInfo textureInfo;
    public final float pickingSize;

    public PointStyle(Builder<?> builder) {
        super(builder);
        textureInfo = TextureInfo.createFromSize(builder.bitmap, builder.size);
        // Picking size defaults to the display size and is scaled by 500000. Example: 0.2 gives
        // 100000.
        pickingSize = (builder.pickingSize != null ? builder.pickingSize : builder.size) * Const.UNIT_SIZE;
    }
    
    public static Builder<?> builder() {
        return new PointStyle.Builder<>();
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {
        /**
         * A 16x16 soft white disc. Pixels outside the unit circle have zero alpha; inside, alpha
         * is 255 up to r² ≈ 0.286 and falls to 0 at r² ≈ 0.857.
         */
        private static Bitmap circleBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        static {
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    float size = 16;
                    // Pixel centres map into -1..1, so x = 0 gives 2 * 0.5 / 16 - 1 = -0.9375.
                    float fx = 2.0f * (x + 0.5f) / size - 1.0f; 
                    float fy = 2.0f * (y + 0.5f) / size - 1.0f; 
                    // Corner pixels fail the r² < 1 test: x = y = 0 gives r² ≈ 1.76 and alpha 0,
                    // while the centre pixel x = y = 7 gives r² ≈ 0.008 and alpha 255.
                    int intensity = (fx * fx + fy * fy < 1.0f) ? (int) (255.0f * Math.max(0, Math.min(1.0f, 1.5f - 1.75f * Math.abs(fx * fx + fy * fy)))) : 0;
                    circleBitmap.setPixel(x, y, Color.argb(intensity, 255, 255, 255));
                }
            }
        }

        private Bitmap bitmap = circleBitmap;
        private float size = 0.2f;
        /**
         * Null means the picking size follows size.
         */
        private Float pickingSize = null;

        public Builder() {
            // Point styles start as opaque white.
            color = 0xFFFFFFFF;
        }

        public T setBitmap(Bitmap bitmap) { this.bitmap = bitmap; return self(); }
        public T setSize(float size) { this.size = size; return self(); }
        public T setPickingSize(float size) { this.pickingSize = size; return self(); }

        public PointStyle build() {
            return new PointStyle(this);
        }
    }
}
