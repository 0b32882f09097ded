/*
 * Contract for a layer renderer: synchronize with GL, report state, release resources, draw for a
 * camera.
 */
package com.renvinor.renderers;

import javax.microedition.khronos.opengles.GL10;

public interface LayerRenderer {
	public void synchronize(GL10 gl);
	public boolean isSynchronized();
	public boolean isZOrdered();
	public void dispose(GL10 gl);
	
	public void draw(GL10 gl, CameraState cameraState);
}
