/*
 * Drives the map renderer the way a host GL view would. start() takes the renderer from
 * Components, creates and sizes a 400 x 300 surface on the recording GL, then sets zoom 2.
 * frames() renders frames and then drains the main looper, so listener callbacks posted there have
 * run before any assert. The tests read the recorded draw calls to check draw order and per-frame
 * contents, check the layers' visible lists after culling, camera animation and screen/world
 * conversion, click dispatch, selection and capture, and the stereo renderer's per-eye viewports.
 * Layers and markers are set up before start() in every test that uses them.
 */
package com.renvinor.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG4326;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.stubs.RecordingGL;
import com.renvinor.stubs.RecordingGL.DrawCall;
import com.renvinor.style.MarkerStyle;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.ui.MapListener;
import com.renvinor.vectorlayers.MarkerLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map renderer driven as a host would, through the GL stand-in on a 400 x 300
 * surface looking at internal (0, 0) from zoom 2.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRendererTest {
  /**
   * Raster layer over zoom range 0..5 whose every tile is an 8 x 8 bitmap of one solid colour, so
   * any visible tile can be uploaded and found again by its texture id.
   */
  static class Tiles extends RasterLayer {
    Tiles() {
      super(new EPSG4326(), 0, 5);
    }

    @Override
    public Bitmap fetchTile(MapTile tile) {
      Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(0xff00ff00);
      return bitmap;
    }
  }

  /**
   * Records which callback fired, in order, and keeps the last clicked element; showLabels decides
   * what showLabelOnVectorElementClick answers, which decides between reporting a click and
   * selecting the element.
   */
  static class Listener extends MapListener {
    final List<String> heard = new ArrayList<String>();
    VectorElement clicked;
    boolean showLabels;

    public void onMapMoved() { }
    public void onMapClicked(double x, double y, boolean longClick) { heard.add("map"); }
    public void onVectorElementClicked(VectorElement element, double x, double y, boolean longClick) { heard.add("element"); clicked = element; }
    public void onLabelClicked(VectorElement element, boolean longClick) { heard.add("label"); }
    public boolean showLabelOnVectorElementClick(VectorElement element, boolean longClick) { return showLabels; }
    public void onSurfaceChanged(GL10 gl, int width, int height) { }
    public void onDrawFrameBefore3D(GL10 gl, float deltaTime) { }
    public void onDrawFrameAfter3D(GL10 gl, float deltaTime) { }
  }

  /**
   * JUnit builds a new test instance per test, so each test starts with its own Components and an
   * empty recorder.
   */
  private Components components = new Components();
  private RecordingGL gl = new RecordingGL();
  private MapRenderer renderer;

  /**
   * The order matters: the surface must exist and have its 400 x 300 size before the zoom is set
   * and before any frame, click or conversion uses the renderer.
   */
  private void start() {
    renderer = components.mapRenderers.getMapRenderer();
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 400, 300);
    renderer.updateZoom(2);
  }

  /**
   * The 20 ms sleep after each frame lets time-based animations and background tile loading move
   * on between frames. The final idle runs callbacks that were posted to the main looper during
   * the frames.
   */
  private void frames(int count) throws InterruptedException {
    for (int i = 0; i < count; i++) {
      renderer.onDrawFrame(gl);
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Gives the marker the default marker style and a "Here" label, so the same bitmap is drawn for
   * every marker.
   */
  private Marker addMarker(MarkerLayer layer, double lon, double lat) {
    Marker marker = new Marker(new MapPos(lon, lat), new DefaultLabel("Here"), MarkerStyle.builder().build(), null);
    layer.add(marker);
    return marker;
  }

  /**
   * Returns the index of the first recorded draw that binds the given texture id, or -1 when no
   * draw used it.
   */
  private int firstDraw(int texture) {
    for (int i = 0; i < gl.draws.size(); i++) {
      if (gl.draws.get(i).texture == texture) {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void aFrameDrawsTheLayersInOrderAndTheCullsFillTheirVisibleLists() throws Exception {
    // Layers are added plain marker layer first and raster last, yet the asserts expect the raster
    // to be drawn first, so draw order does not follow the order of addLayer calls.
    Tiles tiles = new Tiles();
    MarkerLayer batched = new MarkerLayer(new EPSG4326(), true);
    MarkerLayer markers = new MarkerLayer(new EPSG4326());
    components.layers.addLayer(markers);
    components.layers.addLayer(batched);
    components.layers.addLayer(tiles);
    Marker zMarker = addMarker(batched, 10, 10);
    Marker marker = addMarker(markers, -10, -10);
    start();
    // Thirty frames give the background tile fetches time to finish and be uploaded.
    frames(30);

    assertEquals(java.util.Arrays.asList(marker), markers.getVisibleElements());
    assertEquals(java.util.Arrays.asList(zMarker), batched.getVisibleElements());
    assertTrue(tiles.getVisibleTiles().size() > 0);
    // Raster first, then the batched (z-ordered) marker layer, then the plain marker layer.
    int tile = firstDraw(components.textureMemoryCache.getWithoutMod(tiles.getVisibleTiles().get(0).fullTileId));
    List<Integer> markerDraws = new ArrayList<Integer>();
    for (int i = 0; i < gl.draws.size(); i++) {
      DrawCall draw = gl.draws.get(i);
      // Marker quads are told apart as textured triangle draws. One such draw per marker layer
      // gives the expected count of 2.
      if (draw.mode == GL10.GL_TRIANGLES && draw.texCoords != null) {
        markerDraws.add(i);
      }
    }
    assertTrue(tile >= 0);
    assertEquals(2, markerDraws.size());
    assertTrue(tile < markerDraws.get(0));
    DrawCall first = gl.draws.get(markerDraws.get(0));
    // vertices[1] is the y of the draw's first vertex. Latitude 10 maps to positive y and latitude
    // -10 to negative y, so a positive value identifies the batched marker.
    assertTrue(first.vertices[1] > 0); // the z-ordered marker at (10, 10) comes first
  }

  /**
   * True only when the target's internal position lies inside the bounds of at least one visible
   * tile (edges included) and the marker layer's visible list is exactly [target]. Both parts have
   * to follow the latest focus point.
   */
  private static boolean culled(MarkerLayer markers, Tiles tiles, Marker target) {
    MapPos pos = target.getInternalState().mapPos;
    boolean covered = false;
    for (RasterLayer.TileDrawData tile : tiles.getVisibleTiles()) {
      covered |= tile.minX <= pos.x && pos.x <= tile.maxX && tile.minY <= pos.y && pos.y <= tile.maxY;
    }
    return covered && Arrays.asList(target).equals(markers.getVisibleElements());
  }

  @Test
  public void aFocusMovedBackAndForthGetsTheMarkersAndTilesOfEachView() throws Exception {
    Tiles tiles = new Tiles();
    MarkerLayer markers = new MarkerLayer(new EPSG4326());
    components.layers.addLayer(markers);
    components.layers.addLayer(tiles);
    // At longitudes -90 and 90 the two markers are far enough apart that a view centred on one
    // holds only that one.
    Marker[] both = { addMarker(markers, -90, 0), addMarker(markers, 90, 0) };
    start();
    frames(30);
    for (int i = 0; i < 20; i++) {
      MapPos pos = both[i % 2].getInternalState().mapPos;
      renderer.setFocusPoint(pos.x, pos.y, 0);
      // Re-centring is not instant, so each view gets up to 100 frames for tile and marker culling
      // to catch up. The loop stops as soon as both are right.
      for (int f = 0; f < 100 && !culled(markers, tiles, both[i % 2]); f++) {
        frames(1);
      }
      assertTrue("view " + i, culled(markers, tiles, both[i % 2]));
    }
  }

  @Test
  public void theCameraReachesItsTargetsAndConvertsBothWays() throws Exception {
    start();
    frames(1);
    // The four targets each animate over 1000 ms. The single frame that follows starts them, the
    // 1100 ms sleep passes their end, and the next two frames settle the final values.
    renderer.setZoom(4, 1000);
    renderer.setRotation(90, 1000);
    renderer.setTilt(30, 1000);
    renderer.setFocusPoint(1000, 2000, 1000);
    frames(1);
    Thread.sleep(1100);
    frames(2);
    assertEquals(4, renderer.getZoom(), 1e-6);
    assertEquals(90, renderer.getRotation(), 1e-6);
    assertEquals(30, renderer.getTilt(), 1e-6);
    assertEquals(1000, renderer.getFocusPoint().x, 1e-6);

    // Converts a screen pixel to the ground (z 0) and back, which must return the same pixel
    // within 1e-3 at this rotation and tilt.
    MapPos ground = renderer.screenToWorld(123, 234);
    MapPos screen = renderer.worldToScreen(ground.x, ground.y, 0);
    assertEquals(123, screen.x, 1e-3);
    assertEquals(234, screen.y, 1e-3);

    // Dragging right moves the focus point left (west) on the rotated map's screen x axis.
    MapPos before = renderer.getFocusPoint();
    // A 100 px drag to the right from the surface centre (200, 150), in three steps 10 ms apart,
    // ending with ACTION_UP.
    long t = SystemClock.uptimeMillis();
    renderer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 150, 0));
    renderer.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 150, 0));
    renderer.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 150, 0));
    renderer.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300, 150, 0));
    MapPos after = renderer.getFocusPoint();
    assertTrue(Math.hypot(after.x - before.x, after.y - before.y) > 1);
    // At rotation 90 screen right is map north, so the focus point moves south.
    assertTrue(after.y < before.y);

    // An explicit camera stays as given.
    renderer.setLookAtParams(0, 0, 0, -30, 100, 0, 20, 3, false, false, false);
    // The frame lets the renderer use the explicit look-at parameters before the camera position
    // is read back.
    frames(1);
    assertEquals(new MapPos(0, -30, 100), renderer.getCameraPos());
  }

  @Test
  public void clicksReachTheListenerOrSelectAndCaptureGivesTheSurface() throws Exception {
    Listener listener = new Listener();
    components.setMapListener(listener);
    MarkerLayer markers = new MarkerLayer(new EPSG4326());
    components.layers.addLayer(markers);
    Marker marker = addMarker(markers, 0, 0);
    start();
    frames(10);

    // The marker stands on its position: click a little above it.
    MapPos onMarker = renderer.worldToScreen(0, 0, 0);
    // Moves 10 px up the screen, so the click lands on the marker's bitmap, which stands above its
    // anchor point.
    onMarker = new MapPos(onMarker.x, onMarker.y - 10);
    renderer.click((float) onMarker.x, (float) onMarker.y);
    // The click is dispatched during the frame, and the idle inside frames() delivers the listener
    // callback.
    frames(1);
    assertEquals(java.util.Arrays.asList("element"), listener.heard);
    assertSame(marker, listener.clicked);

    listener.showLabels = true;
    // With showLabels true the same click selects the marker instead of only reporting it, and the
    // label is drawn with it.
    renderer.click((float) onMarker.x, (float) onMarker.y);
    frames(2);
    assertSame(marker, renderer.getSelectedVectorElement());
    // The count stays 2 across several frames, so the recorder's list holds only the latest
    // frame's draws.
    assertEquals(2, gl.draws.size()); // the marker and its label
    marker.setVisible(false);
    frames(1);
    assertEquals(0, gl.draws.size());
    marker.setVisible(true);
    frames(1);
    assertEquals(2, gl.draws.size());

    // (5, 5) is far from the centred marker, so this click reaches onMapClicked.
    renderer.click(5, 5);
    frames(1);
    assertEquals("map", listener.heard.get(listener.heard.size() - 1));

    // The request is served during the next frame, and the capture covers the whole 400 x 300
    // surface.
    renderer.requestScreenCapture();
    frames(1);
    Bitmap capture = renderer.getScreenCapture();
    assertNotNull(capture);
    assertEquals(400, capture.getWidth());
    assertEquals(300, capture.getHeight());
  }

  /** Draws one marker through the stereo renderer with the given stand-in display ("" for none). */
  private List<DrawCall> drawStereo(String display) throws Exception {
    // The display name is read through this system property. It is set before Components is built,
    // so the stereo renderer sees it.
    System.setProperty("renvinor.stereoDisplay", display);
    try {
      // New Components and a new recorder for each call, so a previous display's options, layers
      // and draws do not carry over.
      components = new Components();
      components.options.setStereoMode(true);
      renderer = components.mapRenderers.getMapRenderer();
      assertTrue(renderer instanceof MapRenderer3DFlatStereo);
      // The stereo renderer is given a real GLSurfaceView, both as the view's renderer and through
      // setView.
      GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
      view.setRenderer(renderer);
      renderer.setView(view);
      gl = new RecordingGL();
      renderer.onSurfaceCreated(gl, null);
      renderer.onSurfaceChanged(gl, 400, 300);
      MarkerLayer markers = new MarkerLayer(new EPSG4326());
      components.layers.addLayer(markers);
      addMarker(markers, 0, 0);
      frames(10);
      return gl.draws;
    } finally {
      // Cleared even when an assert fails, so later tests do not get a stereo display.
      System.clearProperty("renvinor.stereoDisplay");
    }
  }

  @Test
  public void theStereoRendererDrawsEachEyeIntoItsHalfWithAStereoDisplayAndLikeTheMonoOneWithout() throws Exception {
    // With no stereo display there is one draw over the full 400 px width, the same as the mono
    // renderer.
    List<DrawCall> mono = drawStereo("");
    assertEquals(1, mono.size());
    assertEquals(400, mono.get(0).viewport[2]);
    for (String display : new String[] {"htc", "lge"}) {
      List<DrawCall> eyes = drawStereo(display);
      assertEquals(display, 2, eyes.size());
      // A viewport is {x, y, width, height}: the left eye gets x 0..200 and the right eye x
      // 200..400, each at full height.
      assertTrue(display, Arrays.equals(new int[] {0, 0, 200, 300}, eyes.get(0).viewport));
      assertTrue(display, Arrays.equals(new int[] {200, 0, 200, 300}, eyes.get(1).viewport));
      // Each eye's frustum is shifted to its own side, by as much as the other's.
      assertTrue(display, eyes.get(0).projection[8] > 0);
      assertEquals(display, -eyes.get(0).projection[8], eyes.get(1).projection[8], 1e-6);
    }
  }
}
