/*
 * Stores a polygon's outer ring, its optional holes and a label position that is the plain average
 * of the outer vertices. When a layer calls calculateInternalState, each outer and hole vertex is
 * projected and the envelope is grown over all of them. The outer ring also becomes closed outline
 * edges, and poly2tri triangulates the ring together with its holes. The triangles are kept as
 * floats relative to the projected label position, which is also what a click resolves to. Hole
 * vertices shape the triangles and the envelope but add no outline edges.
 */
package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * Keeps unprojected outer ring and holes; outline edges, triangles, envelope and internal
 * label position are built in calculateInternalState.
 */
public class Polygon extends Geometry {
	   
    private final List<MapPos> mapPosesOrig;
    private final List<List<MapPos>> mapPosesHolesOrig;
    private MapPos labelMapPosOrig;

	public Polygon(final List<MapPos> mapPoses, Label label, final PolygonStyle polygonStyle, final Object userData) {
		this(mapPoses, null, label, new StyleSet<PolygonStyle>(polygonStyle), userData);
	}
	
    public Polygon(final List<MapPos> mapPoses, Label label, final StyleSet<PolygonStyle> styles, final Object userData) {
    	this(mapPoses, null, label, styles, userData);
	}

    public Polygon(final List<MapPos> mapPoses, final List<List<MapPos>> mapPosesHoles, Label label, final PolygonStyle polygonStyle, final Object userData) {
		this(mapPoses, mapPosesHoles, label, new StyleSet<PolygonStyle>(polygonStyle), userData);
	}

	public Polygon(final List<MapPos> mapPoses, final List<List<MapPos>> mapPosesHoles, Label label, final StyleSet<PolygonStyle> styles, final Object userData) {
		super(label, styles, userData);

		// Fewer than three outer vertices enclose no area; the holes list is not checked here.
		if (mapPoses.size() < 3) {
			throw new RuntimeException("Polygon requires at least 3 vertices!");
		}
		// Both lists are kept by reference, so changes made to them later show up in the next
		// calculateInternalState.
		this.mapPosesOrig = mapPoses;
		this.mapPosesHolesOrig = mapPosesHoles;

		// The label position is the mean of the vertices, not the area centroid: for
		// (0,0),(2,0),(2,2),(0,2) it is (1,1), but vertices bunched on one side pull it that way,
		// and for a concave shape it can lie outside the polygon.
		double sumX = 0;
		double sumY = 0;
		for (MapPos mapPos : mapPoses) {
			sumX += mapPos.x;
			sumY += mapPos.y;
    	}
		this.labelMapPosOrig = new MapPos((sumX)/mapPoses.size(), (sumY)/mapPoses.size(), 0);
    }

    @Override
    public PolygonInternalState getInternalState() {
    	return (PolygonInternalState) internalState;
    }

