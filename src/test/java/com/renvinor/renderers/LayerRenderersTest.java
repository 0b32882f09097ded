package com.renvinor.renderers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.renvinor.cache.TextureInfoCache;
import com.renvinor.components.MapPos;
import com.renvinor.components.Vector;
import com.renvinor.geometry.Geometry;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.Polygon3D;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG4326;
import com.renvinor.stubs.RecordingGL;
import com.renvinor.stubs.RecordingGL.DrawCall;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.Polygon3DStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.Const;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.MarkerLayer;
import com.renvinor.vectorlayers.Polygon3DLayer;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The vector layer renderers drawn through the GL stand-in. The camera looks at the internal
 * point (1000, 2000) from 100 units away; at zoom 14 a 100 px viewport shows 100 units, so a
 * unit is about a pixel and billboards of 0.1 to 0.5 style units are a few pixels to 15 wide.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerRenderersTest {
  private static final double FX = 1000, FY = 2000;
  private static final float ZOOM = 14;
  private final RecordingGL gl = new RecordingGL();

  /** Internal position (FX + dx, FY + dy) as the longitude and latitude EPSG4326 takes. */
  private static MapPos pos(double dx, double dy) {
    return new MapPos((FX + dx) / Const.LAT_LON_TO_INTERNAL, (FY + dy) / Const.LAT_LON_TO_INTERNAL);
  }

  private static List<MapPos> ring(double... dxdy) {
    List<MapPos> list = new ArrayList<MapPos>();
    for (int i = 0; i < dxdy.length; i += 2) {
      list.add(pos(dxdy[i], dxdy[i + 1]));
    }
    return list;
  }

  /**
   * A camera looking north at the focus, tilted tiltDeg from straight down, as the map renderer
   * sets it up: the state carries the world modelview, while GL gets the modelview for vertices
   * taken relative to cameraPos, which is what the renderers draw.
   */
  private CameraState camera(float tiltDeg) {
    double t = Math.toRadians(tiltDeg);
    MapPos eye = new MapPos(FX, FY - 100 * Math.sin(t), 100 * Math.cos(t));
    float ux = 0, uy = (float) Math.cos(t), uz = (float) Math.sin(t);
    float[] world = new float[16], relative = new float[16], projection = new float[16];
    Matrix.setLookAtM(world, 0, (float) eye.x, (float) eye.y, (float) eye.z, (float) FX, (float) FY, 0, ux, uy, uz);
    Matrix.setLookAtM(relative, 0, 0, 0, 0, (float) (FX - eye.x), (float) (FY - eye.y), (float) -eye.z, ux, uy, uz);
    Matrix.frustumM(projection, 0, -0.5f, 0.5f, -0.5f, 0.5f, 1, 1000);
    double[] worldDbl = new double[16];
    for (int i = 0; i < 16; i++) {
      worldDbl[i] = world[i];
    }
    gl.glViewport(0, 0, 100, 100);
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadMatrixf(projection, 0);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadMatrixf(relative, 0);
    return new CameraState(eye, new MapPos(FX, FY), new Vector(0, 1, 0), ZOOM, 0, tiltDeg, world, projection,
        new Frustum(projection, worldDbl));
  }

  /** Window pixel of an internal position, through the state's world modelview-projection. */
  private static int[] pixel(CameraState camera, double x, double y, double z) {
    float[] clip = new float[4];
    Matrix.multiplyMV(clip, 0, camera.modelviewProjectionMatrix, 0, new float[] { (float) x, (float) y, (float) z, 1 }, 0);
    return new int[] { (int) ((clip[0] / clip[3] + 1) * 50), (int) ((clip[1] / clip[3] + 1) * 50) };
  }

  private int[] read(int[] px) {
    ByteBuffer b = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
    gl.glReadPixels(px[0], px[1], 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, b);
    return new int[] { b.get(0) & 0xff, b.get(1) & 0xff, b.get(2) & 0xff, b.get(3) & 0xff };
  }

  private VectorElement pick(VectorLayerRenderer renderer, CameraState camera, int[] px) {
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    PickingState picking = new PickingState();
    renderer.drawPicking(gl, camera, picking);
    return picking.resolve(gl, px[0], px[1]);
  }

  /** Makes the elements visible as the visible-elements task does. */
  @SafeVarargs
  private static <T extends VectorElement> void show(VectorLayer<T> layer, T... elements) {
    for (T element : elements) {
      element.setActiveStyle((int) ZOOM);
    }
    layer.setVisibleElementsList(new ArrayList<T>(Arrays.asList(elements)));
  }

  private List<DrawCall> drawsIn(float r, float g, float b) {
    List<DrawCall> found = new ArrayList<DrawCall>();
    for (DrawCall draw : gl.draws) {
      if (draw.colors == null && Arrays.equals(new float[] { r, g, b, 1 }, draw.color)) {
        found.add(draw);
      }
    }
    return found;
  }

  @Test
  public void geometryLayerDrawsPointsLinesAndPolygonsByStyleAndPicksEachGeometry() {
    PointStyle red = PointStyle.builder().setColor(0xFFFF0000).build();
    LineStyle bevel = LineStyle.builder().setColor(0xFF00FF00).build();
    LineStyle round = LineStyle.builder().setColor(0xFF0000FF).setWidth(1).setPickingWidth(0.1f)
        .setLineJoinMode(LineStyle.ROUND_LINEJOIN).build();
    LineStyle outline = LineStyle.builder().setColor(0xFFFFFF00).setLineJoinMode(LineStyle.NO_LINEJOIN)
        .setPointStyle(PointStyle.builder().setColor(0xFF00FFFF).build()).build();
    PolygonStyle fill = PolygonStyle.builder().setColor(0xFFFF00FF).setLineStyle(outline).build();
    GeometryLayer layer = new GeometryLayer(new EPSG4326());
    Point p1 = new Point(pos(-30, 30), null, red, null);
    Point p2 = new Point(pos(-10, 30), null, red, null);
    Line l1 = new Line(ring(-40, -10, -30, -10, -30, 0), null, bevel, null);
    Line l2 = new Line(ring(-40, -40, -30, -40, -30, -30), null, round, null);
    Polygon square = new Polygon(ring(10, 10, 30, 10, 30, 30, 10, 30), null, fill, null);
    for (Geometry g : new Geometry[] { p1, p2, l1, l2, square }) {
      layer.add(g);
    }
    show(layer, p1, p2, l1, l2, square);
    GeometryLayerRenderer renderer = new GeometryLayerRenderer(layer, new TextureInfoCache());
    renderer.synchronize(gl);
    CameraState camera = camera(0);
    renderer.draw(gl, camera);

    // Both points in one draw, as two quads of the point texture.
    DrawCall points = drawsIn(1, 0, 0).get(0);
    assertEquals(12, points.count);
    assertEquals(16, gl.textures.get(points.texture).width);
    // Two edges each, a bevel: one join triangle; a round join at width 1: 90 * 500000 * 1e-7 = 5 segments.
    assertEquals(2 * 6 + 3, drawsIn(0, 1, 0).get(0).count);
    assertEquals(2 * 6 + 5 * 3, drawsIn(0, 0, 1).get(0).count);
    // The polygon group: fill (two triangles), outline (four edges, no joins), then a point at each joint.
    int fillAt = gl.draws.indexOf(drawsIn(1, 0, 1).get(0));
    assertEquals(6, gl.draws.get(fillAt).count);
    assertEquals(0, gl.draws.get(fillAt).texture);
    assertSame(drawsIn(1, 1, 0).get(0), gl.draws.get(fillAt + 1));
    assertEquals(4 * 6, gl.draws.get(fillAt + 1).count);
    assertSame(drawsIn(0, 1, 1).get(0), gl.draws.get(fillAt + 2));
    assertEquals(4 * 6, gl.draws.get(fillAt + 2).count);
    assertEquals(6, gl.draws.size());
    assertArrayEquals(new int[] { 255, 0, 255, 255 }, read(pixel(camera, FX + 20, FY + 20, 0)));

    // Picking: one id colour per geometry, read back under each.
    assertSame(p1, pick(renderer, camera, pixel(camera, FX - 30, FY + 30, 0)));
    assertSame(p2, pick(renderer, camera, pixel(camera, FX - 10, FY + 30, 0)));
    assertSame(l1, pick(renderer, camera, pixel(camera, FX - 35, FY - 10, 0)));
    assertSame(l2, pick(renderer, camera, pixel(camera, FX - 30, FY - 35, 0)));
    assertSame(square, pick(renderer, camera, pixel(camera, FX + 20, FY + 20, 0)));
    assertNull(pick(renderer, camera, pixel(camera, FX + 40, FY - 40, 0)));

    // Nothing visible drops every group.
    layer.setVisibleElementsList(new ArrayList<Geometry>());
    renderer.synchronize(gl);
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    renderer.draw(gl, camera);
    assertTrue(gl.draws.isEmpty());
  }

  @Test
  public void repeatingLineTextureIsClippedToTheView() {
    Bitmap dashes = Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888);
    LineStyle style = LineStyle.builder().setBitmap(dashes).setLineJoinMode(LineStyle.NO_LINEJOIN).build();
    GeometryLayer layer = new GeometryLayer(new EPSG4326());
    // Edges of 1010, 30 and 990 units, the view is about 100 wide; the last edge lies wholly outside it.
    Line line = new Line(ring(-1000, 0, 10, 0, 10, 30, 1000, 30, 1000, 500), null, style, null);
    layer.add(line);
    show(layer, line);
    GeometryLayerRenderer renderer = new GeometryLayerRenderer(layer, new TextureInfoCache());
    renderer.synchronize(gl);
    CameraState camera = camera(0);
    renderer.draw(gl, camera);

    DrawCall draw = gl.draws.get(0);
    assertEquals(3 * 6, draw.count);
    float lw = 0.5f * style.textureInfo.width / camera.zoomPow2;
    // Vertex 0 is an edge's start, vertex 2 its end; each edge has 6 vertices.
    float x0 = draw.vertices[0], x1 = draw.vertices[6], x5 = draw.vertices[2 * 18 + 6];
    assertTrue(x0 > -50 - 2 * lw && x0 < -50);
    assertEquals(10, x1, 1e-3);
    assertTrue(x5 < 50 + 2 * lw && x5 > 50);
    // v wraps into [0, 1) at an edge's start and then follows the distance along the line: one
    // repeat of the texture's v range (tFac) per line width, continuing across the joints.
    float tFac = style.textureInfo.texCoords[7] - style.textureInfo.texCoords[1];
    float[] v = draw.texCoords;
    assertTrue(v[1] >= 0 && v[1] < 1);
    assertEquals((x1 - x0) * tFac / lw / 2, v[5] - v[1], 1e-3);
    for (int edge = 0; edge < 2; edge++) {
      float step = v[edge * 12 + 5] - v[(edge + 1) * 12 + 1];
      assertEquals(0, step - Math.round(step), 1e-3);
    }
  }

  @Test
  public void markersDrawSortedByDisplayOrderThenDepthFlushingPerStyleAndArePicked() {
    MarkerStyle a = MarkerStyle.builder().setColor(0xFFFF0000).build();
    MarkerStyle b = MarkerStyle.builder().setColor(0xFF0000FF).build();
    MarkerLayer layer = new MarkerLayer(new EPSG4326());
    Marker near = new Marker(new MapPos(pos(-20, 0).x, pos(-20, 0).y, 50), null, a, null);
    Marker far = new Marker(pos(-40, 0), null, a, null);
    Marker farB = new Marker(pos(0, 0), null, b, null);
    Marker top = new Marker(pos(20, -30), null, a, null);
    top.setDisplayOrder(1);
    for (Marker m : new Marker[] { top, near, far, farB }) {
      layer.add(m);
    }
    show(layer, top, near, far, farB);
    MarkerLayerRenderer renderer = new MarkerLayerRenderer(layer, new TextureInfoCache());
    CameraState camera = camera(0);
    renderer.draw(gl, camera);

    // Order 0 back to front (far, farB, near), then order 1 (top); a style change flushes.
    assertEquals(3, gl.draws.size());
    float[][] expected = { { -40 }, { 0 }, { -20, 20 } };
    float[][] colors = { { 1, 0, 0, 1 }, { 0, 0, 1, 1 }, { 1, 0, 0, 1 } };
    for (int i = 0; i < 3; i++) {
      DrawCall draw = gl.draws.get(i);
      assertArrayEquals(colors[i], draw.color, 0);
      assertEquals(6 * expected[i].length, draw.count);
      for (int m = 0; m < expected[i].length; m++) {
        // Anchor (0, 1): the quad is centred on the marker across, from it upwards.
        assertEquals(expected[i][m], (draw.vertices[m * 18] + draw.vertices[m * 18 + 3]) / 2, 1e-3);
      }
    }

    float h = a.pickingTextureInfo.height / camera.zoomPow2;
    assertSame(farB, pick(renderer, camera, pixel(camera, FX, FY + h / 2, 0)));
    assertSame(top, pick(renderer, camera, pixel(camera, FX + 20, FY - 30 + h / 2, 0)));
    assertNull(pick(renderer, camera, pixel(camera, FX, FY - h / 2, 0)));
  }

  @Test
  public void markerLabelIsLiftedAboveTheMarker() {
    MarkerStyle style = MarkerStyle.builder().setOffset3DZ(3).build();
    MarkerLayer layer = new MarkerLayer(new EPSG4326());
    Marker marker = new Marker(pos(0, 0), null, style, null);
    layer.add(marker);
    marker.setActiveStyle((int) ZOOM);
    MarkerLayerRenderer renderer = new MarkerLayerRenderer(layer, new TextureInfoCache());
    float h = style.textureInfo.height / (float) Math.pow(2, ZOOM);

    // Looking down the label moves up the map; seen from the side it rises.
    MapPos down = renderer.calculateElementLabelPos(marker, camera(0), null);
    assertEquals(FX, down.x, 1e-3);
    assertEquals(FY + h, down.y, 1e-3);
    assertEquals(3, down.z, 1e-3);
    MapPos side = renderer.calculateElementLabelPos(marker, camera(90), null);
    assertEquals(FY, side.y, 1e-3);
    assertEquals(3 + h, side.z, 1e-3);
    MapPos click = new MapPos(1, 2);
    assertSame(click, renderer.calculateElementLabelPos(new Point(pos(0, 0), null, PointStyle.builder().build(), null),
        camera(0), click));
  }

  @Test
  public void textLayerKeepsOneTexturePerVisibleTextAndDrawsTheirQuads() {
    TextLayer layer = new TextLayer(new EPSG4326());
    TextStyle style = TextStyle.builder().build();
    Text t1 = new Text(pos(-30, 0), "One", style, null);
    Text t2 = new Text(pos(0, 0), "Two", style, null);
    Text t3 = new Text(pos(30, 0), "Three", style, null);
    for (Text t : new Text[] { t1, t2, t3 }) {
      layer.add(t);
    }
    TextLayerRenderer renderer = new TextLayerRenderer(layer);
    CameraState camera = camera(0);
    show(layer, t1, t2);
    renderer.synchronize(gl);
    assertEquals(2, gl.textures.size());
    renderer.draw(gl, camera);
    assertEquals(2, gl.draws.size());
    int texture1 = gl.draws.get(0).texture, texture2 = gl.draws.get(1).texture;
    assertNotEquals(texture1, texture2);
    Bitmap bitmap = t1.getInternalState().textureInfo.bitmap;
    assertEquals(bitmap.getWidth(), gl.textures.get(texture1).width);
    assertEquals(bitmap.getHeight(), gl.textures.get(texture1).height);
    // The quad stands on the text's position (anchor y 1), drawn in the current white.
    float h = t2.getInternalState().textureInfo.height / camera.zoomPow2;
    assertArrayEquals(new int[] { 255, 255, 255, 255 }, read(pixel(camera, FX, FY + h / 2, 0)));
    assertArrayEquals(new int[] { 0, 0, 0, 0 }, read(pixel(camera, FX, FY - h / 2, 0)));

    // t1 leaves the view: its texture is freed, t2's is kept, t3 gets a new one.
    show(layer, t2, t3);
    renderer.synchronize(gl);
    assertEquals(Arrays.asList(texture1), gl.deletedTextures);
    assertEquals(2, gl.textures.size());
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    renderer.draw(gl, camera);
    assertEquals(2, gl.draws.size());
    assertEquals(texture2, gl.draws.get(0).texture);
    assertFalse(gl.draws.get(1).texture == texture1 || gl.draws.get(1).texture == texture2);

    // Two texts sharing a new TextureInfo share one texture.
    t3.getInternalState().textureInfo = t1.getInternalState().textureInfo;
    show(layer, t1, t3);
    renderer.synchronize(gl);
    assertEquals(1, gl.textures.size());
  }

  @Test
  public void polygon3DLayerDrawsShadedRoofAndWallsAndPicksEachPolygon() {
    Polygon3DLayer layer = new Polygon3DLayer(new EPSG4326());
    Polygon3DStyle style = Polygon3DStyle.builder().setColor(0xFFFF0000).build();
    Polygon3D west = new Polygon3D(ring(-30, -10, -10, -10, -10, 10, -30, 10), null, 20, null, style, null);
    Polygon3D east = new Polygon3D(ring(10, -10, 30, -10, 30, 10, 10, 10), null, 20, null, style, null);
    layer.add(west);
    layer.add(east);
    show(layer, west, east);
    Polygon3DLayerRenderer renderer = new Polygon3DLayerRenderer(layer);
    CameraState camera = camera(45);
    gl.glEnable(GL10.GL_DEPTH_TEST);
    renderer.draw(gl, camera);

    // Roof (two triangles) and four walls each, every vertex in the style colour times its shade.
    DrawCall draw = gl.draws.get(0);
    assertEquals(2 * (6 + 4 * 6), draw.count);
    float[] shades = west.getInternalState().colors;
    for (int i = 0; i < 30; i++) {
      assertEquals((int) (shades[i] * 255) / 255f, draw.colors[i * 4], 1e-6);
      assertEquals(0, draw.colors[i * 4 + 1], 0);
    }
    // The roof, and the south wall (the first edge) facing the camera, in their own shades.
    float roof = shades[0], southWall = shades[6];
    assertNotEquals(roof, southWall, 0.01);
    assertEquals(Math.round(roof * 255), read(pixel(camera, FX - 20, FY, 20))[0], 1);
    assertEquals(Math.round(southWall * 255), read(pixel(camera, FX - 20, FY - 10, 10))[0], 1);

    assertSame(west, pick(renderer, camera, pixel(camera, FX - 20, FY, 20)));
    assertSame(west, pick(renderer, camera, pixel(camera, FX - 20, FY - 10, 10)));
    assertSame(east, pick(renderer, camera, pixel(camera, FX + 20, FY, 20)));
    assertNull(pick(renderer, camera, pixel(camera, FX, FY, 0)));
  }
}
