/*
 * Checks what each style builder gives by default, how the marker builder thresholds and sizes a
 * picking bitmap, and how StyleSet maps a zoom to a style. Styles are built in isolation, with no
 * map or renderer.
 */
package com.renvinor.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StylesTest {

  @Test
  public void buildersGiveTheirDefaults() {
    LineStyle line = LineStyle.builder().build();
    // The default picking width works out to 0.1 * 5 * 500000 = 250000, within 1.
    assertEquals(0.1f * 5 * 500000f, line.pickingWidth, 1f);
    assertEquals(LineStyle.BEVEL_LINEJOIN, line.lineJoinMode);
    assertEquals(0xFFFFFFFF, line.color.colorInt);
    assertNotNull(line.textureInfo.bitmap);

    PointStyle point = PointStyle.builder().setSize(0.4f).build();
    assertEquals(0.4f * 500000f, point.pickingSize, 1f);
    // ">>> 24" takes the alpha byte: the default point bitmap is transparent at its corner and
    // opaque at pixel (8, 8).
    assertEquals(0, point.textureInfo.bitmap.getPixel(0, 0) >>> 24);
    assertEquals(255, point.textureInfo.bitmap.getPixel(8, 8) >>> 24);

    assertNull(PolygonStyle.builder().build().lineStyle);
    TextStyle text = TextStyle.builder().build();
    assertEquals(0xFF000000, text.color.colorInt);
    assertEquals(32, text.size);
    assertEquals(0xFFFFFFFF, Polygon3DStyle.builder().build().color.colorInt);
    assertEquals(0xFF00FF00, ModelStyle.builder().setColor(0xFF00FF00).build().color.colorInt);

    MarkerStyle marker = MarkerStyle.builder().build();
    Bitmap art = marker.textureInfo.bitmap;
    // The default marker art is wider than 1 px and opaque at its centre.
    assertTrue(art.getWidth() > 1 && (art.getPixel(art.getWidth() / 2, art.getHeight() / 2) >>> 24) == 255);
  }

  @Test
  public void markerPickingBitmapIsThresholdedAndSizedLikeTheMarker() {
    Bitmap picking = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
    // Alpha 0x7F and 0x80 sit on either side of the half-way mark, which puts the two pixels on
    // opposite sides of the threshold.
    picking.setPixel(0, 0, 0x7FFF0000);
    picking.setPixel(1, 0, 0x80FF0000);
    MarkerStyle marker = MarkerStyle.builder().setBitmap(picking).setPickingBitmap(picking).setSize(0.8f).build();
    Bitmap thresholded = marker.pickingTextureInfo.bitmap;
    assertEquals(0x00000000, thresholded.getPixel(0, 0));
    assertEquals(0xFFFFFFFF, thresholded.getPixel(1, 0));
    // With no picking size set, the picking quad takes the marker's own width and height.
    assertEquals(marker.textureInfo.width, marker.pickingTextureInfo.width, 1e-6f);
    assertEquals(marker.textureInfo.height, marker.pickingTextureInfo.height, 1e-6f);

    MarkerStyle bigger = MarkerStyle.builder().setBitmap(picking).setPickingBitmap(picking).setSize(0.8f).setPickingSize(1.6f).build();
    // A picking size of 1.6 against a marker size of 0.8 makes the picking quad twice as wide.
    assertEquals(2 * bigger.textureInfo.width, bigger.pickingTextureInfo.width, 1e-3f);
  }

  @Test
  public void styleSetGivesTheStyleOfEachZoom() {
    PointStyle near = PointStyle.builder().build();
    PointStyle far = PointStyle.builder().build();
    StyleSet<PointStyle> styles = new StyleSet<PointStyle>();
    // Zoom styles are set out of order. A lookup takes the style of the highest set zoom at or
    // below the asked zoom, and gives null below the lowest one.
    styles.setZoomStyle(10, near);
    styles.setZoomStyle(5, far);
    assertNull(styles.getZoomStyle(4));
    assertSame(far, styles.getZoomStyle(5));
    assertSame(far, styles.getZoomStyle(9));
    assertSame(near, styles.getZoomStyle(10));
    assertSame(near, styles.getZoomStyle(24));
    assertEquals(5, styles.getFirstNonNullZoomStyleZoom());

    StyleSet<PointStyle> hiddenFirst = new StyleSet<PointStyle>();
    // A null style at zoom 0 hides zooms 0..6, and getFirstNonNullZoomStyleZoom skips it.
    hiddenFirst.setZoomStyle(0, null);
    hiddenFirst.setZoomStyle(7, near);
    assertEquals(7, hiddenFirst.getFirstNonNullZoomStyleZoom());
    assertNull(hiddenFirst.getZoomStyle(3));

    // The one-style constructor applies from zoom 0. Sets with the same style are equal, and sets
    // with different styles are not.
    assertSame(near, new StyleSet<PointStyle>(near).getZoomStyle(0));
    assertEquals(new StyleSet<PointStyle>(near), new StyleSet<PointStyle>(near));
    assertFalse(new StyleSet<PointStyle>(near).equals(new StyleSet<PointStyle>(far)));
  }
}
