package com.renvinor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renvinor.components.TextureInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LabelTest {

  private static boolean isPow2(int n) {
    return n > 0 && (n & (n - 1)) == 0;
  }

  /** Returns {minX, maxX, minY, maxY} of the dark pixels in rows y0..y1, or null. */
  private static int[] darkBounds(TextureInfo info, int y0, int y1) {
    Bitmap bitmap = info.bitmap;
    int[] box = null;
    for (int y = y0; y < y1; y++) {
      // the border columns at both edges are left out
      for (int x = 3; x < info.width - 3; x++) {
        int c = bitmap.getPixel(x, y);
        if ((c >>> 24) > 200 && Color.red(c) < 100) {
          if (box == null) {
            box = new int[] { x, x, y, y };
          }
          box[0] = Math.min(box[0], x);
          box[1] = Math.max(box[1], x);
          box[2] = Math.min(box[2], y);
          box[3] = Math.max(box[3], y);
        }
      }
    }
    return box;
  }

  @Test
  public void defaultLabelDrawsTitleAndAlignedDescriptionLinesIntoAPow2Texture() {
    TextureInfo titleOnly = new DefaultLabel("Title").drawMarkerLabel();
    TextureInfo left = new DefaultLabel("Title", "first line\nx", Paint.Align.LEFT).drawMarkerLabel();
    TextureInfo right = new DefaultLabel("Title", "first line\nx", Paint.Align.RIGHT).drawMarkerLabel();
    TextureInfo center = new DefaultLabel("Title", "first line\nx").drawMarkerLabel();

    for (TextureInfo info : new TextureInfo[] { titleOnly, left, right, center }) {
      assertTrue(isPow2(info.bitmap.getWidth()) && isPow2(info.bitmap.getHeight()));
      assertTrue(info.bitmap.getWidth() >= info.width && info.bitmap.getHeight() >= info.height);
      assertEquals(info.width / info.bitmap.getWidth(), info.texCoords[2], 1e-6f);
      int midX = (int) info.width / 2;
      // black border on top, white inside, the pointer below the balloon
      assertEquals(Color.BLACK, info.bitmap.getPixel(midX, 0));
      assertEquals(Color.WHITE, info.bitmap.getPixel(midX, 4));
      assertEquals(255, info.bitmap.getPixel(midX, (int) info.height - 9) >>> 24);
      assertEquals(0, info.bitmap.getPixel(1, (int) info.height - 9));
    }
    // two description lines make the balloon taller than a title alone
    assertTrue(left.height > titleOnly.height + 20);

    // the short second line ("x") sits at the left edge, the right edge or the middle; its
    // baseline is edgePadding (12) above the balloon, whose pointer adds 13 rows below
    int[] l = darkBounds(left, (int) left.height - 37, (int) left.height - 23);
    int[] r = darkBounds(right, (int) right.height - 37, (int) right.height - 23);
    int[] c = darkBounds(center, (int) center.height - 37, (int) center.height - 23);
    assertTrue(l[0] < 20 && l[1] < 30);
    assertTrue(r[1] > right.width - 20 && r[0] > right.width - 30);
    assertTrue(Math.abs((c[0] + c[1]) / 2 - center.width / 2) < 6);
  }

  @Test
  public void viewLabelDrawsTheViewUnderItsTitleAndForwardsTouchesInTouchMode() {
    Context context = RuntimeEnvironment.getApplication();
    final List<MotionEvent> touches = new ArrayList<MotionEvent>();
    View view = new View(context);
    view.setBackgroundColor(Color.RED);
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        touches.add(MotionEvent.obtain(event));
        return true;
      }
    });
    view.layout(0, 0, 40, 20);
    GLSurfaceView glView = new GLSurfaceView(context) {
      @Override
      public void requestRender() {
      }
    };
    glView.layout(0, 0, 400, 300);
    Looper looper = Looper.getMainLooper();
    ViewLabel label = new ViewLabel("Title", view, new Handler(looper));

    // at screen x 200, y 100 from the bottom: the view spans x 180..220 and, from the top,
    // y 300 - (12 + 6 + 13 + 20 + 100) = 149 .. 169, as drawn
    label.onShow(glView, 200, 100);
    shadowOf(looper).runOneTask();
    assertTrue(label.isDirty());
    TextureInfo info = label.drawMarkerLabel();
    assertFalse(label.isDirty());
    assertTrue(isPow2(info.bitmap.getWidth()) && isPow2(info.bitmap.getHeight()));
    // the balloon is title + 20 + 2 * 12 + 6 high, with 13 rows of pointer below it
    int viewTop = (int) info.height - 13 - 6 - 12 - 20;
    assertEquals(Color.RED, info.bitmap.getPixel((int) info.width / 2, viewTop + 10));
    assertTrue(darkBounds(info, 12, viewTop - 1) != null);

    long now = SystemClock.uptimeMillis();
    MotionEvent inside = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 190, 156, 0);
    MotionEvent outside = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 156, 0);
    assertFalse(label.onTouchEvent(inside));
    label.setTouchHandlingMode(true);
    assertFalse(label.onTouchEvent(outside));
    assertTrue(label.onTouchEvent(inside));
    for (int i = 0; i < 5 && touches.isEmpty(); i++) {
      shadowOf(looper).runOneTask();
    }
    assertEquals(1, touches.size());
    assertEquals(10, touches.get(0).getX(), 0.01f);
    assertEquals(7, touches.get(0).getY(), 0.01f);

    label.onHide(glView);
    assertFalse(label.onTouchEvent(inside));

    // a view not yet laid out is drawn once it has a size
    View later = new View(context);
    later.setBackgroundColor(Color.RED);
    ViewLabel pending = new ViewLabel(null, later, new Handler(looper));
    pending.onShow(glView, 200, 100);
    shadowOf(looper).runOneTask();
    later.layout(0, 0, 40, 20);
    shadowOf(looper).runOneTask();
    assertEquals(Color.RED, pending.drawMarkerLabel().bitmap.getPixel(32, 22));
  }
}
