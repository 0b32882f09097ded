package com.renvinor.ui;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * Base of the labels that can be attached to vector elements. The map shows the label of the
 * selected element as a texture that drawMarkerLabel draws.
 */
public abstract class Label {
	private TextureInfo textureInfo;

	/**
	 * Draws the label into a texture. Sizes are in pixels.
	 */
	public abstract TextureInfo drawMarkerLabel();

	/**
	 * Returns a cleared texture with a power-of-two bitmap that holds width x height pixels; its
	 * texture coordinates and size cover just that area. A texture of the same size is reused.
	 */
	protected TextureInfo getTextureInfo(int width, int height) {
		if (textureInfo != null && textureInfo.width == width && textureInfo.height == height && !textureInfo.bitmap.isRecycled()) {
			textureInfo.bitmap.eraseColor(0);
			return textureInfo;
		}
		final int textureWidth = Utils.upperPow2(width);
		final int textureHeight = Utils.upperPow2(height);
		final float u = (float) width / textureWidth;
		final float v = (float) height / textureHeight;
		final Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		textureInfo = new TextureInfo(bitmap, new float[] { 0, v, u, v, 0, 0, u, 0 }, width, height);
		return textureInfo;
	}

	/**
	 * Called when the label is shown at screen position x, y (y counted from the bottom).
	 */
	public void onShow(GLSurfaceView view, float x, float y) {
	}

	/**
	 * Called when the label is hidden.
	 */
	public void onHide(GLSurfaceView view) {
	}

	/**
	 * Tells whether the label must be drawn again.
	 */
	public boolean isDirty() {
		return false;
	}

	/**
	 * Gets the touches on the map while the label is shown; returns true for a touch it handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
