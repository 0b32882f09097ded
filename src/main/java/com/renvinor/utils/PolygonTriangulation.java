/*
 * Turns a map outer ring and optional hole rings into poly2tri polygons, runs poly2tri's Delaunay
 * triangulation on them, and flattens the resulting triangles back into a single list of map
 * positions.
 */
package com.renvinor.utils;

import com.renvinor.components.MapPos;

import java.util.ArrayList;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * Triangulates polygons with holes (poly2tri).
 */
public class PolygonTriangulation {

  /**
   * Returns the triangles of the outer ring less the holes, three positions a triangle.
   */
  public static ArrayList<MapPos> triangulate(List<MapPos> outer, List<List<MapPos>> holes) {
    Polygon polygon = new Polygon(toPoints(outer));
    // A null holes list means no holes, and each hole ring becomes its own polygon added before
    // triangulation runs.
    if (holes != null) {
      for (List<MapPos> hole : holes) {
        polygon.addHole(new Polygon(toPoints(hole)));
      }
    }
    Poly2Tri.triangulate(polygon);
    ArrayList<MapPos> result = new ArrayList<MapPos>();
    for (DelaunayTriangle triangle : polygon.getTriangles()) {
      // Each triangle adds its three points in turn, so the result holds three times as many
      // positions as triangles.
      for (TriangulationPoint point : triangle.points) {
        result.add(new MapPos(point.getX(), point.getY()));
      }
    }
    return result;
  }

  private static List<PolygonPoint> toPoints(List<MapPos> ring) {
    List<PolygonPoint> points = new ArrayList<PolygonPoint>(ring.size());
    for (MapPos pos : ring) {
      points.add(new PolygonPoint(pos.x, pos.y));
    }
    return points;
  }
}
