package com.renvinor.tasks;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.layers.Layer;
import com.renvinor.renderers.CameraState;
import com.renvinor.renderers.MapRenderer3DFlat;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;


/**
 * Starts the visible element calculation of each visible vector layer for the envelope the last
 * frame's view covers on the ground and the zoom level of the view (the zoom rounded down).
 */
public class VectorCullTask implements Runnable {
	private final boolean firstCullCalculation;
	private final Components components;

	/**
	 * @param firstCullCalculation the first cull after the renderer (re)started: calculations
	 *            queued before are kept; later culls drop the calculations of an older view
	 */
	public VectorCullTask(boolean firstCullCalculation, Components components) {
		this.firstCullCalculation = firstCullCalculation;
		this.components = components;
	}

	@Override
	public void run() {
		MapRenderer3DFlat renderer = (MapRenderer3DFlat) components.mapRenderers.getMapRenderer();
		renderer.startedVectorCull();
		try {
			if (!firstCullCalculation) {
				components.vectorTaskPool.getQueue().clear();
			}
			MapPos[] corners = renderer.getGroundCorners();
			CameraState camera = renderer.getCameraState();
			if (corners == null || camera == null) {
				return;
			}
			Envelope envelope = new Envelope();
			for (MapPos corner : corners) {
				envelope.expandToInclude(corner.x, corner.y);
			}
			int zoomLevel = (int) Math.floor(camera.zoom);

			for (Layer layer : components.layers.getLayers()) {
				if (layer instanceof VectorLayer && layer.isVisible()) {
					((VectorLayer<?>) layer).calculateVisibleElements(envelope, zoomLevel);
				}
			}
		} finally {
			renderer.finishedVectorCull();
		}
	}
}