    @Override
    public void calculateInternalState() {
    	final Projection projection = layer.getProjection();
    	// The label position is also the origin that the triangle vertices are relative to, so
    	// they stay small enough for floats.
    	final MapPos labelMapPos = projection.toInternal(labelMapPosOrig.x, labelMapPosOrig.y);
    	final ArrayList<Line.EdgeInfo> lines = new ArrayList<Line.EdgeInfo>();
    	
        // Each bound starts at the far opposite end of the unit range, so any vertex within
        // ±UNIT_SIZE replaces it.
        double minX = +Const.UNIT_SIZE;
        double minY = +Const.UNIT_SIZE;
        double maxX = -Const.UNIT_SIZE;
        double maxY = -Const.UNIT_SIZE;


    	MapPos prevMapPos = null;
    	List<PolygonPoint> verts = new LinkedList<PolygonPoint>();
        
        for (final MapPos origMapPos : mapPosesOrig) {
        	final MapPos mapPos = projection.toInternal(origMapPos.x, origMapPos.y);
            minX = Math.min(minX, mapPos.x);
            minY = Math.min(minY, mapPos.y);
            maxX = Math.max(maxX, mapPos.x);
            maxY = Math.max(maxY, mapPos.y);
			verts.add(new PolygonPoint(mapPos.x,mapPos.y));
        	if (prevMapPos != null) {
        		lines.add(new Line.EdgeInfo(prevMapPos, mapPos));
    		}
        	prevMapPos = mapPos;
        }
		// The closing edge from the last vertex back to the first is added here, so the ring is
		// always outlined as closed.
		final MapPos firstMapPos = new MapPos(verts.get(0).getX(), verts.get(0).getY());
		lines.add(new Line.EdgeInfo(prevMapPos,firstMapPos));
		
		// create polygon with holes for triangulation
		final org.poly2tri.geometry.polygon.Polygon polygon = new org.poly2tri.geometry.polygon.Polygon(verts);

		// The shorter constructors pass null here, which means the polygon has no holes.
		if (mapPosesHolesOrig != null) {
			for (List<MapPos> mapPosHole : mapPosesHolesOrig) {
				List<PolygonPoint> holeVerts = new LinkedList<PolygonPoint>();
				// Hole vertices also widen the envelope.
				for (int index=0; index < mapPosHole.size(); index++) {
					final MapPos origMapPos = mapPosHole.get(index);
					final MapPos mapPos = projection.toInternal(origMapPos.x, origMapPos.y);
					minX = Math.min(minX, mapPos.x);
					minY = Math.min(minY, mapPos.y);
					maxX = Math.max(maxX, mapPos.x);
					maxY = Math.max(maxY, mapPos.y);
					holeVerts.add(new PolygonPoint(mapPos.x,mapPos.y));
				}
				// Each hole ring becomes its own poly2tri polygon, and its area is left out of the
				// outer polygon's triangles.
				final org.poly2tri.geometry.polygon.Polygon polygonHole = new org.poly2tri.geometry.polygon.Polygon(holeVerts);
				polygon.addHole(polygonHole);
			}
		}
		
		// perform triangulation
		Poly2Tri.triangulate(polygon);

		// Per triangle 3 vertices × 3 floats, relative to the origin.
		final List<DelaunayTriangle> triangles = polygon.getTriangles();
		final float[] vertices = new float[triangles.size() * 3 * 3];
		int index = 0;
		for(DelaunayTriangle triangle:triangles) {
			final TriangulationPoint[] points = triangle.points;
			for (int i = 0; i < 3; i++) {
				// Subtracting before the cast keeps the digits: an internal x of 123456.78 with an
				// origin of 123450.0 is stored as 6.78.
				vertices[index++] = (float) (points[i].getX() - labelMapPos.x);
				vertices[index++] = (float) (points[i].getY() - labelMapPos.y);
				// The polygon is flat, so z is always 0.
				vertices[index++] = 0;
			}
		}

		setInternalState(new PolygonInternalState(labelMapPos, vertices, lines, new Envelope(minX, maxX, minY, maxY)));
    }

	@Override
	public MapPos calculateInternalClickPos(MapPos clickPos) {
		PolygonInternalState internalState = getInternalState();
		// The click position is ignored, and a click anywhere on the polygon reports its origin,
		// which is the projected label position.
		return internalState != null ? new MapPos(internalState.originPosX, internalState.originPosY) : null;
	}

	public static class PolygonInternalState extends VectorElement.InternalState {
		public final double originPosX;
		public final double originPosY;
		/**
		 * Triangles as x, y, z triples relative to the origin.
		 */
		public final float[] vertices;
		public final ArrayList<Line.EdgeInfo> edges;

		PolygonInternalState(MapPos origin, float[] vertices, ArrayList<Line.EdgeInfo> edges, Envelope envelope) {
			super(envelope);
			this.originPosX = origin.x;
			this.originPosY = origin.y;
			this.vertices = vertices;
			this.edges = edges;
		}
	}
}
