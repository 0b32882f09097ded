/*
 * Marker style for billboards that holds a drawing texture and a separate picking texture, both
 * built when the style is constructed. The picking texture comes from the picking bitmap after its
 * alpha is cut into fully opaque white or fully transparent. The builder defaults to a bundled
 * bitmap, a single white picking pixel, size 0.5 and white color.
 */
package com.renvinor.style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.TextureInfo;

public class MarkerStyle extends BillBoardStyle {
    public final TextureInfo textureInfo;
    public final TextureInfo pickingTextureInfo;
    public final float size;

    public MarkerStyle(Builder<?> builder) {
        super(builder);
        textureInfo = TextureInfo.createFromSize(builder.bitmap, builder.size);
        // The picking size falls back to the drawing size when none was set.
        pickingTextureInfo = TextureInfo.createFromSize(thresholdAlpha(builder.pickingBitmap), builder.pickingSize != null ? builder.pickingSize : builder.size);
        size = builder.size;
    }

    /**
     * Returns a new bitmap the size of the input in which each pixel whose alpha is above 127
     * becomes opaque white and every other pixel becomes fully transparent: alpha 128 gives
     * 0xFFFFFFFF, alpha 127 gives 0. The input must be non-null.
     */
    protected Bitmap thresholdAlpha(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int[] pixels = new int[result.getWidth() * result.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int alpha = (pixels[i] >> 24) & 0xFF;
            pixels[i] = (alpha > 127) ? 0xFFFFFFFF : 0x00000000; 
        }
        result.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return result;
    }

    public static Builder<?> builder() {
        return new MarkerStyle.Builder<>();
    }

    public static class Builder<T extends Builder<T>> extends BillBoardStyle.Builder<T> {
        private static final Bitmap whitePixelBitmap;
        static {
            // One opaque white pixel, the default picking bitmap; thresholding leaves it opaque
            // white, so the default picking texture is fully opaque.
            whitePixelBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            whitePixelBitmap.setPixel(0, 0, 0xffffffff);
        }
        /**
         * A plain red disc (marker.png beside this class).
         */
        private static final Bitmap defaultBitmap = BitmapFactory.decodeStream(Builder.class.getResourceAsStream("marker.png"));

        protected Bitmap bitmap = defaultBitmap;
        protected Bitmap pickingBitmap = whitePixelBitmap;
        protected float size = 0.5f;
        /**
         * Null means "same as size", resolved in the MarkerStyle constructor.
         */
        protected Float pickingSize = null;

        public Builder() {
            color = 0xFFFFFFFF;
        }

        public T setBitmap(Bitmap bitmap) { this.bitmap = bitmap; return self(); }
        public T setPickingBitmap(Bitmap pickingBitmap) { this.pickingBitmap = pickingBitmap; return self(); }
        public T setSize(float size) { this.size = size; return self(); }
        public T setPickingSize(float size) { this.pickingSize = size; return self(); }

        public MarkerStyle build() {
            return new MarkerStyle(this);
        }
    }
}
