package com.renvinor.components;

import android.graphics.Bitmap;

import com.renvinor.utils.Const;
import com.renvinor.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A bitmap to be drawn as a texture, with the texture coordinates of the region in use and the
 * size it is drawn at. texCoords holds four (u, v) corners in the order bottom-left,
 * bottom-right, top-left, top-right; v = 0 is the bitmap's first (top) row. Equality is identity,
 * so texture caches keep one GL texture per TextureInfo.
 */
public class TextureInfo {
  public final Bitmap bitmap;
  public final float[] texCoords;
  /**
   * texCoords in a direct, native-order buffer for glTexCoordPointer.
   */
  public final FloatBuffer texCoordBuf;
  public final float width;
  public final float height;

  public TextureInfo(Bitmap bitmap, float[] texCoords, float width, float height) {
    this.bitmap = bitmap;
    this.texCoords = texCoords;
    this.width = width;
    this.height = height;
    texCoordBuf = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    texCoordBuf.put(texCoords);
    texCoordBuf.position(0);
  }

  /**
   * For billboards (points, markers): the quad is size wide (times Const.UNIT_SIZE, in internal
   * units at zoom 0) and keeps the bitmap's aspect ratio. A bitmap whose sides are not powers of
   * two is copied into the top-left corner of one that is, and the texture coordinates cover just
   * the copied area.
   */
  public static TextureInfo createFromSize(Bitmap bitmap, float size) {
    int bitmapWidth = bitmap.getWidth();
    int bitmapHeight = bitmap.getHeight();
    int textureWidth = Utils.upperPow2(bitmapWidth);
    int textureHeight = Utils.upperPow2(bitmapHeight);
    Bitmap textureBitmap = bitmap;
    if (textureWidth != bitmapWidth || textureHeight != bitmapHeight) {
      int[] pixels = new int[bitmapWidth * bitmapHeight];
      bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
      textureBitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
      textureBitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
    }
    float u = (float) bitmapWidth / textureWidth;
    float v = (float) bitmapHeight / textureHeight;
    float width = size * Const.UNIT_SIZE;
    float height = width * bitmapHeight / bitmapWidth;
    return new TextureInfo(textureBitmap, new float[] { 0, v, u, v, 0, 0, u, 0 }, width, height);
  }

  /**
   * For lines: the bitmap's width spans the line's width (times Const.UNIT_SIZE) and its height
   * repeats along the line. With stretch 1 one repeat is as long as the bitmap's aspect ratio
   * gives (a square bitmap repeats once per line width); stretch 2 makes it twice as long. The
   * line renderer reads the v range of texCoords as repeats per line width, so that range is
   * bitmapWidth / bitmapHeight / stretch, running from the bitmap's bottom (the line's start)
   * to its top. height is the length of one repeat. A bitmap whose sides are not powers of two
   * is scaled to the next powers of two, so that it can repeat.
   */
  public static TextureInfo createFromSizeAndStretch(Bitmap bitmap, float width, float stretch) {
    int bitmapWidth = bitmap.getWidth();
    int bitmapHeight = bitmap.getHeight();
    int textureWidth = Utils.upperPow2(bitmapWidth);
    int textureHeight = Utils.upperPow2(bitmapHeight);
    Bitmap textureBitmap = bitmap;
    if (textureWidth != bitmapWidth || textureHeight != bitmapHeight) {
      textureBitmap = Bitmap.createScaledBitmap(bitmap, textureWidth, textureHeight, true);
    }
    float v = (float) bitmapWidth / bitmapHeight / stretch;
    float lineWidth = width * Const.UNIT_SIZE;
    return new TextureInfo(textureBitmap, new float[] { 0, v, 1, v, 0, 0, 1, 0 }, lineWidth, lineWidth / v);
  }
}
