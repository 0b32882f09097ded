package com.renvinor.tasks;

import android.graphics.Bitmap;

import com.renvinor.components.Components;
import com.renvinor.components.MapTile;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.ui.MapListener;

/**
 * Fetches one tile from its raster layer's tile source and queues the bitmap for the GL thread.
 */
public class RasterFetchTask implements Runnable {
	private final RasterLayer layer;
	private final MapTile tile;
	private final long fullTileId;
	private final Components components;

	public RasterFetchTask(RasterLayer layer, MapTile tile, long fullTileId, Components components) {
		this.layer = layer;
		this.tile = tile;
		this.fullTileId = fullTileId;
		this.components = components;
	}

	@Override
	public void run() {
		MapListener mapListener = components.getMapListener();
		if (mapListener != null) {
			mapListener.onBackgroundTaskStartedInternal();
		}
		try {
			Bitmap bitmap = layer.fetchTile(tile);
			layer.addFetchedTile(fullTileId, bitmap);
		} finally {
			if (mapListener != null) {
				mapListener.onBackgroundTaskFinishedInternal();
			}
		}
	}

	/**
	 * Called instead of run when the fetch is dropped from the queue.
	 */
	public void cancel() {
		layer.cancelFetch(fullTileId);
	}
}
