package com.renvinor.geometry;

import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Envelope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * Keeps unprojected outer ring and holes; outline edges, triangle buffer, envelope and internal
 * label position are built in calculateInternalPos.
 */
public class Polygon extends Geometry {
	   
    private FloatBuffer vertBuf;
    private final List<EdgeInfo> lines;
    private final List<ImmutableMapPos> mapPosesOrig;
    private final List<List<ImmutableMapPos>> mapPosesHolesOrig;
    private ImmutableMapPos labelMapPosOrig;
    private ImmutableMapPos labelMapPos;

	public Polygon(final List<ImmutableMapPos> mapPoses, Label label, final PolygonStyle polygonStyle, final Object userData) {
		this(mapPoses, null, label, new StyleSet<PolygonStyle>(polygonStyle), userData);
	}
	
    public Polygon(final List<ImmutableMapPos> mapPoses, Label label, final StyleSet<PolygonStyle> styles, final Object userData) {
    	this(mapPoses, null, label, styles, userData);
	}

    public Polygon(final List<ImmutableMapPos> mapPoses, final List<List<ImmutableMapPos>> mapPosesHoles, Label label, final PolygonStyle polygonStyle, final Object userData) {
		this(mapPoses, mapPosesHoles, label, new StyleSet<PolygonStyle>(polygonStyle), userData);
	}

	public Polygon(final List<ImmutableMapPos> mapPoses, final List<List<ImmutableMapPos>> mapPosesHoles, Label label, final StyleSet<PolygonStyle> styles, final Object userData) {
		super(label, styles, userData);

		lines = new LinkedList<EdgeInfo>();

		// Fewer than three vertices cannot enclose an area to triangulate.
		if (mapPoses.size() < 3) {
			throw new RuntimeException("Polygon requires at least 3 vertices!");
		}
		this.mapPosesOrig = mapPoses;
		this.mapPosesHolesOrig = mapPosesHoles;

		// The label goes at the plain average of outer vertices, not the area centroid, e.g.
		// (0,0),(2,0),(2,2),(0,2) give (1,1). Holes are ignored.
		float averageX = 0;
		float averageY = 0;
		for (ImmutableMapPos mapPos : mapPoses) {
			averageX += mapPos.x;
			averageY += mapPos.y;
    	}
		this.labelMapPosOrig = new ImmutableMapPos((averageX)/mapPoses.size(), (averageY)/mapPoses.size(), 0);
    }

    @Override
    public void calculateInternalPos(final Projection projection) {
    	this.labelMapPos = projection.toInternal(labelMapPosOrig.x, labelMapPosOrig.y);
    	
        float minX = +500000;
        float minY = +500000;
        float maxX = -500000;
        float maxY = -500000;


    	ImmutableMapPos prevMapPos = null;
    	List<PolygonPoint> verts = new LinkedList<PolygonPoint>();
        
        for (final ImmutableMapPos origMapPos : mapPosesOrig) {
        	final ImmutableMapPos mapPos = projection.toInternal(origMapPos.x, origMapPos.y);
            minX = Math.min(minX, mapPos.x);
            minY = Math.min(minY, mapPos.y);
            maxX = Math.max(maxX, mapPos.x);
            maxY = Math.max(maxY, mapPos.y);
			verts.add(new PolygonPoint(mapPos.x,mapPos.y));
        	if (prevMapPos != null) {
        		lines.add(new EdgeInfo(prevMapPos, mapPos));
    		}
        	prevMapPos = mapPos;
        }
		// Closing edge from the last vertex back to the first, so the outline has as many edges as
		// vertices.
		final ImmutableMapPos lastMapPos = new ImmutableMapPos((float)verts.get(0).getX(),(float)verts.get(0).getY());
		lines.add(new EdgeInfo(prevMapPos,lastMapPos));
		
		// create polygon with holes for triangulation
		final org.poly2tri.geometry.polygon.Polygon polygon = new org.poly2tri.geometry.polygon.Polygon(verts);

		if (mapPosesHolesOrig != null) {
			for (List<ImmutableMapPos> mapPosHole : mapPosesHolesOrig) {
				List<PolygonPoint> holeVerts = new LinkedList<PolygonPoint>();
				// Hole vertices also widen the envelope; only indices below the size add
				// triangulation points.
				for (int index=0; index <= mapPosHole.size(); index++) {
					ImmutableMapPos mapPos = null;
					if (index < mapPosHole.size()) {
						final ImmutableMapPos oldMapPos = mapPosHole.get(index);
						mapPos = projection.toInternal(oldMapPos.x, oldMapPos.y);
						minX = Math.min(minX, mapPos.x);
						minY = Math.min(minY, mapPos.y);
						maxX = Math.max(maxX, mapPos.x);
						maxY = Math.max(maxY, mapPos.y);
						holeVerts.add(new PolygonPoint(mapPos.x,mapPos.y));
					} else {
						mapPos = new ImmutableMapPos((float)verts.get(0).getX(),(float)verts.get(0).getY());
					}
				}
				final org.poly2tri.geometry.polygon.Polygon polygonHole = new org.poly2tri.geometry.polygon.Polygon(holeVerts);
				polygon.addHole(polygonHole);
			}
		}
		
		// perform triangulation
		Poly2Tri.triangulate(polygon);

		// create triangle buffer in native ByteBuffer
		final List<DelaunayTriangle> triangles = polygon.getTriangles();
		// Per triangle 3 vertices × 3 floats × 4 bytes, e.g. 2 triangles need 72 bytes. The buffer
		// is direct and in native order.
		final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(triangles.size()*3*3*32/8);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertBuf = byteBuffer.asFloatBuffer();
		for(DelaunayTriangle triangle:triangles) {
			final TriangulationPoint[] points = triangle.points;
			vertBuf.put((float)points[0].getX());
			vertBuf.put((float)points[0].getY());
			// z is 0 for every vertex; the triangles lie flat.
			vertBuf.put(0);
			vertBuf.put((float)points[1].getX());
			vertBuf.put((float)points[1].getY());
			vertBuf.put(0);
			vertBuf.put((float)points[2].getX());
			vertBuf.put((float)points[2].getY());
			vertBuf.put(0);
		}

		// Rewound so readers start at the first vertex instead of the end of the writes.
		vertBuf.position(0);

		this.envelope = new Envelope(minX, maxX, minY, maxY);
    }
	
	public ImmutableMapPos getLabelMapPos() {
		return labelMapPos;
	}
	
	public FloatBuffer getVertBuf() {
		return vertBuf;
	}

	public List<EdgeInfo> getEdgeInfo() {
		return lines;
	}
}
