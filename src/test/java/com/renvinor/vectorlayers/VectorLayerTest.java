/*
 * Checks, under Robolectric, that vector layers compute each element's internal state in internal
 * coordinates when it is added and recompute it when the element changes. It also checks that a
 * visibility pass keeps only elements inside the view and gives each one the style chosen for the
 * zoom, and that invalid geometry, or adding one element to a second layer, throws. Positions go
 * through an EPSG4326 projection, so degrees are scaled by K. The visible helper runs a pass and
 * waits on the layer's task pool before reading the result.
 */
package com.renvinor.vectorlayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Geometry;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.Polygon3D;
import com.renvinor.geometry.Text;
import com.renvinor.projections.EPSG4326;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.Polygon3DStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.Const;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VectorLayerTest {
  /**
   * Factor from degrees to internal units; every expected position below is a degree value times
   * K.
   */
  private static final float K = Const.LAT_LON_TO_INTERNAL;
  private final Projection projection = new EPSG4326();

  /**
   * Pairs a flat list of x, y numbers into MapPos points, so ring(0, 0, 1, 0) gives (0, 0) and (1,
   * 0); an odd trailing number is dropped by the integer division.
   */
  private static List<MapPos> ring(double... xy) {
    MapPos[] result = new MapPos[xy.length / 2];
    for (int i = 0; i < result.length; i++) {
      result[i] = new MapPos(xy[2 * i], xy[2 * i + 1]);
    }
    return Arrays.asList(result);
  }

  /**
   * Sums the unsigned areas of triangles stored as 9 floats each (three x, y, z vertices) between
   * from and to, using only x and y, so a triangulation can be checked without knowing its vertex
   * order.
   */
  private static float area(float[] v, int from, int to) {
    float sum = 0;
    for (int i = from; i < to; i += 9) {
      sum += Math.abs((v[i + 3] - v[i]) * (v[i + 7] - v[i + 1]) - (v[i + 6] - v[i]) * (v[i + 4] - v[i + 1])) / 2;
    }
    return sum;
  }

  /**
   * Starts a visibility pass, then waits up to five seconds for an empty task submitted after it;
   * the test relies on that task finishing only after the work queued before it, so the list read
   * afterwards is the updated one.
   */
  private static <T extends com.renvinor.geometry.VectorElement> List<T> visible(VectorLayer<T> layer, Envelope view, int zoom) throws Exception {
    layer.calculateVisibleElements(view, zoom);
    layer.getComponents().vectorTaskPool.submit(new Runnable() { public void run() { } }).get(5, TimeUnit.SECONDS);
    return layer.getVisibleElements();
  }

  @Test
  public void addingElementsComputesTheirInternalState() {
    GeometryLayer geometryLayer = new GeometryLayer(projection);
    Point point = new Point(new MapPos(10, 20), null, PointStyle.builder().build(), null);
    Line line = new Line(ring(0, 0, 1, 0, 1, 1), null, LineStyle.builder().build(), null);
    Polygon polygon = new Polygon(ring(0, 0, 4, 0, 4, 4, 0, 4), Arrays.asList(ring(1, 1, 3, 1, 3, 3, 1, 3)), null,
        PolygonStyle.builder().build(), null);
    geometryLayer.add(point);
    geometryLayer.add(line);
    geometryLayer.add(polygon);

    assertEquals(10 * K, point.getInternalState().mapPosX, 0.05);
    assertEquals(20 * K, point.getInternalState().envelope.getMinY(), 0.05);

    List<Line.EdgeInfo> edges = line.getInternalState().edges;
    assertEquals(2, edges.size());
    // The first edge runs from (0, 0) to (1, 0) and the second from (1, 0) to (1, 1); these
    // rotations are the values the layer gives those two directions.
    assertEquals(-90, edges.get(0).rotationDeg, 0.05);
    assertEquals(0, edges.get(1).rotationDeg, 0.05);
    // The corner (1, 0) lies halfway along the two unit edges, so the label's x is 1 degree, that
    // is K.
    assertEquals(K, line.getInternalState().labelMapPos.x, 0.05);
    assertEquals(new Envelope(0, K, 0, K), line.getInternalState().envelope);

    Polygon.PolygonInternalState ps = polygon.getInternalState();
    assertEquals(4, ps.edges.size());
    // The fourth edge is the closing one, from (0, 4) back to (0, 0), so it ends at x 0.
    assertEquals(0, ps.edges.get(3).mapPosX2, 0.05);
    // The origin is the centre of the 0..4 square: 2 degrees, that is 2K.
    assertEquals(2 * K, ps.originPosX, 0.05);
    // 16 - 4 square degrees, the hole left out, relative to the origin
    assertEquals(12 * K * K, area(ps.vertices, 0, ps.vertices.length), 100);
    // Vertices are stored relative to that origin, so none lies farther than half the square (2K)
    // from it.
    for (float coord : ps.vertices) {
      assertTrue(Math.abs(coord) <= 2 * K + 0.05);
    }

    MarkerLayer markerLayer = new MarkerLayer(projection);
    DynamicMarker marker = new DynamicMarker(new MapPos(1, 2, 3), null, MarkerStyle.builder().build(), null);
    markerLayer.add(marker);
    // Only x and y are scaled by K; the third coordinate, 3, comes through unchanged.
    assertEquals(new MapPos(K, 2 * K, 3), marker.getInternalState().mapPos);
    marker.setMapPos(new MapPos(5, 6));
    assertEquals(5 * K, marker.getInternalState().mapPos.x, 0.05);
    // Moving the marker must also move it in the layer's quadtree, or this query at its new
    // position would miss it.
    assertSame(marker, markerLayer.quadtree.query(new Envelope(5 * K, 5 * K, 6 * K, 6 * K)).get(0));

    TextLayer textLayer = new TextLayer(projection);
    Text text = new Text(new MapPos(1, 1), "Hello", TextStyle.builder().build(), null);
    textLayer.add(text);
    // The text texture is asserted only after a style is made active for zoom 5.
    text.setActiveStyle(5);
    assertNotNull(text.getInternalState().textureInfo);
    float width = text.getInternalState().textureInfo.width;
    text.setText("Hello, world");
    assertTrue(text.getInternalState().textureInfo.width > width);

    Polygon3DLayer polygon3DLayer = new Polygon3DLayer(projection);
    Polygon3D building = new Polygon3D(ring(0, 0, 1, 0, 1, 1, 0, 1), null, 10, null, Polygon3DStyle.builder().build(), null);
    polygon3DLayer.add(building);
    Polygon3D.Polygon3DInternalState bs = building.getInternalState();
    // roof (2 triangles) then 4 walls of 6 vertices
    assertEquals(6 * 3 + 4 * 18, bs.vertices.length);
    // Index 2 is the z of the first roof vertex, which equals the building height.
    assertEquals(10, bs.vertices[2], 1e-4);
    assertNotEquals(bs.colors[6], bs.colors[12], 1e-3f);
    building.setHeight(20);
    assertEquals(20, building.getInternalState().vertices[2], 1e-4);
    building.setVertexList(ring(0, 0, 2, 0, 2, 2));
    // A triangle ring gives one roof triangle and three walls: 3 * 3 + 3 * 18 = 63 floats.
    assertEquals(3 * 3 + 3 * 18, building.getInternalState().vertices.length);
    assertEquals(2 * K, building.getInternalState().envelope.getMaxX(), 0.05);
    Polygon3DStyle red = Polygon3DStyle.builder().setColor(0xFFFF0000).build();
    building.setActiveStyle(5);
    building.setStyle(red);
    // setStyle after setActiveStyle must replace the active style at once.
    assertSame(red, building.getInternalState().activeStyle);
    building.setVisible(false);
    // A hidden element keeps no active style.
    assertNull(building.getInternalState().activeStyle);

    markerLayer.remove(marker);
    assertTrue(markerLayer.quadtree.query(new Envelope(5 * K, 5 * K, 6 * K, 6 * K)).isEmpty());
    assertNull(marker.getLayer());
  }

  @Test
  public void visibleElementsAreThoseInsideTheViewStyledForTheZoom() throws Exception {
    MarkerStyle near = MarkerStyle.builder().build();
    MarkerStyle far = MarkerStyle.builder().setSize(1).build();
    StyleSet<MarkerStyle> styles = new StyleSet<MarkerStyle>();
    // Zoom 5 and above uses far until zoom 10, where near takes over.
    styles.setZoomStyle(5, far);
    styles.setZoomStyle(10, near);
    MarkerLayer layer = new MarkerLayer(projection);
    Marker inside = new Marker(new MapPos(1, 1), null, styles, null);
    Marker outside = new Marker(new MapPos(50, 50), null, styles, null);
    layer.add(inside);
    layer.add(outside);
    layer.setComponents(new Components());
    Envelope view = new Envelope(0, 10 * K, 0, 10 * K);

    // The marker at 50 degrees lies outside the 0..10 degree view, so only inside is returned;
    // zoom 12 picks near.
    assertEquals(Arrays.asList(inside), visible(layer, view, 12));
    assertSame(near, inside.getInternalState().activeStyle);
    visible(layer, view, 7);
    assertSame(far, inside.getInternalState().activeStyle);
    // Zoom 3 is below every style threshold, so the element gets no style.
    visible(layer, view, 3);
    assertNull(inside.getInternalState().activeStyle);

    // A text hidden and shown again is styled for the zoom of the last pass.
    TextLayer texts = new TextLayer(projection);
    StyleSet<TextStyle> textStyles = new StyleSet<TextStyle>();
    textStyles.setZoomStyle(5, TextStyle.builder().build());
    Text text = new Text(new MapPos(1, 1), "Hi", textStyles, null);
    texts.add(text);
    texts.setComponents(new Components());
    visible(texts, view, 10);
    text.setVisible(false);
    text.setVisible(true);
    assertNotNull(text.getInternalState().activeStyle);
    assertNotNull(text.getInternalState().textureInfo);
  }

  @Test
  public void errorsTheElementsCheck() {
    try {
      // A line of one point is rejected.
      new Line(ring(0, 0), null, LineStyle.builder().build(), null);
      fail();
    } catch (RuntimeException expected) {
    }
    try {
      // A polygon needs more than two points.
      new Polygon(ring(0, 0, 1, 1), null, PolygonStyle.builder().build(), null);
      fail();
    } catch (RuntimeException expected) {
    }
    try {
      new Polygon3D(ring(0, 0, 1, 1), null, 1, null, Polygon3DStyle.builder().build(), null);
      fail();
    } catch (RuntimeException expected) {
    }
    Geometry point = new Point(new MapPos(0, 0), null, PointStyle.builder().build(), null);
    GeometryLayer first = new GeometryLayer(projection);
    first.add(point);
    // Adding an element again to the layer it is already in is accepted.
    first.add(point);
    try {
      // Adding it to a different layer is refused.
      new GeometryLayer(projection).add(point);
      fail();
    } catch (UnsupportedOperationException expected) {
    }
  }
}
