/*
 * Calls MapListener's internal event methods from a plain thread and checks that each callback is
 * delivered later, on the main looper's thread, in the order of the calls. Nothing is delivered
 * until the main looper runs. Two background-task starts and two finishes are delivered as one
 * "started" and one "finished". The default label-on-click answer is checked at the end.
 */
package com.renvinor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvinor.geometry.VectorElement;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapListenerTest {

  /**
   * Records each event together with the thread it ran on, so the test can check where every
   * callback ran.
   */
  static class RecordingListener extends MapListener {
    final List<String> events = new ArrayList<String>();
    final List<Thread> threads = new ArrayList<Thread>();

    private void record(String event) {
      events.add(event);
      threads.add(Thread.currentThread());
    }

    @Override public void onMapMoved() { record("moved"); }
    @Override public void onMapClicked(double x, double y, boolean longClick) { record("map " + x + "," + y + " " + longClick); }
    @Override public void onVectorElementClicked(VectorElement element, double x, double y, boolean longClick) { record("element " + element + " " + x + "," + y + " " + longClick); }
    @Override public void onLabelClicked(VectorElement element, boolean longClick) { record("label " + element + " " + longClick); }
    @Override public void onBackgroundTasksStarted() { record("started " + getBackgroundTaskCounter()); }
    @Override public void onBackgroundTasksFinished() { record("finished " + getBackgroundTaskCounter()); }
    @Override public void onSurfaceChanged(GL10 gl, int width, int height) { }
    @Override public void onDrawFrameBefore3D(GL10 gl, float deltaTime) { }
    @Override public void onDrawFrameAfter3D(GL10 gl, float deltaTime) { }
  }

  @Test
  public void eventsFromAnyThreadArriveInOrderOnTheHandlersThread() throws Exception {
    final RecordingListener listener = new RecordingListener();
    Thread glThread = new Thread(new Runnable() {
      @Override
      public void run() {
        listener.onMapMovedInternal();
        // Each of the four events is given distinct values, so the recorded text shows that the
        // values arrive unchanged.
        listener.onMapClickedInternal(1.5, -2, true);
        listener.onVectorElementClickedInternal(null, 3, 4, false);
        listener.onLabelClickedInternal(null, true);
        // Both counter callbacks read 0: they run only after this thread has made all four counter
        // calls.
        listener.onBackgroundTaskStartedInternal();
        listener.onBackgroundTaskStartedInternal();
        listener.onBackgroundTaskFinishedInternal();
        listener.onBackgroundTaskFinishedInternal();
      }
    });
    glThread.start();
    glThread.join();
    // Right after join nothing has run, so no callback ran on the calling thread.
    assertTrue(listener.events.isEmpty());

    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("moved", "map 1.5,-2.0 true", "element null 3.0,4.0 false", "label null true",
        "started 0", "finished 0"), listener.events);
    for (Thread thread : listener.threads) {
      assertEquals(Looper.getMainLooper().getThread(), thread);
    }
    // By default the label is shown on a short click and not on a long click.
    assertTrue(listener.showLabelOnVectorElementClick(null, false));
    assertTrue(!listener.showLabelOnVectorElementClick(null, true));
  }
}
