package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.projections.Projection;
import com.renvinor.style.Polygon3DStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.renvinor.utils.PolygonTriangulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple straight-edged 3D polygon geometry object.
 * The object is defined by set of vertices and outer border. The polygon is rendered with Polygon3DStyle.
 * You can optionally set polygon holes.
 */
public class Polygon3D extends VectorElement {
  /**
   * Each wall side is a quad drawn as two triangles, so it has 6 vertices of x, y, z each.
   */
  private static final int VERT_FLOATS_PER_SIDE = 6 * 3;

  private List<MapPos> vertexList;
  private List<List<MapPos>> holePolygonList;
  private float height;

  /**
   * Constructs a new Polygon3D object with the specified parameters.
   * The cutout is defined by the optional inner polygons.
   * The mapPoses list must contain at least three items.
   * @param mapPoses The positions (in base projection) of the vertices of the outer polygon. Cannot be <c>null</c>.
   * @param mapPosesHoles The positions (in base projection) of the vertices of the inner hole polygons. Can be <c>null</c>.
   * @param height The polygon height in base units.
   * @param label The label (title) of the object.
   * @param polygonStyle The style object used for describing the polygon faces. Cannot be <c>null</c>.
   * @param userData The associated user data. Can be <c>null</c>.
   */
  public Polygon3D(List<MapPos> mapPoses, List<List<MapPos>> mapPosesHoles, float height, Label label, Polygon3DStyle polygonStyle, Object userData) {
    this(mapPoses, mapPosesHoles, height, label, new StyleSet<Polygon3DStyle>(polygonStyle), userData);
  }

  /**
   * Constructs a new Polygon3D object with the specified parameters.
   * The cutout is defined by the optional inner polygons.
   * The mapPoses list must contain at least three items.
   * @param mapPoses The positions (in base projection) of the vertices of the outer polygon. Cannot be <c>null</c>.
   * @param mapPosesHoles The positions (in base projection) of the vertices of the inner hole polygons. Can be <c>null</c>.
   * @param height The polygon height in base units.
   * @param label The label (title) of the object.
   * @param styles The style objects used for describing the polygon faces with different zoom levels. Cannot be <c>null</c>.
   * @param userData The associated user data. Can be <c>null</c>.
   */
  public Polygon3D(List<MapPos> mapPoses, List<List<MapPos>> mapPosesHoles, float height, Label label, StyleSet<Polygon3DStyle> styles, Object userData) {
    super(label, styles, userData);
    // Only the constructor enforces three vertices. A null list fails here with a
    // NullPointerException.
    if (mapPoses.size() < 3) {
      throw new RuntimeException("Polygon3D requires at least 3 vertices!");
    }
    // The caller's list is stored as given, not copied, so later edits to it change the polygon
    // without any update notification.
    vertexList = mapPoses;
    holePolygonList = mapPosesHoles;
    this.height = height;
  }

  @Override
  public StyleSet<Polygon3DStyle> getStyleSet() {
    // Unchecked cast that holds as long as styleSet is only ever assigned Polygon3DStyle sets.
    return (StyleSet<Polygon3DStyle>) super.getStyleSet();
  }

  public void setStyle(Polygon3DStyle style) {
    setStyleSet(new StyleSet<Polygon3DStyle>(style));
  }

  public void setStyleSet(StyleSet<Polygon3DStyle> styles) {
    // A style change only re-picks the active style and requests a redraw; geometry changes go
    // through notifyLayerUpdated instead.
    if (!styles.equals(this.styleSet)) {
      this.styleSet = styles;
      refreshRendering();
    }
  }

  /**
   * Returns the vertices of the outer border of the polygon.
   * @return The vertices of the polygon. Cannot be <c>null</c>.
   */
  public List<MapPos> getVertexList() {
    return Collections.unmodifiableList(vertexList);
  }

  /**
   * Sets the vertices of the polygon.
   * @param mapPoses The vertices of the polygon (in the base projection). Cannot be <c>null</c>.
   */
  public void setVertexList(List<MapPos> mapPoses) {
    // Compared with equals: an equal list in a new instance is ignored and the old reference is
    // kept.
    if (! mapPoses.equals(vertexList)) {
      vertexList = mapPoses;
      notifyLayerUpdated();
    }
  }

  /**
   * Returns the vertices of the holes inside the outer border of the polygon.
   * @return The hole polygon vertices.
   */
  public List<List<MapPos>> getHolePolygonList() {
    // Returns null, not an empty list, when the polygon has no holes.
    if (holePolygonList == null) {
      return null;
    }
    List<List<MapPos>> holes = new ArrayList<List<MapPos>>();
    for (List<MapPos> list : holePolygonList) {
      holes.add(Collections.unmodifiableList(list));
    }
    return Collections.unmodifiableList(holes);
  }

