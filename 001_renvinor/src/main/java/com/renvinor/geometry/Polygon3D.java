package com.renvinor.geometry;

import com.renvinor.components.Color;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.Polygon3DStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.vividsolutions.jts.geom.Envelope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * 3D polygon on the map.
 */
public class Polygon3D extends VectorElement {
	/**
	 * Each wall side is a quad drawn as two triangles, so it has 6 vertices of x, y, z each.
	 */
	private static final int VERT_FLOATS_PER_SIDE = 6 * 3;
	/**
	 * 6 vertices per side, each with RGBA.
	 */
	private static final int COLOR_FLOATS_PER_SIDE = 6 * 4;

	// list of polygon vertices
	private final List<ImmutableMapPos> mapPosesOrig;
	/**
	 * May be null, meaning the polygon has no holes.
	 */
	private final List<List<ImmutableMapPos>> mapPosesHolesOrig;

	// list of vertices of the top plane and the sides
	private FloatBuffer vertBuf;
	
	// list of vertex colors
	private FloatBuffer colorBuf;

	// center of the polygon in local map coordinate system
	private ImmutableMapPos labelMapPosOrig;

	private ImmutableMapPos labelMapPos;
	private final Color color;
	private final float height;
	
	/**
	 * Constructor for 3D polygons
	 * @param mapPoses vertices of the polygons
	 * @param mapPosesHoles hole vertices of the polygons (optional)
	 * @param height synthetic height of the polygon walls 
	 * @param label label that is shown in the fixed color
	 * @param polygon3DStyle style for the polygon
	 * @param userData user data for the polygon
	 */
	public Polygon3D(final ArrayList<ImmutableMapPos> mapPoses, final ArrayList<List<ImmutableMapPos>> mapPosesHoles, 
			final float height, final Label label, final Polygon3DStyle polygon3DStyle, final Object userData) {
		this(mapPoses, mapPosesHoles, height, label, new StyleSet<Polygon3DStyle>(polygon3DStyle), userData);
	}
	
	/**
	 * Constructor for 3D polygons
	 * @param mapPoses vertices of the polygons
	 * @param mapPosesHoles hole vertices of the polygons (optional)
	 * @param height synthetic height of the polygon walls 
	 * @param label label that is shown in the fixed color
	 * @param polygon3DStyleSet style for the polygon
	 * @param userData user data for the polygon
	 */
	public Polygon3D(final ArrayList<ImmutableMapPos> mapPoses, final ArrayList<List<ImmutableMapPos>> mapPosesHoles, 
			final float height, final Label label, final StyleSet<Polygon3DStyle> polygon3DStyleSet, final Object userData) {
		super(label, polygon3DStyleSet, userData);

		// At least three vertices are needed to enclose an area. A null list fails here with an
		// exception.
		if (mapPoses.size() < 3) {
			throw new RuntimeException("Polygon3D requires at least 3 vertices!");
		}

		// The color is fixed at construction from the first zoom style. Later zoom styles do not
		// recolor the walls or the top.
		this.color = polygon3DStyleSet.getFirstZoomStyle().color;
		this.height = height;
		this.mapPosesOrig = mapPoses;
		this.mapPosesHolesOrig = mapPosesHoles;
		// The label sits at the plain average of the outer vertices, not the area centroid. For
		// example, (0,0), (2,0), (2,2), (0,2) gives (1,1).
		float averageX = 0;
		float averageY = 0;
		for (ImmutableMapPos mapPos : mapPoses) {
			averageX += mapPos.x;
			averageY += mapPos.y;
		}
		this.labelMapPosOrig = new ImmutableMapPos(averageX / mapPoses.size(), averageY / mapPoses.size(), height);
	}
	
