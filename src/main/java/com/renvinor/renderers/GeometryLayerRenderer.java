/*
 * Draws a geometry layer's points, lines and polygons with OpenGL ES 1.x, and also draws a
 * colour-coded picking pass. synchronize groups the layer's visible elements by their active style
 * into one DrawGroup per style in drawMap. draw and drawPicking only read drawMap, so synchronize
 * must run first. For each group, draw rebuilds camera-relative triangle lists and sends them in
 * chunks no larger than the GL vertex buffer limit. A polygon style's fill is drawn first, then
 * its nested line style's outline, then that line style's point markers at edge end points.
 */
package com.renvinor.renderers;

import com.renvinor.cache.TextureInfoCache;
import com.renvinor.components.Color;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.geometry.Geometry;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.VectorElement;
import com.renvinor.style.LineStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.Style;
import com.renvinor.utils.ByteVertexBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.Const;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.GeometryLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class GeometryLayerRenderer implements VectorLayerRenderer {
	/**
	 * Used only by lineJoinMode 2 to turn turn-angle times texture width into a segment count,
	 * e.g. 90 degrees with width 16 gives 90*16*1e-7 = 0.000144, which rounds up to 1 segment.
	 */
	private static final float LINE_ENDPOINT_TESSELATION_FACTOR = 1e-7f;
	
	/**
	 * Holds the geometries for one style and the vertex and texcoord buffers built from them; the
	 * buffers are cleared and refilled on every draw or picking pass rather than reallocated.
	 */
	private static class DrawGroup {
		ArrayList<Geometry> geometries = new ArrayList<Geometry>();
		
		FloatVertexBuffer pointVertices = new FloatVertexBuffer();
		FloatVertexBuffer pointTexCoords = new FloatVertexBuffer();
		FloatVertexBuffer lineVertices = new FloatVertexBuffer();
		FloatVertexBuffer lineTexCoords = new FloatVertexBuffer();
		FloatVertexBuffer polygonVertices = new FloatVertexBuffer();
		
		FloatVertexBuffer pickingVertices = new FloatVertexBuffer();
		ByteVertexBuffer pickingColors = new ByteVertexBuffer();
	}
	
	/**
	 * Yields each geometry's map position, always in the same MutableMapPos instance, so a caller
	 * must use the value before advancing. Each element is cast to Point, so it only fits groups
	 * holding points. remove does nothing.
	 */
	private static class PointIterator implements Iterator {
		private Iterator<Geometry> geometryIterator;
		private MutableMapPos position = new MutableMapPos();		
		
		public PointIterator(List<Geometry> geometries) {
			geometryIterator = geometries.iterator();
		}
		
		@Override
		public boolean hasNext() {
			return geometryIterator.hasNext();
		}

		public MutableMapPos nextPosition() {
			Point.PointInternalState internalState = ((Point) geometryIterator.next()).getInternalState();
			position.setCoords(internalState.mapPosX, internalState.mapPosY);
			return position;
		}
		
		@Override
		public void remove() {
		}
		
		@Override
		public Object next() {
			return nextPosition();
		}
	}
	
	/**
	 * Yields vertex positions of lines and polygons as edge end points, in one shared
	 * MutableMapPos. A line with n edges yields n+1 positions (its first start point plus every
	 * end point), while a polygon yields n.
	 */
	private static class EdgeEndpointIterator implements Iterator {
		private Iterator<Geometry> geometryIterator;
		private MutableMapPos position = new MutableMapPos();
		private ArrayList<Line.EdgeInfo> edges;
		private int edgeIndex;
		
		public EdgeEndpointIterator(List<Geometry> geometries) {
			geometryIterator = geometries.iterator();
			edges = null;
			edgeIndex = -1;
		}
		
		@Override
		public boolean hasNext() {
			// Skips geometries with no edges left to yield, including empty edge lists. A geometry
			// that is neither Line nor Polygon leaves the previous state unchanged, so the loop
			// simply moves on. nextPosition relies on this method having loaded edges.
			while (edges == null || edgeIndex + 1 >= edges.size()) {
				if (!geometryIterator.hasNext()) {
					return false;
				}
				
				Geometry geometry = geometryIterator.next();
				if (geometry instanceof Line) {
					edges = ((Line) geometry).getInternalState().edges;
					// Lines also yield the start point of their first edge
					edgeIndex = edges.size() > 0 ? -2 : -1;
				} else if (geometry instanceof Polygon) {
					// Starting at -1 makes the first nextPosition return the end point of edge 0.
					edges = ((Polygon) geometry).getInternalState().edges;
					edgeIndex = -1;
				}
			}
			
			return true;
		}

		public MutableMapPos nextPosition() {
			// Trace for a line with 2 edges: the index moves from -2 to -1, giving edge 0's start;
			// then 0 gives edge 0's end; then 1 gives edge 1's end; then hasNext sees 1+1 >= 2 and
			// moves to the next geometry.
			if (++edgeIndex < 0) {
				Line.EdgeInfo info = edges.get(0);
				position.setCoords(info.mapPosX1, info.mapPosY1);
			} else {
				Line.EdgeInfo info = edges.get(edgeIndex);
				position.setCoords(info.mapPosX2, info.mapPosY2);
			}
			return position;
		}
		
		@Override
		public void remove() {
		}
		
		@Override
		public Object next() {
			return nextPosition();
		}
	}
	
	/**
	 * Yields each geometry's edge list as the same list object held in its internal state, or null
	 * when the geometry is neither a Line nor a Polygon.
	 */
	private static class EdgeListIterator implements Iterator {
		private Iterator<Geometry> geometryIterator;
		
		public EdgeListIterator(List<Geometry> geometries) {
			geometryIterator = geometries.iterator();
		}
		
		@Override
		public boolean hasNext() {
			return geometryIterator.hasNext();
		}
		
		public ArrayList<Line.EdgeInfo> nextEdges() {
			Geometry geometry = geometryIterator.next();
			if (geometry instanceof Line) {
				return ((Line) geometry).getInternalState().edges;
			} else if (geometry instanceof Polygon) {
				return ((Polygon) geometry).getInternalState().edges;
			} else {
				return null;
			}
		}
		
		@Override
		public void remove() {
		}
		
		@Override
		public Object next() {
			return nextEdges();
		}
	}
	
	/**
	 * Casts each geometry to Polygon, so it only fits groups whose geometries are all polygons.
	 */
	private static class PolygonIterator implements Iterator {
		private Iterator<Geometry> geometryIterator;
		
		public PolygonIterator(List<Geometry> geometries) {
			geometryIterator = geometries.iterator();
		}
		
		@Override
		public boolean hasNext() {
			return geometryIterator.hasNext();
		}
		
		public Polygon nextPolygon() {
			return (Polygon) geometryIterator.next();
		}
		
		@Override
		public void remove() {
		}
		
		@Override
		public Object next() {
			return nextPolygon();
		}
	}
	
	private final GeometryLayer layer;
	private final TextureInfoCache styleCache;
	/**
	 * One DrawGroup per distinct active style. Styles are drawn in HashMap iteration order, not in
	 * layer order, which agrees with isZOrdered returning false.
	 */
	private Map<Style, DrawGroup> drawMap = new HashMap<Style, DrawGroup>();
	/**
	 * Scratch RGBA bytes that encodeIntAsColor fills for each element during picking.
	 */
	private byte[] pickingColor = new byte[4];
	/**
	 * Scratch endpoint arrays handed to frustum.clipLine and reused for every edge. Only the first
	 * two slots are written here.
	 */
	private double[] clipBuffer1 = new double[3];
	private double[] clipBuffer2 = new double[3];
	
	public GeometryLayerRenderer(GeometryLayer layer, TextureInfoCache styleCache) {
		this.layer = layer;
		this.styleCache = styleCache;
	}
	
	@Override
	public void synchronize(GL10 gl) {
		// An invisible layer, or a null element list, is handled as an empty list.
		List<? extends VectorElement> drawList = layer.isVisible() ? layer.getVisibleElements() : null;
		if (drawList == null) {
			drawList = new ArrayList<VectorElement>();
		}
		
		// With nothing visible, every group is dropped at once.
		if (drawList.isEmpty() && !drawMap.isEmpty()) {
			drawMap.clear();
		}
		
		// Existing groups are kept so their buffers can be reused; only their geometry lists are
		// emptied before regrouping.
		for (DrawGroup drawGroup : drawMap.values()) {
			drawGroup.geometries.clear();
		}
		
		for (VectorElement element : drawList) {
			// Every element must be a Geometry. Elements with no active style go into no group, so
			// they are neither drawn nor picked.
			Geometry geometry = (Geometry) element;
			Style style = geometry.getInternalState().activeStyle;
			if (style == null) {
				continue;
			}
			
			DrawGroup drawGroup = drawMap.get(style);
			if (drawGroup == null) {
				drawGroup = new DrawGroup();
				drawMap.put(style, drawGroup);
			}
			drawGroup.geometries.add(geometry);
		}
		
		// Groups that got no geometry in this round are removed, so draw and drawPicking never
		// visit a style that is no longer in use.
		Iterator<Map.Entry<Style, DrawGroup>> iter = drawMap.entrySet().iterator();
		while (iter.hasNext()) {
			DrawGroup drawGroup = iter.next().getValue();
			
			if (drawGroup.geometries.isEmpty()) {
				iter.remove();
			}
		}
	}

	@Override
	public boolean isSynchronized() {
		// Always reports true.
		return true;
	}

	@Override
	public boolean isZOrdered() {
		return false;
	}
	
	/**
	 * Only forgets the groups; nothing here frees GL objects.
	 */
	@Override
	public void dispose(GL10 gl) {
		drawMap.clear();
	}
	
	@Override
	public void draw(GL10 gl, CameraState cameraState) {
		// Largest vertex count sent in one glDrawArrays call; every loop below splits its buffer
		// into chunks of this size.
		int maxVertexBufferSize = GLUtils.getMaxVertexBufferSize(gl);

		for (Map.Entry<Style, DrawGroup> entry : drawMap.entrySet()) {
			Style style = entry.getKey();
			DrawGroup drawGroup = entry.getValue();
			
			// First phase fills the buffers. A polygon style with an outline and markers fills
			// polygonVertices, lineVertices and pointVertices, all from the same geometries.
			if (style instanceof PointStyle) {
				PointStyle pointStyle = (PointStyle) style;
				
				buildPointVertices(drawGroup, new PointIterator(drawGroup.geometries), pointStyle, cameraState);
			} else if (style instanceof LineStyle) {
				LineStyle lineStyle = (LineStyle) style;
				
				buildLineVertices(drawGroup, new EdgeListIterator(drawGroup.geometries), lineStyle, cameraState);
				
				PointStyle pointStyle = lineStyle.pointStyle;
				if (pointStyle != null) {
					buildPointVertices(drawGroup, new EdgeEndpointIterator(drawGroup.geometries), pointStyle, cameraState);
				}
			} else if (style instanceof PolygonStyle) {
				PolygonStyle polygonStyle = (PolygonStyle) style;
				
				buildPolygonVertices(drawGroup, new PolygonIterator(drawGroup.geometries), polygonStyle, cameraState);
				
				LineStyle lineStyle = polygonStyle.lineStyle;
				if (lineStyle != null) {
					buildLineVertices(drawGroup, new EdgeListIterator(drawGroup.geometries), lineStyle, cameraState);
					
					PointStyle pointStyle = lineStyle.pointStyle;
					if (pointStyle != null) {
						buildPointVertices(drawGroup, new EdgeEndpointIterator(drawGroup.geometries), pointStyle, cameraState);
					}
				}
			}
			
			// Second phase walks a chain: after each stage, style is replaced by its nested style,
			// so one pass through the three ifs draws fill, then outline, then markers.
			if (style instanceof PolygonStyle) {
				PolygonStyle polygonStyle = (PolygonStyle) style;
				Color color = polygonStyle.color;
				// The colour is premultiplied by alpha, e.g. r=1, a=0.5 gives a red of 0.5.
				gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
				gl.glDisable(GL10.GL_TEXTURE_2D);

				// i counts vertices, not floats. For example, 10000 vertices with a limit of 4096
				// are sent as chunks of 4096, 4096 and 1808.
				for (int i = 0; i < drawGroup.polygonVertices.size() / 3; i += maxVertexBufferSize) {
					int vertexCount = Math.min(maxVertexBufferSize, drawGroup.polygonVertices.size() / 3 - i);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, drawGroup.polygonVertices.build(i * 3, vertexCount * 3));
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
				}
				
				style = polygonStyle.lineStyle;
			}
			if (style instanceof LineStyle) {
				LineStyle lineStyle = (LineStyle) style;
				Color color = lineStyle.color;
				gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				// Binds the texture that styleCache returns for this line style's textureInfo.
				gl.glBindTexture(GL10.GL_TEXTURE_2D, styleCache.getTexture(gl, lineStyle.textureInfo));
				
				for (int i = 0; i < drawGroup.lineVertices.size() / 3; i += maxVertexBufferSize) {
					int vertexCount = Math.min(maxVertexBufferSize, drawGroup.lineVertices.size() / 3 - i);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, drawGroup.lineVertices.build(i * 3, vertexCount * 3));
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					// The texcoord slice uses the same vertex range as the position slice, at 2
					// floats per vertex.
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, drawGroup.lineTexCoords.build(i * 2, vertexCount * 2));
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
				}
				
				style = lineStyle.pointStyle;
			}
			if (style instanceof PointStyle) {
				PointStyle pointStyle = (PointStyle) style;
				Color color = pointStyle.color;
				gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, styleCache.getTexture(gl, pointStyle.textureInfo));
				
				for (int i = 0; i < drawGroup.pointVertices.size() / 3; i += maxVertexBufferSize) {
					int vertexCount = Math.min(maxVertexBufferSize, drawGroup.pointVertices.size() / 3 - i);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, drawGroup.pointVertices.build(i * 3, vertexCount * 3));
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, drawGroup.pointTexCoords.build(i * 2, vertexCount * 2));
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
				}
			}
		}
		
		// Leaves the GL colour at opaque white and the texcoord array disabled after the layer is
		// drawn.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	@Override
	public MapPos calculateElementLabelPos(VectorElement element, CameraState cameraState, MapPos clickPos) {
		// Places an element's label at the click position, whatever the geometry.
		return clickPos;
	}
	
	@Override
	public void drawPicking(GL10 gl, CameraState cameraState, PickingState pickingState) {
		// Picking colours every vertex with an element id, so texturing is turned off for the
		// whole pass.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		int maxVertexBufferSize = GLUtils.getMaxVertexBufferSize(gl);

		for (Map.Entry<Style, DrawGroup> entry : drawMap.entrySet()) {
			Style style = entry.getKey();
			DrawGroup drawGroup = entry.getValue();
			
			// Picking vertices are rebuilt on every call from the current camera state.
			buildPickingVertices(drawGroup, drawGroup.geometries.iterator(), style, cameraState, pickingState);
			
			for (int i = 0; i < drawGroup.pickingVertices.size() / 3; i += maxVertexBufferSize) {
				int vertexCount = Math.min(maxVertexBufferSize, drawGroup.pickingVertices.size() / 3 - i);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, drawGroup.pickingVertices.build(i * 3, vertexCount * 3));
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				// Colours are 4 bytes per vertex, so the slice starts at i*4 and matches the
				// vertex slice.
				gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, drawGroup.pickingColors.build(i * 4, vertexCount * 4));
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
			}
		}

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	/**
	 * Each point becomes a screen-sized quad of two triangles (6 vertices). The half size is
	 * texture size/2/zoomPow2, e.g. a 32-pixel texture at zoomPow2 = 4 gives bw = 4 map units. The
	 * texcoord pairs 0 to 3 go to the corners (-bw,-bh), (bw,-bh), (-bw,bh) and (bw,bh).
	 */
	private void buildPointVertices(DrawGroup drawGroup, Iterator<MutableMapPos> pointIter, PointStyle pointStyle, CameraState cameraState) {
		MapPos cameraPos = cameraState.cameraPos;

		float bw = 0.5f * pointStyle.textureInfo.width / cameraState.zoomPow2;
		float bh = 0.5f * pointStyle.textureInfo.height / cameraState.zoomPow2;
		float[] texCoordArray = pointStyle.textureInfo.texCoords;
		float u0 = texCoordArray[0], v0 = texCoordArray[1];
		float u1 = texCoordArray[2], v1 = texCoordArray[3];
		float u2 = texCoordArray[4], v2 = texCoordArray[5];
		float u3 = texCoordArray[6], v3 = texCoordArray[7];
		
		drawGroup.pointVertices.clear();
		drawGroup.pointTexCoords.clear();
		
		while (pointIter.hasNext()) {
			MutableMapPos position = pointIter.next();
			// The camera offset is subtracted in double before the cast to float.
			float cx = (float) (position.x - cameraPos.x);
			float cy = (float) (position.y - cameraPos.y);
			float cz = (float) -cameraPos.z;
			float x0 = -bw + cx, y0 = -bh + cy;
			float x1 = -bw + cx, y1 = bh + cy;
			float x2 = bw + cx, y2 = -bh + cy;
			float x3 = bw + cx, y3 = bh + cy;
			
			drawGroup.pointVertices.add(x0, y0, cz);
			drawGroup.pointTexCoords.add(u0, v0);
			drawGroup.pointVertices.add(x2, y2, cz);
			drawGroup.pointTexCoords.add(u1, v1);
			drawGroup.pointVertices.add(x1, y1, cz);
			drawGroup.pointTexCoords.add(u2, v2);
			drawGroup.pointVertices.add(x2, y2, cz);
			drawGroup.pointTexCoords.add(u1, v1);
			drawGroup.pointVertices.add(x3, y3, cz);
			drawGroup.pointTexCoords.add(u3, v3);
			drawGroup.pointVertices.add(x1, y1, cz);
			drawGroup.pointTexCoords.add(u2, v2);
		}
	}

	private float length(double x, double y) {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Each edge becomes a quad 2*lw wide around the edge, extruded along the edge's rotation
	 * direction. A join fan may be added at the edge's start. Vertices for every geometry in the
	 * group are appended to one buffer.
	 */
	private void buildLineVertices(DrawGroup drawGroup, Iterator<ArrayList<Line.EdgeInfo>> edgesIter, LineStyle lineStyle, CameraState cameraState) {
		MapPos cameraPos = cameraState.cameraPos;
		
		float[] texCoordArray = lineStyle.textureInfo.texCoords;
		float lw = 0.5f * lineStyle.textureInfo.width / cameraState.zoomPow2;
		// Vertical texcoord span from the first corner to the last.
		float tFac = texCoordArray[7] - texCoordArray[1];
		// When the bitmap has more than one row, edges are clipped to the frustum and v runs along
		// the line's length so the pattern repeats. Otherwise whole edges are used and v stays at
		// the texture's bounds.
		boolean cutCoords = lineStyle.textureInfo.bitmap.getHeight() > 1;
		
		drawGroup.lineVertices.clear();
		drawGroup.lineTexCoords.clear();
		
		while (edgesIter.hasNext()) {
			ArrayList<Line.EdgeInfo> edges = edgesIter.next();

			Line.EdgeInfo prevEdge = null;
			// Total length of the earlier edges, including ones clipped away, so the pattern stays
			// continuous along the line.
			float tlen = 0.0f;
			for (int i = 0; i < edges.size(); i++) {
				Line.EdgeInfo edge = edges.get(i);
				
				float x0 = (float) (edge.mapPosX1 - cameraPos.x);
				float y0 = (float) (edge.mapPosY1 - cameraPos.y);
				float z0 = (float) -cameraPos.z;
				float x1 = (float) (edge.mapPosX2 - cameraPos.x);
				float y1 = (float) (edge.mapPosY2 - cameraPos.y);
				float u0 = texCoordArray[0], v0 = texCoordArray[1];
				float u1 = texCoordArray[6], v1 = texCoordArray[7];

				if (cutCoords) {
					double[] coord0 = clipBuffer1;
					double[] coord1 = clipBuffer2;
					coord0[0] = edge.mapPosX1;
					coord0[1] = edge.mapPosY1;
					coord1[0] = edge.mapPosX2;
					coord1[1] = edge.mapPosY2;
					// Distance along the line to this edge's start
					float tstart = tlen;
					tlen += length(edge.mapPosX2 - edge.mapPosX1, edge.mapPosY2 - edge.mapPosY1);
					
					// The clip uses lw as a margin. An edge that is fully outside is skipped, and
					// prevEdge is reset so no join is drawn onto the next visible edge.
					if (!cameraState.frustum.clipLine(coord0, coord1, lw)) {
						prevEdge = null;
						continue;
					}

					x0 = (float) (coord0[0]  - cameraPos.x);
					y0 = (float) (coord0[1] - cameraPos.y);
					x1 = (float) (coord1[0] - cameraPos.x);
					y1 = (float) (coord1[1] - cameraPos.y);
					// Distance from the original edge start, in repeats: distance / (2*lw) * tFac.
					// For example, lw = 2, tFac = 1 and distance 10 give t = 2.5. Measuring from
					// the unclipped start keeps clipping from shifting the pattern.
					float t0 = (tstart + length(coord0[0] - edge.mapPosX1, coord0[1] - edge.mapPosY1)) * tFac / lw / 2.0f;
					float t1 = (tstart + length(coord1[0] - edge.mapPosX1, coord1[1] - edge.mapPosY1)) * tFac / lw / 2.0f;
					// Make the texture wrap around, shifting both ends by the same amount
					v1 = t1 - (float) Math.floor(t0);
					v0 = t0 - (float) Math.floor(t0);
				}
				
				// The quad is extruded along (cos, sin) of rotationDeg.
				float dx = (float) Math.cos(edge.rotationDeg * Const.DEG_TO_RAD);
				float dy = (float) Math.sin(edge.rotationDeg * Const.DEG_TO_RAD);

				// A join is drawn only when a join mode is set and the previous edge of the same
				// line was drawn. lj is the turn angle. For example, previous 350 and current 10
				// give 20. Previous 10 and current 350 give 340, which becomes -20 with the fan on
				// the other side, since ljw is negative.
				if (lineStyle.lineJoinMode != 0 && prevEdge != null) {
					float lj = (edge.rotationDeg - prevEdge.rotationDeg + 360.0f) % 360.0f;
					float ljw = lw;
					if (lj >= 180.0f) {
						lj -= 360.0f;
						ljw = -ljw;
					}
					
					int segments = 0;
					// Mode 2 uses more segments for larger angles and wider textures; mode 1 uses
					// a single triangle for any non-zero turn; any other mode adds no join.
					if (lineStyle.lineJoinMode == 2) {
						segments = (int) Math.ceil(Math.abs(lj) * lineStyle.textureInfo.width * LINE_ENDPOINT_TESSELATION_FACTOR);
					} else if (lineStyle.lineJoinMode == 1) {
						segments = (lj != 0.0f ? 1 : 0);
					}
					
					float jdx0 = dx;
					float jdy0 = dy;
					for (int ii = 0; ii < segments; ii++) {
						// The fan pivots on the edge start (x0, y0). Its outer rim steps from the
						// current edge's direction, jdx0, back toward prevEdge.rotationDeg, which
						// is reached at the last segment.
						float ljAngle = prevEdge.rotationDeg + lj * (segments - 1 - ii) / segments;
						float jdx1 = (float) Math.cos(ljAngle * Const.DEG_TO_RAD);
						float jdy1 = (float) Math.sin(ljAngle * Const.DEG_TO_RAD);
						
						float jx0 = jdx0 * ljw + x0;
						float jy0 = jdy0 * ljw + y0;
						float jx1 = jdx1 * ljw + x0;
						float jy1 = jdy1 * ljw + y0;
						
						if (ljw < 0.0f) {
							drawGroup.lineVertices.add(jx0, jy0, z0);
							drawGroup.lineTexCoords.add(u1, v0);
							drawGroup.lineVertices.add(jx1, jy1, z0);
							drawGroup.lineTexCoords.add(u1, v0);
						} else {
							drawGroup.lineVertices.add(jx1, jy1, z0);
							drawGroup.lineTexCoords.add(u1, v0);
							drawGroup.lineVertices.add(jx0, jy0, z0);
							drawGroup.lineTexCoords.add(u1, v0);
						}
						// The pivot uses the middle u of the texture, and the rim uses u1; all
						// join vertices use v0.
						drawGroup.lineVertices.add(x0, y0, z0);
						drawGroup.lineTexCoords.add((u0 + u1) / 2.0f, v0);
						
						jdx0 = jdx1;
						jdy0 = jdy1;
					}
				}
				
				// Corners are the start and end of the edge, each offset by plus or minus lw. Two
				// triangles cover the quad, with u0 on one side, u1 on the other, v0 at the start
				// and v1 at the end.
				float sdx = -lw * dx;
				float sdy = -lw * dy;
				float x2 = x0 + dx * lw, y2 = y0 + dy * lw;
				float x4 = x1 + dx * lw, y4 = y1 + dy * lw;
				drawGroup.lineVertices.add(x0 + sdx, y0 + sdy, z0);
				drawGroup.lineTexCoords.add(u0, v0);
				drawGroup.lineVertices.add(x2, y2, z0);
				drawGroup.lineTexCoords.add(u1, v0);
				drawGroup.lineVertices.add(x1 + sdx, y1 + sdy, z0);
				drawGroup.lineTexCoords.add(u0, v1);
				drawGroup.lineVertices.add(x2, y2, z0);
				drawGroup.lineTexCoords.add(u1, v0);
				drawGroup.lineVertices.add(x4, y4, z0);
				drawGroup.lineTexCoords.add(u1, v1);
				drawGroup.lineVertices.add(x1 + sdx, y1 + sdy, z0);
				drawGroup.lineTexCoords.add(u0, v1);
				
				prevEdge = edge;
			}
		}
	}

	/**
	 * Each polygon's internal vertices are read three floats at a time as triangle-list positions
	 * relative to its origin. They are shifted by the origin minus the camera position; leftover
	 * floats beyond a multiple of 3 are ignored.
	 */
	private void buildPolygonVertices(DrawGroup drawGroup, Iterator<Polygon> polygonIter, PolygonStyle polygonStyle, CameraState cameraState) {
		MapPos cameraPos = cameraState.cameraPos;
		
		drawGroup.polygonVertices.clear();
		
		while (polygonIter.hasNext()) {
			Polygon.PolygonInternalState internalState = polygonIter.next().getInternalState();
			
			float ox = (float) (internalState.originPosX - cameraPos.x);
			float oy = (float) (internalState.originPosY - cameraPos.y);
			float oz = (float) -cameraPos.z;
			float[] vertices = internalState.vertices;
			int vertexCount = vertices.length / 3;
			
			for (int i = 0; i < vertexCount; i++) {
				drawGroup.polygonVertices.add(vertices[i * 3 + 0] + ox, vertices[i * 3 + 1] + oy, vertices[i * 3 + 2] + oz);
			}
		}
	}
	
	/**
	 * Builds the same shapes as draw, but sized by pickingSize or pickingWidth, with no clipping
	 * and no joins. The style is cast according to the geometry's type, so it must match. Each
	 * element's vertices get one colour that encodes its picking id.
	 */
	private void buildPickingVertices(DrawGroup drawGroup, Iterator<Geometry> geometryIter, Style style, CameraState cameraState, PickingState pickingState) {
		MapPos cameraPos = cameraState.cameraPos;

		drawGroup.pickingVertices.clear();
		drawGroup.pickingColors.clear();
		
		while (geometryIter.hasNext()) {
			Geometry geometry = geometryIter.next();

			int numVertices = 0;
			if (geometry instanceof Point) {
				Point pointElement = (Point) geometry;
				PointStyle pointStyle = (PointStyle) style;
				
				Point.PointInternalState internalState = pointElement.getInternalState();
				
				float bw = 0.5f * pointStyle.pickingSize / cameraState.zoomPow2;
				float bh = 0.5f * pointStyle.pickingSize / cameraState.zoomPow2;
				
				float cx = (float) (internalState.mapPosX - cameraPos.x);
				float cy = (float) (internalState.mapPosY - cameraPos.y);
				float cz = (float) -cameraPos.z;
				float x0 = -bw + cx, y0 = -bh + cy;
				float x1 = -bw + cx, y1 = bh + cy;
				float x2 = bw + cx, y2 = -bh + cy;
				float x3 = bw + cx, y3 = bh + cy;
				drawGroup.pickingVertices.add(x0, y0, cz);
				drawGroup.pickingVertices.add(x2, y2, cz);
				drawGroup.pickingVertices.add(x1, y1, cz);
				drawGroup.pickingVertices.add(x2, y2, cz);
				drawGroup.pickingVertices.add(x3, y3, cz);
				drawGroup.pickingVertices.add(x1, y1, cz);
				// numVertices must equal the vertices just added, so the colour array stays
				// one-to-one with the vertex array.
				numVertices = 6;
			} else if (geometry instanceof Line) {
				Line lineElement = (Line) geometry;
				LineStyle lineStyle = (LineStyle) style;
				float lw = 0.5f * lineStyle.pickingWidth / cameraState.zoomPow2;
				for (Line.EdgeInfo edge : lineElement.getInternalState().edges) {
					float x0 = (float) (edge.mapPosX1 - cameraPos.x);
					float y0 = (float) (edge.mapPosY1 - cameraPos.y);
					float z0 = (float) -cameraPos.z;
					float x1 = (float) (edge.mapPosX2 - cameraPos.x);
					float y1 = (float) (edge.mapPosY2 - cameraPos.y);
					
					float dx = (float) Math.cos(edge.rotationDeg * Const.DEG_TO_RAD);
					float dy = (float) Math.sin(edge.rotationDeg * Const.DEG_TO_RAD);
					float sdx = -lw * dx;
					float sdy = -lw * dy;
					float x2 = x0 + dx * lw, y2 = y0 + dy * lw;
					float x4 = x1 + dx * lw, y4 = y1 + dy * lw;
					drawGroup.pickingVertices.add(x0 + sdx, y0 + sdy, z0);
					drawGroup.pickingVertices.add(x2, y2, z0);
					drawGroup.pickingVertices.add(x1 + sdx, y1 + sdy, z0);
					drawGroup.pickingVertices.add(x2, y2, z0);
					drawGroup.pickingVertices.add(x4, y4, z0);
					drawGroup.pickingVertices.add(x1 + sdx, y1 + sdy, z0);
				}
				// Six vertices for each edge, matching the loop above.
				numVertices = 6 * lineElement.getInternalState().edges.size();
			} else if (geometry instanceof Polygon) {
				Polygon polygonElement = (Polygon) geometry;
				
				Polygon.PolygonInternalState internalState = polygonElement.getInternalState();
				
				float ox = (float) (internalState.originPosX - cameraPos.x);
				float oy = (float) (internalState.originPosY - cameraPos.y);
				float oz = (float) -cameraPos.z;
				float[] vertices = internalState.vertices;
				int vertexCount = vertices.length / 3;
				
				for (int i = 0; i < vertexCount; i++) {
					drawGroup.pickingVertices.add(vertices[i * 3 + 0] + ox, vertices[i * 3 + 1] + oy, vertices[i * 3 + 2] + oz);
				}
				
				numVertices = vertexCount;
			}
			
			// Every geometry is bound, even one of another type that adds no vertices. Its id is
			// encoded into RGBA and repeated once per vertex.
			int pickingID = pickingState.bindElement(geometry);
			ColorUtils.encodeIntAsColor(pickingID, pickingColor);
			
			for (int i = 0; i < numVertices; i++) {
				drawGroup.pickingColors.add(pickingColor[0], pickingColor[1], pickingColor[2], pickingColor[3]);
			}
		}
	}
}