  /**
   * Sets the vertices of the holes inside the polygon.
   * @param mapPosesHoles The vertices of the hole polygons (in the base projection).
   */
  public void setHolePolygonList(List<List<MapPos>> mapPosesHoles) {
    // Both null counts as unchanged, and a non-null list is compared with equals. Null replacing
    // an existing list counts as a change.
    boolean same = (mapPosesHoles == holePolygonList);
    if (mapPosesHoles != null) {
      same = (holePolygonList != null && mapPosesHoles.equals(holePolygonList));
    }
    if (!same) {
      holePolygonList = mapPosesHoles;
      notifyLayerUpdated();
    }
  }

  /**
   * Returns the height of the polygon.
   * @return The height of the polygon.
   */
  public float getHeight() {
    return height;
  }

  /**
   * Sets the height of the polygon.
   * @param height The height of polygon in base units.
   */
  public void setHeight(float height) {
    // NaN never equals itself, so setting NaN always notifies.
    if (height != this.height) {
      this.height = height;
      notifyLayerUpdated();
    }
  }

  @Override
  public Polygon3DInternalState getInternalState() {
    return (Polygon3DInternalState) internalState;
  }

  @Override
  public void calculateInternalState() {
    // Needs an attached layer; attachToLayer sets it before calling this.
    Projection proj = layer.getProjection();

    // Calculate average location, use it as offset
    float x = 0, y = 0;
    for (MapPos coord : vertexList)	{
      x += coord.x;
      y += coord.y;
    }
    // The sums are taken in base coordinates and projected only after dividing. Every stored
    // vertex is relative to this offset, so the float arrays hold small values. For (0,0), (4,0),
    // (4,2) the mean is (8/3, 2/3).
    MapPos offset = proj.toInternal(x / vertexList.size(), y / vertexList.size());

    // calculate polygon orientation to normalize vertices to clockwise order.
    double area = 0.0;
    ArrayList<MapPos> coordList = new ArrayList<MapPos>();
    MutableEnvelope envelope = new MutableEnvelope();
    for (int i = 0; i < vertexList.size(); ++i) {
      MapPos vertex = vertexList.get(i);
      MapPos coord = proj.toInternal(vertex.x, vertex.y);
      // Only outer vertices feed the envelope; holes do not widen it.
      envelope.add(coord.x, coord.y);
      coordList.add(coord);
    }
    List<List<MapPos>> holeCoordList = new ArrayList<List<MapPos>>();
    if (holePolygonList != null) {
      for (List<MapPos> holePolygon : holePolygonList) {
        List<MapPos> hole = new ArrayList<MapPos>();
        for (int i = 0; i < holePolygon.size(); ++i) {
          MapPos vertex = holePolygon.get(i);
          hole.add(proj.toInternal(vertex.x, vertex.y));
        }
        holeCoordList.add(hole);
      }
    }

    // Holes go in as internal coordinates; the list is empty when no holes are set.
    ArrayList<MapPos> triangulation = PolygonTriangulation.triangulate(coordList, holeCoordList);
    // Shoelace sum: twice the signed area of the outer ring in internal coordinates. For (0,0),
    // (1,0), (1,1) it is 1, so that ring is counterclockwise and clockwise stays false.
    for (int i = 0; i < vertexList.size(); ++i) {
      MapPos coord0 = coordList.get(i);
      MapPos coord1 = coordList.get((i + 1) % vertexList.size());
      area += coord0.x * coord1.y - coord0.y * coord1.x;
    }

    boolean clockwise = area < 0.0;

    // The roof comes first, with three floats per triangulation point. Then each outer edge gets
    // six points (two triangles) of three floats. Colors hold one float per point. Four outer
    // vertices and six triangulation points give 18 + 72 = 90 floats and 6 + 24 = 30 colors.
    float[] vertices = new float[triangulation.size() * 3 + vertexList.size() * VERT_FLOATS_PER_SIDE];
    float[] colors = new float[triangulation.size() * 1 + vertexList.size() * 6 * 1];
    MapPos lightDir = Const.LIGHT_DIR; // in this application, light direction is used to fake gradient of vertical faces of the polygon
    MapPos prevCoord = null;
    MapPos initialCoord = null;
    // The loop runs one extra time and reuses the first vertex so the last wall closes the ring;
    // wall i-1 joins vertex i-1 to vertex i.
    for (int i = 0; i <= vertexList.size(); i++) {
      MapPos coord;
      if (i < vertexList.size()) {
        MapPos vertex = vertexList.get(i);
        coord = proj.toInternal(vertex.x, vertex.y);
        if (initialCoord == null) {
          initialCoord = coord;
        }
      }
      else {
        coord = initialCoord;
      }
      if (prevCoord != null) {
        // build polygon side
        int vertexIndex = triangulation.size() * 3 + (i - 1) * VERT_FLOATS_PER_SIDE;
        // Swapping the endpoints by orientation gives every wall the same winding, whatever order
        // the vertices were listed in.
        MapPos coord0 = clockwise ? prevCoord : coord;
        MapPos coord1 = clockwise ? coord : prevCoord;
        // The triangles are (coord0 top, coord1 bottom, coord0 bottom) and (coord1 top, coord1
        // bottom, coord0 top); the slots are filled out of index order.
        vertices[vertexIndex + 0] = (float) (coord0.x - offset.x);
        vertices[vertexIndex + 1] = (float) (coord0.y - offset.y);
        // Top is (1 - offset.z) * height and bottom is (0 - offset.z) * height, so each wall spans
        // exactly height in z.
        vertices[vertexIndex + 2] = (float) (1.0 - offset.z) * height;
        vertices[vertexIndex + 6] = (float) (coord0.x - offset.x);
        vertices[vertexIndex + 7] = (float) (coord0.y - offset.y);
        vertices[vertexIndex + 8] = (float) (0.0 - offset.z) * height;
        vertices[vertexIndex + 3] = (float) (coord1.x - offset.x);
        vertices[vertexIndex + 4] = (float) (coord1.y - offset.y);
        vertices[vertexIndex + 5] = (float) (0.0 - offset.z) * height;
        vertices[vertexIndex + 9] = (float) (coord1.x - offset.x);
        vertices[vertexIndex + 10] = (float) (coord1.y - offset.y);
        vertices[vertexIndex + 11] = (float) (1.0 - offset.z) * height;
        vertices[vertexIndex + 15] = (float) (coord0.x - offset.x);
        vertices[vertexIndex + 16] = (float) (coord0.y - offset.y);
        vertices[vertexIndex + 17] = (float) (1.0 - offset.z) * height;
        vertices[vertexIndex + 12] = (float) (coord1.x - offset.x);
        vertices[vertexIndex + 13] = (float) (coord1.y - offset.y);
        vertices[vertexIndex + 14] = (float) (0.0 - offset.z) * height;

        float dx = (float) (coord1.x - coord0.x);
        float dy = (float) (coord1.y - coord0.y);
        // Two equal consecutive vertices make dn zero, and the division then yields a NaN
        // direction and brightness for that wall.
        float dn = (float) Math.sqrt(dx * dx + dy * dy);
        dx /= dn;
        dy /= dn;
        // With d the dot product of the light direction and the edge normal (dy, -dx), brightness
        // is 0.55 * (1 - d) / 2 + 0.45. So d = 1 gives 0.45 and d = -1 gives 1.0.
        float brightness = 0.55f * ((float) -(lightDir.x * dy + lightDir.y * -dx - 1.0) / 2.0f) + Const.AMBIENT_FACTOR;

        int colorIndex = triangulation.size() * 1 + (i - 1) * 6 * 1;
        colors[colorIndex + 0] = brightness;
        colors[colorIndex + 1] = brightness;
        colors[colorIndex + 2] = brightness;
        colors[colorIndex + 3] = brightness;
        colors[colorIndex + 4] = brightness;
        colors[colorIndex + 5] = brightness;
      }
      prevCoord = coord;
    }

    // The roof uses the same mapping as the walls, with lightDir.z in place of d.
    float brightness = (float) -(lightDir.z - 1.0) / 2.0f * 0.55f + Const.AMBIENT_FACTOR;
    for (int i = 0; i < triangulation.size(); i++) {
      int vertexIndex = i * 3;
      vertices[vertexIndex + 0] = (float) (triangulation.get(i).x - offset.x);
      vertices[vertexIndex + 1] = (float) (triangulation.get(i).y - offset.y);
      vertices[vertexIndex + 2] = (float) (1.0 - offset.z) * height;

      colors[i] = brightness;
    }

    // The offset serves both as the origin the vertex arrays are relative to and as the label
    // position.
    setInternalState(new Polygon3DInternalState(offset, offset, vertices, colors, new Envelope(envelope)));
  }

  @Override
  public MapPos calculateInternalClickPos(MapPos clickPos) {
    Polygon3DInternalState internalState = getInternalState();
    // A click resolves to the polygon's origin, not the clicked point, and to null before the
    // state is computed.
    return internalState != null ? internalState.originMapPos : null;
  }

  public static class Polygon3DInternalState extends VectorElement.InternalState {
    public final MapPos originMapPos;
    public final MapPos labelMapPos;
    public final float[] vertices;
    public final float[] colors;

    Polygon3DInternalState(MapPos originMapPos, MapPos labelMapPos, float[] verts, float[] colors, Envelope envelope) {
      super(envelope);
      this.originMapPos = originMapPos;
      this.labelMapPos = labelMapPos;
      this.vertices = verts;
      this.colors = colors;
    }
  }
}