	/**
	 * This method is not meant to be used by the user.<br>
	 * Calculates the map position of the object in SRS projection of the layer. Called by the layer when the object gets
	 * added to it.
	 */
	@Override
	public void calculateInternalPos(final Projection proj) {
		labelMapPos = proj.toInternal(labelMapPosOrig.x, labelMapPosOrig.y);

		// The bounds start at ±500000, so any projected vertex inside that range replaces them.
		float minX = 500000.0f;
		float minY = 500000.0f;
		float maxX = -500000.0f;
		float maxY = -500000.0f;
		
		final ImmutableMapPos lightDir = Const.LIGHT_DIR;
		final List<PolygonPoint> verts = new LinkedList<PolygonPoint>();
		final float[] sideVerts = new float[mapPosesOrig.size() * VERT_FLOATS_PER_SIDE];
		final float[] sideColors = new float[mapPosesOrig.size() * COLOR_FLOATS_PER_SIDE];
		ImmutableMapPos prevMapPos = null;
		// The loop runs one extra time, when i equals size, so the last side joins the last vertex
		// back to the first. n vertices give n sides.
		for (int i = 0; i <= mapPosesOrig.size(); i++) {
			ImmutableMapPos mapPos = null;
			if (i < mapPosesOrig.size()) {
				final ImmutableMapPos oldMapPos = mapPosesOrig.get(i);
				mapPos = proj.toInternal(oldMapPos.x, oldMapPos.y);

				minX = Math.min(minX, mapPos.x);
				minY = Math.min(minY, mapPos.y);
				maxX = Math.max(maxX, mapPos.x);
				maxY = Math.max(maxY, mapPos.y);
				
				verts.add(new PolygonPoint(mapPos.x, mapPos.y));
			}
			else {
				// The closing point reuses the first vertex, which is already projected.
				mapPos = new ImmutableMapPos((float)verts.get(0).getX(), (float)verts.get(0).getY());
			}

			if (prevMapPos != null) {
				// build polygon side
				int index = (i-1) * VERT_FLOATS_PER_SIDE;
				// Z holds 1 at the top and 0 at the base, not the height. The triangles are (prev
				// top, cur base, prev base) and (cur top, cur base, prev top).
				sideVerts[index] = prevMapPos.x; 						                                        sideVerts[index + 1] = prevMapPos.y;                                sideVerts[index + 2] = 1.0f;
				sideVerts[index + 6] = prevMapPos.x;                                                            sideVerts[index + 7] = prevMapPos.y;                                sideVerts[index + 8] = 0.0f;
				sideVerts[index + 3] = mapPos.x;                                                                sideVerts[index + 4] = mapPos.y;                                    sideVerts[index + 5] = 0.0f;
				sideVerts[index + 9] = mapPos.x;                                                                sideVerts[index + 10] = mapPos.y;                                   sideVerts[index + 11] = 1.0f;
				sideVerts[index + 15] = prevMapPos.x;                                                           sideVerts[index + 16] = prevMapPos.y;                               sideVerts[index + 17] = 1.0f;
				sideVerts[index + 12] = mapPos.x;                                                               sideVerts[index + 13] = mapPos.y;                                   sideVerts[index + 14] = 0.0f;
				
				// The unit edge direction is turned by -90°, (x,y)→(y,-x). For edge (0,0)→(1,0)
				// this gives the normal (0,-1). Two equal consecutive vertices make length 0,
				// which turns the normal and the side colors into NaN.
				float normX = mapPos.x - prevMapPos.x;
				float normY = mapPos.y - prevMapPos.y;
				final float length = (float)Math.sqrt(normX * normX + normY * normY);
				normX /= length;
				normY /= length;
				final float temp = normX;
				normX = normY;
				normY = -temp;
				// A dot product of -1 maps to 1, and 1 maps to 0. The next line lifts this to the
				// range 0.45–1.0, so no wall goes fully dark. Alpha is left unshaded.
				float intensity = -(lightDir.x * normX + lightDir.y * normY - 1) / 2.0f;
				intensity = 0.45f + 0.55f * intensity;
				
				index = (i-1) * COLOR_FLOATS_PER_SIDE;
				for (int j = 0; j < 6; j++) {
					final int index2 = index + j*4;
					sideColors[index2] = color.r * intensity;
					sideColors[index2 + 1] = color.g * intensity;
					sideColors[index2 + 2] = color.b * intensity;
					sideColors[index2 + 3] = color.a;
				}
			}			
			prevMapPos = mapPos;
		}
		final org.poly2tri.geometry.polygon.Polygon polygon = new org.poly2tri.geometry.polygon.Polygon(verts);
		if(mapPosesHolesOrig != null) {
			for(List<ImmutableMapPos> mapPosHole : mapPosesHolesOrig) {
				final List<PolygonPoint> holeVerts = new LinkedList<PolygonPoint>();
				for(int i=0; i <= mapPosHole.size(); i++) {
					ImmutableMapPos mapPos = null;
					if (i < mapPosHole.size()) {
						final ImmutableMapPos oldMapPos = mapPosHole.get(i);
						mapPos = proj.toInternal(oldMapPos.x, oldMapPos.y);

						minX = Math.min(minX, mapPos.x);
						minY = Math.min(minY, mapPos.y);
						maxX = Math.max(maxX, mapPos.x);
						maxY = Math.max(maxY, mapPos.y);

						// Holes get no walls. They only shape the top triangulation and widen the
						// envelope.
						holeVerts.add(new PolygonPoint(mapPos.x,mapPos.y));
					}
					else {
						mapPos = new ImmutableMapPos((float)verts.get(0).getX(), (float)verts.get(0).getY());
					}
				}
				final org.poly2tri.geometry.polygon.Polygon polygonHole = new org.poly2tri.geometry.polygon.Polygon(holeVerts);
				polygon.addHole(polygonHole);
			}
		}
		// run triangulation and allocate vertices
		Poly2Tri.triangulate(polygon);
		final List<DelaunayTriangle> triangles = polygon.getTriangles();
		// Top triangles take 9 floats each, plus the wall floats, at 4 bytes per float. For
		// example, 10 triangles and 4 sides give (90+72)*4 = 648 bytes.
		final ByteBuffer byteBufferVert = ByteBuffer.allocateDirect((triangles.size()*9 + sideVerts.length) * 32 / 8);
		// Direct native-order buffers let OpenGL read the floats as written.
		byteBufferVert.order(ByteOrder.nativeOrder());
		vertBuf = byteBufferVert.asFloatBuffer();

		// Top triangles take 12 color floats each (3 vertices × RGBA).
		final ByteBuffer byteBufferNorm = ByteBuffer.allocateDirect((triangles.size()*12 + sideColors.length) * 32 / 8);
		byteBufferNorm.order(ByteOrder.nativeOrder());
		colorBuf = byteBufferNorm.asFloatBuffer();

		// The top faces straight up, so only the light's z component counts.
		float intensity = -(lightDir.z - 1) / 2.0f;
		intensity = 0.45f + 0.55f * intensity;

		// The buffer holds all top triangles first, then all walls. The color buffer must follow
		// the same order.
		for (DelaunayTriangle triangle : triangles) {
			final TriangulationPoint[] points = triangle.points;
			vertBuf.put((float)points[0].getX());
			vertBuf.put((float)points[0].getY());
			vertBuf.put(1.0f);

			vertBuf.put((float)points[1].getX());
			vertBuf.put((float)points[1].getY());
			vertBuf.put(1.0f);

			vertBuf.put((float)points[2].getX());
			vertBuf.put((float)points[2].getY());
			vertBuf.put(1.0f);

			for (int i = 0; i < 3; i++) {
				colorBuf.put(color.r * intensity);
				colorBuf.put(color.g * intensity);
				colorBuf.put(color.b * intensity);
				colorBuf.put(color.a);
			}
		}

		vertBuf.put(sideVerts);
		colorBuf.put(sideColors);
		
		// The buffers are rewound so readers start at the first vertex.
		vertBuf.position(0);
		colorBuf.position(0);

		// The JTS Envelope arguments are in the order (x1, x2, y1, y2).
		this.envelope = new Envelope(minX, maxX, minY, maxY);
	}
	
	/**
	 * Returns the label location of the polygon
	 * @return label location of the polygon
	 */
	public ImmutableMapPos getLabelMapPos() {
		// This is null until calculateInternalPos has run.
		return labelMapPos;
	}

	/**
	 * Returns the vertices of the polygon.
	 * @return vertices of the polygon in the projection coordinate system
	 */
	public FloatBuffer getVertBuf() {
		return vertBuf;
	}

	public FloatBuffer getColorBuf() {
		return colorBuf;
	}

	public float getHeight() {
		return height;
	}
}
