package com.renvinor.nmlpackage;

import javax.microedition.khronos.opengles.GL10;

/**
 * Something that draws a 3D model through OpenGL ES 1.x.
 */
public interface ModelDrawing {
	/**
	 * How a model is drawn.
	 */
	enum DrawMode {
		/** Textures and vertex colours, as the model is seen. */
		DRAW_NORMAL,
		/** Geometry only, in the colour the caller has set (picking a whole model). */
		DRAW_CONST,
		/** Each vertex in the colour that encodes its vertex id (picking a part of a model). */
		DRAW_VERTEX_IDS
	}

	/**
	 * Draws the model in the current model view matrix.
	 */
	void draw(GL10 gl, DrawMode mode);
}
