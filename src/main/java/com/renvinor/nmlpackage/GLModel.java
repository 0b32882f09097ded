package com.renvinor.nmlpackage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import com.renvinor.utils.ColorUtils;

/**
 * An NML model ready for OpenGL ES 1.x: the vertex arrays of its meshes in direct buffers, and
 * the GL texture of each material once the renderer has set it.
 */
public class GLModel implements ModelDrawing {
	/**
	 * One mesh: triangles drawn with the texture of one material.
	 */
	private static class GLMesh {
		final String materialId;
		final int vertexCount;
		final FloatBuffer positions;
		/** null without texture coordinates. */
		final FloatBuffer texCoords;
		/** null without vertex colours. */
		final ByteBuffer colors;
		/** Each vertex id encoded as a colour; null without vertex ids. */
		final ByteBuffer vertexIdColors;

		GLMesh(NMLPackage.Mesh mesh) {
			materialId = mesh.getMaterialId();
			vertexCount = mesh.getPositionsCount() / 3;

			positions = allocate(mesh.getPositionsCount() * 4).asFloatBuffer();
			for (float value : mesh.getPositionsList()) {
				positions.put(value);
			}
			positions.position(0);

			if (mesh.getTexCoordsCount() > 0) {
				texCoords = allocate(mesh.getTexCoordsCount() * 4).asFloatBuffer();
				for (float value : mesh.getTexCoordsList()) {
					texCoords.put(value);
				}
				texCoords.position(0);
			} else {
				texCoords = null;
			}

			if (mesh.hasColors()) {
				colors = allocate(mesh.getColors().size());
				mesh.getColors().copyTo(colors);
				colors.position(0);
			} else {
				colors = null;
			}

			if (mesh.getVertexIdsCount() > 0) {
				vertexIdColors = allocate(mesh.getVertexIdsCount() * 4);
				byte[] color = new byte[4];
				for (int vertexId : mesh.getVertexIdsList()) {
					ColorUtils.encodeIntAsColor(vertexId, color);
					vertexIdColors.put(color);
				}
				vertexIdColors.position(0);
			} else {
				vertexIdColors = null;
			}
		}

		private static ByteBuffer allocate(int size) {
			return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
		}
	}

	private final List<GLMesh> meshes;
	private final Map<String, GLTexture> textures;

	public GLModel(NMLPackage.Model model) {
		meshes = new ArrayList<GLMesh>(model.getMeshesCount());
		for (NMLPackage.Mesh mesh : model.getMeshesList()) {
			meshes.add(new GLMesh(mesh));
		}
		textures = new HashMap<String, GLTexture>();
	}

	/**
	 * Sets the texture that the meshes of the given material are drawn with.
	 */
	public void setTexture(String materialId, GLTexture texture) {
		textures.put(materialId, texture);
	}

	/**
	 * Draws every mesh as triangles. In DRAW_NORMAL a mesh is textured when its material has a
	 * loaded texture and the mesh has texture coordinates, and coloured by its vertex colours, or
	 * white without them. DRAW_CONST leaves the colour to the caller. DRAW_VERTEX_IDS colours each
	 * vertex by its id; a mesh without ids keeps the current colour. Leaves texturing and the
	 * texture coordinate and colour arrays disabled.
	 */
	@Override
	public void draw(GL10 gl, DrawMode mode) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		for (GLMesh mesh : meshes) {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mesh.positions);

			GLTexture texture = textures.get(mesh.materialId);
			if (mode == DrawMode.DRAW_NORMAL && texture != null && texture.getTextureId() != 0 && mesh.texCoords != null) {
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getTextureId());
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mesh.texCoords);
			} else {
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			}

			ByteBuffer colors = null;
			if (mode == DrawMode.DRAW_NORMAL) {
				colors = mesh.colors;
				if (colors == null) {
					gl.glColor4f(1, 1, 1, 1);
				}
			} else if (mode == DrawMode.DRAW_VERTEX_IDS) {
				colors = mesh.vertexIdColors;
			}
			if (colors != null) {
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colors);
			} else {
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			}

			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mesh.vertexCount);
		}
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
}
