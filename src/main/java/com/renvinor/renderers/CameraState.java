package com.renvinor.renderers;

import com.renvinor.components.MapPos;
import com.renvinor.components.Vector;

/**
 * The camera as one frame sees it, handed to every layer renderer. It is a snapshot: the
 * matrices are copied, so the map renderer may go on changing its own arrays.
 */
public class CameraState {
	public final MapPos cameraPos;
	public final MapPos focusPoint;
	/**
	 * The camera's up direction on the map.
	 */
	public final Vector upVector;
	public final float zoom;
	/**
	 * 2 to the power of zoom. Pixel sizes divided by it give map units.
	 */
	public final float zoomPow2;
	public final float rotationDeg;
	public final float tiltDeg;
	/**
	 * World modelview matrix (map coordinates, not relative to cameraPos), column-major.
	 */
	public final float[] modelviewMatrix;
	public final float[] projectionMatrix;
	/**
	 * projectionMatrix * modelviewMatrix, so it takes map coordinates to clip coordinates.
	 */
	public final float[] modelviewProjectionMatrix;
	public final Frustum frustum;

	public CameraState(MapPos cameraPos, MapPos focusPoint, Vector upVector, float zoom, float rotationDeg, float tiltDeg,
			float[] modelviewMatrix, float[] projectionMatrix, Frustum frustum) {
		this.cameraPos = cameraPos;
		this.focusPoint = focusPoint;
		this.upVector = upVector;
		this.zoom = zoom;
		this.zoomPow2 = (float) Math.pow(2, zoom);
		this.rotationDeg = rotationDeg;
		this.tiltDeg = tiltDeg;
		this.modelviewMatrix = modelviewMatrix.clone();
		this.projectionMatrix = projectionMatrix.clone();
		this.modelviewProjectionMatrix = new float[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				float s = 0;
				for (int k = 0; k < 4; k++) {
					s += projectionMatrix[k * 4 + row] * modelviewMatrix[col * 4 + k];
				}
				modelviewProjectionMatrix[col * 4 + row] = s;
			}
		}
		this.frustum = frustum;
	}
}
