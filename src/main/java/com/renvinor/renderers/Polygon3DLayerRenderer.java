/*
 * Draws a layer's visible 3D polygons as colored triangles, rebuilding camera-relative vertex and
 * color buffers from the layer on every draw and picking pass. It holds no GL objects, so
 * synchronize and dispose do nothing and it always reports itself synchronized. Picking reuses the
 * same vertices with a second color buffer, in which every vertex of a polygon carries the color
 * that encodes the polygon's picking id.
 */
package com.renvinor.renderers;

import com.renvinor.components.Color;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.Polygon3D;
import com.renvinor.geometry.VectorElement;
import com.renvinor.style.Style;
import com.renvinor.utils.ByteVertexBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.Polygon3DLayer;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Polygon3DLayerRenderer implements VectorLayerRenderer {
	private final Polygon3DLayer layer;
	/**
	 * Reused across frames and refilled by buildBuffers: three floats per vertex here, and four
	 * bytes per vertex in each color buffer.
	 */
	private FloatVertexBuffer polygonVertices = new FloatVertexBuffer();
	private ByteVertexBuffer polygonColors = new ByteVertexBuffer();
	private ByteVertexBuffer pickingColors = new ByteVertexBuffer();
	private byte[] pickingColor = new byte[4];
	
	public Polygon3DLayerRenderer(Polygon3DLayer layer) {
		this.layer = layer;
	}
	
	@Override
	public void synchronize(GL10 gl) {		
	}
	
	@Override
	public boolean isSynchronized() {
		return true;
	}
	
	@Override
	public void dispose(GL10 gl) {
	}
	
	@Override
	public boolean isZOrdered() {
		return true;
	}

	@Override
	public void draw(GL10 gl, CameraState camera) {
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		buildBuffers(camera, null);

		// Draw vertex data in batch
		int batchSize = GLUtils.getMaxVertexBufferSize(gl);
		// Draws in slices no larger than the GL vertex limit, stepping three floats and four color
		// bytes per vertex. Example: a limit of 1000 with 2500 vertices gives draws of 1000, 1000
		// and 500 vertices, starting at vertices 0, 1000 and 2000.
		for (int vertexOffset = 0; vertexOffset < (polygonVertices.size() / 3); vertexOffset += batchSize) {
			int vertexCount = Math.min(batchSize, polygonVertices.size() / 3 - vertexOffset);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, polygonVertices.build(vertexOffset * 3, vertexCount * 3));
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, polygonColors.build(vertexOffset * 4, vertexCount * 4));
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
		}
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	@Override
	public MapPos calculateElementLabelPos(VectorElement element, CameraState camera, MapPos clickPos) {
		// Return polygon label position as element position
		if (element instanceof Polygon3D) {
			return ((Polygon3D) element).getInternalState().labelMapPos;
		} else {
			return clickPos;
		}
	}

	@Override
	public void drawPicking(GL10 gl, CameraState camera, PickingState state) {
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		buildBuffers(camera, state);

		// Draw vertex data in batch
		int batchSize = GLUtils.getMaxVertexBufferSize(gl);
		for (int vertexOffset = 0; vertexOffset < (polygonVertices.size() / 3); vertexOffset += batchSize) {
			int vertexCount = Math.min(batchSize, polygonVertices.size() / 3 - vertexOffset);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, polygonVertices.build(vertexOffset * 3, vertexCount * 3));
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			// Same slicing, but with the picking colors, which buildBuffers fills only when given
			// a picking state.
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, pickingColors.build(vertexOffset * 4, vertexCount * 4));
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
		}
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	private void buildBuffers(CameraState camera, PickingState state) {
		List<Polygon3D> polygons = layer.getVisibleElements();
		if (polygons == null) {
			polygons = new ArrayList<Polygon3D>();
		}
		
		MapPos cameraPos = camera.cameraPos;
		polygonVertices.clear();
		polygonColors.clear();
		pickingColors.clear();
		for (Polygon3D polygon : polygons) {
			Style style = polygon.getInternalState().activeStyle;
			// A polygon without an active style adds neither vertices nor colors.
			if (style == null) {
				continue;
			}

			MapPos originMapPos = polygon.getInternalState().originMapPos;
			float dx = (float) (originMapPos.x - cameraPos.x);
			float dy = (float) (originMapPos.y - cameraPos.y);
			float dz = (float) (originMapPos.z - cameraPos.z);

			// Vertices
			float[] vertices = polygon.getInternalState().vertices;
			// Vertices are stored relative to the polygon origin. Adding origin minus camera,
			// computed in double, makes them camera-relative; a trailing partial triple is
			// ignored.
			for (int i = 0; i + 3 <= vertices.length; i += 3) {
				polygonVertices.add(vertices[i + 0] + dx, vertices[i + 1] + dy, vertices[i + 2] + dz);
			}

			// Default color from the style plus variations
			Color color = style.color;
			float[] colorDeltas = polygon.getInternalState().colors;
			// Adds one color per entry in colors, which must match the vertex count because both
			// buffers are sliced by the same vertex offset. RGB is premultiplied by alpha and
			// scaled by the delta: for r = 1, a = 0.5 and delta 0.8, the red byte is 102 and the
			// alpha byte is 127.
			for (int i = 0; i < colorDeltas.length; ++i) {
				float dcolor = colorDeltas[i] * color.a * 255.0f;
				polygonColors.add((byte) (color.r * dcolor), 
								  (byte) (color.g * dcolor),
								  (byte) (color.b * dcolor),
								  (byte) (color.a * 255.0f));
			}

			// Each polygon is bound once per picking pass and all its vertices get that id's
			// color, so any triangle hit resolves to this polygon.
			if (state != null) {
				int id = state.bindElement(polygon);
				ColorUtils.encodeIntAsColor(id, pickingColor);
				for (int i = 0; i < colorDeltas.length; ++i) {
					pickingColors.add(pickingColor[0], pickingColor[1], pickingColor[2], pickingColor[3]);
				}
			}
		}
	}
}
