/*
 * Builds one map with six layers (tiles drawn in code, points, lines and polygons, a marker, a
 * text, a 3D polygon and building models read from a SpatiaLite file it writes itself) and runs it
 * by hand as its host would. It attaches the renderer to a GLSurfaceView, makes and sizes the
 * surface, then draws frames into one RecordingGL shared by every call. After that it prints the
 * draw and texture counts and each vector layer's visible elements. Last it feeds a drag and two
 * clicks through the renderer, and PrintingListener reports the events they cause.
 */
package com.renvinor.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.db.BuildingsDatabase;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.Polygon3D;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.projections.EPSG4326;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.stubs.RecordingGL;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.Polygon3DStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.ui.MapListener;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.MarkerLayer;
import com.renvinor.vectorlayers.NMLModelDbLayer;
import com.renvinor.vectorlayers.Polygon3DLayer;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.io.File;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app would use it: a map with each kind of layer, drawn through the GL
 * stand-in (stubs/) while this class plays the host's part. Run: mvn -q test -Dtest=MapExample
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {

  /** The caller's tile source: each tile drawn in code, a checker colour with a border. */
  static class CheckerTiles extends RasterLayer {
    CheckerTiles(Projection projection) {
      super(projection, 0, 18);
    }

    /**
     * A new 64 by 64 bitmap is made for each call. The two fill colours alternate with the parity
     * of x + y, so any two tiles that share an edge differ; for example, tile (3, 4) sums to 7 and
     * gets the second colour.
     */
    @Override
    public Bitmap fetchTile(MapTile tile) {
      Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor((tile.x + tile.y) % 2 == 0 ? 0xffe0e0d0 : 0xffc0d0c0);
      Paint paint = new Paint();
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xff808080);
      // A stroke rectangle from 0 to 63 runs along the outermost pixel rows and columns, so the
      // tiles' edges show.
      new Canvas(bitmap).drawRect(0, 0, 63, 63, paint);
      return bitmap;
    }
  }

  /**
   * Prints one line per map event. The two per-frame hooks stay empty, so the frames drawn in run
   * add no output.
   */
  static class PrintingListener extends MapListener {
    private void say(String what) {
      System.out.println("  listener: " + what);
    }

    @Override public void onMapMoved() { say("map moved"); }
    /**
     * The coordinates are rounded to whole numbers before printing.
     */
    @Override public void onMapClicked(double x, double y, boolean longClick) { say("map clicked at " + Math.round(x) + ", " + Math.round(y)); }
    @Override public void onVectorElementClicked(VectorElement element, double x, double y, boolean longClick) { say("element clicked: " + element.userData); }
    @Override public void onLabelClicked(VectorElement element, boolean longClick) { say("label clicked: " + element.userData); }
    @Override public void onBackgroundTasksStarted() { say("background tasks started"); }
    @Override public void onBackgroundTasksFinished() { say("background tasks finished"); }
    @Override public void onSurfaceChanged(GL10 gl, int width, int height) { say("surface " + width + " x " + height); }
    @Override public void onDrawFrameBefore3D(GL10 gl, float deltaTime) { }
    @Override public void onDrawFrameAfter3D(GL10 gl, float deltaTime) { }
  }

  /**
   * Every renderer call is given this one instance, and its draws and textures lists are read once
   * the frames are done.
   */
  private final RecordingGL gl = new RecordingGL();
  /**
   * Set in run before any frames call, and frames uses it.
   */
  private MapRenderer renderer;

  /**
   * Draws count frames 20 ms apart, which leaves the background task pools time to run between
   * frames. It then idles the main looper so that work posted to the main thread runs before the
   * caller reads any results.
   */
  private void frames(int count) throws InterruptedException {
    for (int i = 0; i < count; i++) {
      renderer.onDrawFrame(gl);
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * lon becomes x and lat becomes y; z is 0.
   */
  private static MapPos pos(double lon, double lat) {
    return new MapPos(lon, lat);
  }

  @Test
  public void run() throws Exception {
    // Every layer uses this one projection, and so does toInternal in the click below, so
    // positions are given throughout as longitude and latitude.
    Projection projection = new EPSG4326();
    Components components = new Components();
    components.setMapListener(new PrintingListener());

    CheckerTiles tiles = new CheckerTiles(projection);
    GeometryLayer geometry = new GeometryLayer(projection);
    // The last argument is the element's userData. Both the listener and the visible element list
    // print it.
    geometry.add(new Point(pos(-0.002, 0.001), null, PointStyle.builder().setColor(0xffff0000).build(), "point"));
    geometry.add(new Line(Arrays.asList(pos(-0.003, -0.002), pos(0, -0.001), pos(0.003, -0.002)), null,
        LineStyle.builder().setColor(0xff0000ff).setWidth(0.05f).build(), "line"));
    // Alpha 0x80 gives a green that Color reads as about 0.5 opaque.
    geometry.add(new Polygon(Arrays.asList(pos(0.001, 0.001), pos(0.002, 0.001), pos(0.002, 0.002), pos(0.001, 0.002)),
        null, PolygonStyle.builder().setColor(0x8000ff00).build(), "polygon"));
    MarkerLayer markers = new MarkerLayer(projection);
    // This marker has userData "marker", so the visible element list prints that and not the
    // label's title "Marker".
    markers.add(new Marker(pos(0, 0), new DefaultLabel("Marker", "a DefaultLabel"), MarkerStyle.builder().build(), "marker"));
    TextLayer texts = new TextLayer(projection);
    texts.add(new Text(pos(-0.002, 0.002), "Hello map", TextStyle.builder().build(), "text"));
    Polygon3DLayer buildings3D = new Polygon3DLayer(projection);
    buildings3D.add(new Polygon3D(Arrays.asList(pos(0.002, -0.001), pos(0.003, -0.001), pos(0.003, 0)), null, 20,
        null, Polygon3DStyle.builder().setColor(0xffffcc00).build(), "3D polygon"));

    // NML building models from a small SpatiaLite file written here (layout: README).
    File dbFile = File.createTempFile("buildings", ".sqlite");
    // try-with-resources closes the database before NMLModelDbLayer opens the same file.
    try (BuildingsDatabase db = new BuildingsDatabase(dbFile, true)) {
      db.addBuilding(1, "Town hall", -0.001, 0.0015, BuildingsDatabase.model(0, "wall").toByteArray());
      db.addTexture("wall", 4);
    }
    NMLModelDbLayer models = new NMLModelDbLayer(projection, dbFile.getPath(), 100, 0, 1 << 20,
        new StyleSet<ModelStyle>(ModelStyle.builder().build()));

    // Layers are drawn in the order they are added, so the tiles lie under everything else. The
    // first addLayer calls getMapRenderer, which creates the renderer, so Options' stereo mode has
    // to be set before this loop.
    for (Layer layer : new Layer[] { tiles, geometry, markers, texts, buildings3D, models }) {
      components.layers.addLayer(layer);
    }

    // The host: a GLSurfaceView with the renderer, its surface, and frames.
    renderer = components.mapRenderers.getMapRenderer();
    GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
    view.setRenderer(renderer);
    renderer.setView(view);
    // Follows the order of a GL thread: the surface is created, then given its size of 400 by 300
    // (centre 200, 150), and only then drawn.
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 400, 300);
    renderer.updateZoom(16);
    frames(30);
    // The pause between the two runs of frames gives the background pools time before the frames
    // whose results are printed.
    Thread.sleep(300);
    frames(10);

    System.out.println("frame: " + gl.draws.size() + " draw calls, " + gl.textures.size() + " textures");
    System.out.println("  raster layer: " + tiles.getVisibleTiles().size() + " tiles");
    for (VectorLayer<?> layer : new VectorLayer<?>[] { geometry, markers, texts, buildings3D, models }) {
      StringBuilder names = new StringBuilder();
      // A null list prints the layer name with nothing after it.
      if (layer.getVisibleElements() != null) {
        for (VectorElement element : layer.getVisibleElements()) {
          // Prints userData when there is one. Otherwise it prints a DefaultLabel's title, and
          // failing both, the element's toString.
          names.append(' ').append(element.userData != null ? element.userData : element.getLabel() instanceof DefaultLabel ? ((DefaultLabel) element.getLabel()).getTitle() : element);
        }
      }
      System.out.println("  " + layer.getClass().getSimpleName() + ":" + names);
    }

    System.out.println("drag:");
    MapPos before = renderer.getFocusPoint();
    long t = SystemClock.uptimeMillis();
    // A drag from the surface centre 40 pixels to the right, with events 20 ms apart. The two
    // frames after it let the renderer apply the move.
    renderer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 150, 0));
    renderer.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 240, 150, 0));
    renderer.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 240, 150, 0));
    frames(2);
    MapPos after = renderer.getFocusPoint();
    // Only the rounded difference is printed, so a move of less than half a unit along an axis
    // shows as 0.
    System.out.println("  focus point moved by " + Math.round(after.x - before.x) + ", " + Math.round(after.y - before.y));

    System.out.println("click on the marker:");
    // The marker sits at longitude 0 and latitude 0. It is turned into internal coordinates and
    // then into a screen position, and the click lands 10 pixels above that position.
    MapPos internal = projection.toInternal(0, 0);
    MapPos onMarker = renderer.worldToScreen(internal.x, internal.y, 0);
    renderer.click((float) onMarker.x, (float) onMarker.y - 10);
    frames(3);
    VectorElement selected = renderer.getSelectedVectorElement();
    // getSelectedVectorElement returns null when nothing is selected, and that prints "nothing".
    System.out.println("  selected: " + (selected != null ? selected.userData : "nothing"));
    System.out.println("click on empty map:");
    // Clicks near the top-left corner of the 400 by 300 surface.
    renderer.click(5, 5);
    frames(2);
    // The temporary database is deleted only after the last frames.
    dbFile.delete();
  }
}
