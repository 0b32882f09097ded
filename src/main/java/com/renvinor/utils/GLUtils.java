package com.renvinor.utils;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL helpers shared by the renderers: vertex batch size, textures from bitmaps, a unit quad.
 */
public class GLUtils {
	/**
	 * GL_MAX_ELEMENTS_VERTICES: not named in GL10, answered by drivers that know it.
	 */
	private static final int GL_MAX_ELEMENTS_VERTICES = 0x80E8;
	/**
	 * Used when the driver does not answer: the most vertices 16-bit indices can address.
	 */
	private static final int DEFAULT_MAX_VERTEX_BUFFER_SIZE = 65535;

	/**
	 * Quad from -0.5 to 0.5 in x and y at z 0, corners in texCoords order: bottom-left,
	 * bottom-right, top-left, top-right, drawn as a triangle strip.
	 */
	private static final FloatBuffer QUAD_VERTICES;
	static {
		float[] quad = { -0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0 };
		QUAD_VERTICES = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		QUAD_VERTICES.put(quad);
		QUAD_VERTICES.position(0);
	}

	/**
	 * The most vertices one draw call should take. Renderers split bigger arrays into draws of
	 * this size.
	 */
	public static int getMaxVertexBufferSize(GL10 gl) {
		int[] value = new int[1];
		gl.glGetIntegerv(GL_MAX_ELEMENTS_VERTICES, value, 0);
		return value[0] > 0 ? value[0] : DEFAULT_MAX_VERTEX_BUFFER_SIZE;
	}

	/**
	 * Makes a new texture from the bitmap's pixels (RGBA bytes, premultiplied, first row at t = 0)
	 * with linear filtering. The texture is left bound, so the caller may set more parameters.
	 * 
	 * @return the texture id
	 */
	public static int buildTexture(GL10 gl, Bitmap bitmap) {
		int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// Pixels are read as ARGB ints, which does not depend on how the bitmap lays out its memory,
		// and stored as RGBA bytes with the colour premultiplied by alpha.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		for (int color : argb) {
			int alpha = color >>> 24;
			pixels.put((byte) (((color >> 16) & 0xff) * alpha / 255));
			pixels.put((byte) (((color >> 8) & 0xff) * alpha / 255));
			pixels.put((byte) ((color & 0xff) * alpha / 255));
			pixels.put((byte) alpha);
		}
		pixels.position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
		return textureIds[0];
	}

	public static void deleteTexture(GL10 gl, int textureId) {
		gl.glDeleteTextures(1, new int[] { textureId }, 0);
	}

	/**
	 * Draws the unit quad with the current matrices, colour, texture and texture coordinate
	 * pointer (four coordinates, in the quad's corner order).
	 */
	public static void drawQuad(GL10 gl) {
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, QUAD_VERTICES);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
