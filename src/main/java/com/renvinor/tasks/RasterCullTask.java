package com.renvinor.tasks;

import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.layers.Layer;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.CameraState;
import com.renvinor.renderers.MapRenderer3DFlat;
import com.renvinor.utils.Const;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the tiles each visible raster layer needs for the last frame's view and hands them to the
 * layer as its visible tiles. Tiles near the camera come from the zoom level of the view (the
 * zoom rounded, within the layer's zoom range); farther ones, in a tilted view, from one level
 * lower for each doubling of their distance. A tile whose texture is not loaded is fetched in the
 * background (nearest to the focus point first) and, until it arrives, drawn from the nearest
 * loaded parent up to Const.NR_OF_TEX_COORD_LEVELS - 1 levels up, with the texture coordinates of
 * its part of the parent.
 */
public class RasterCullTask implements Runnable {
	private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

	private final boolean firstCullCalculation;
	private final Components components;
	private final FloatBuffer[][] texBufs;

	private Geometry footprint;
	private MapPos cameraPos;
	private MapPos focusPoint;
	private double cameraDistance;

	/**
	 * @param firstCullCalculation the first cull after the renderer (re)started: fetches queued
	 *            before are kept; later culls drop the fetches an older view queued
	 * @param texBufs the renderer's texture coordinates of tile parts (MapRenderer3DFlat.texBufs)
	 */
	public RasterCullTask(boolean firstCullCalculation, Components components, FloatBuffer[][] texBufs) {
		this.firstCullCalculation = firstCullCalculation;
		this.components = components;
		this.texBufs = texBufs;
	}

	@Override
	public void run() {
		MapRenderer3DFlat renderer = (MapRenderer3DFlat) components.mapRenderers.getMapRenderer();
		renderer.startedRasterCull();
		try {
			if (!firstCullCalculation) {
				List<Runnable> dropped = new ArrayList<Runnable>();
				components.rasterTaskPool.getQueue().drainTo(dropped);
				for (Runnable task : dropped) {
					((RasterFetchTask) task).cancel();
				}
			}

			MapPos[] corners = renderer.getGroundCorners();
			CameraState camera = renderer.getCameraState();
			if (corners == null || camera == null) {
				return;
			}
			Coordinate[] ring = new Coordinate[corners.length + 1];
			for (int i = 0; i < corners.length; i++) {
				ring[i] = new Coordinate(corners[i].x, corners[i].y);
			}
			ring[corners.length] = ring[0];
			footprint = GEOMETRY_FACTORY.createPolygon(GEOMETRY_FACTORY.createLinearRing(ring), null).convexHull();
			cameraPos = camera.cameraPos;
			focusPoint = camera.focusPoint;
			double dx = cameraPos.x - focusPoint.x;
			double dy = cameraPos.y - focusPoint.y;
			cameraDistance = Math.sqrt(dx * dx + dy * dy + cameraPos.z * cameraPos.z);
			int zoomLevel = Math.round(camera.zoom);

			for (Layer layer : components.layers.getLayers()) {
				if (layer instanceof RasterLayer && layer.isVisible()) {
					cullLayer((RasterLayer) layer, zoomLevel);
				}
			}
		} finally {
			renderer.finishedRasterCull();
		}
	}

	private void cullLayer(RasterLayer layer, int zoomLevel) {
		List<RasterLayer.TileDrawData> tiles = new ArrayList<RasterLayer.TileDrawData>();
		List<MapTile> fetches = new ArrayList<MapTile>();
		if (zoomLevel >= layer.getMinZoom()) {
			int baseZoom = Math.min(zoomLevel, layer.getMaxZoom());
			collectTiles(layer, new MapTile(0, 0, 0), baseZoom, tiles, fetches);
		}
		layer.setVisibleTiles(tiles);

		// Nearest to the focus point first.
		Collections.sort(fetches, new Comparator<MapTile>() {
			@Override
			public int compare(MapTile tile1, MapTile tile2) {
				return Double.compare(distanceToFocus(tile1), distanceToFocus(tile2));
			}
		});
		for (MapTile tile : fetches) {
			components.rasterTaskPool.execute(new RasterFetchTask(layer, tile, layer.getFullTileId(tile), components));
		}
	}

	private void collectTiles(RasterLayer layer, MapTile tile, int baseZoom, List<RasterLayer.TileDrawData> tiles, List<MapTile> fetches) {
		Envelope bounds = getBounds(tile);
		if (!footprint.intersects(GEOMETRY_FACTORY.toGeometry(bounds))) {
			return;
		}
		if (tile.zoom < getTargetZoom(layer, bounds, baseZoom)) {
			for (int i = 0; i < 4; i++) {
				collectTiles(layer, new MapTile(tile.x * 2 + (i & 1), tile.y * 2 + (i >> 1), tile.zoom + 1), baseZoom, tiles, fetches);
			}
			return;
		}

		TextureMemoryCache cache = components.textureMemoryCache;
		long fullTileId = layer.getFullTileId(tile);
		if (cache.get(fullTileId) != 0) {
			tiles.add(new RasterLayer.TileDrawData(fullTileId, bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(), texBufs[0][0]));
			return;
		}
		if (layer.startFetch(fullTileId)) {
			fetches.add(tile);
		}
		// The nearest loaded parent stands in, with the texture coordinates of this tile's part.
		for (int level = 1; level < Const.NR_OF_TEX_COORD_LEVELS && level <= tile.zoom; level++) {
			MapTile parent = new MapTile(tile.x >> level, tile.y >> level, tile.zoom - level);
			long parentId = layer.getFullTileId(parent);
			if (cache.get(parentId) != 0) {
				int mask = (1 << level) - 1;
				FloatBuffer texBuf = texBufs[level][((tile.y & mask) << level) + (tile.x & mask)];
				tiles.add(new RasterLayer.TileDrawData(parentId, bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(), texBuf));
				return;
			}
		}
	}

	/**
	 * The zoom level tiles at these bounds come from: the base zoom, one less for each doubling
	 * of their distance from the camera beyond the camera's distance from the focus point.
	 */
	private int getTargetZoom(RasterLayer layer, Envelope bounds, int baseZoom) {
		double nearestX = Math.max(bounds.getMinX(), Math.min(bounds.getMaxX(), cameraPos.x));
		double nearestY = Math.max(bounds.getMinY(), Math.min(bounds.getMaxY(), cameraPos.y));
		double dx = nearestX - cameraPos.x;
		double dy = nearestY - cameraPos.y;
		double distance = Math.sqrt(dx * dx + dy * dy + cameraPos.z * cameraPos.z);
		int drop = (int) Math.floor(Math.log(Math.max(1, distance / cameraDistance)) / Math.log(2));
		return Math.max(layer.getMinZoom(), baseZoom - drop);
	}

	private static Envelope getBounds(MapTile tile) {
		double tileSize = 2 * Const.UNIT_SIZE / (double) (1L << tile.zoom);
		double minX = -Const.UNIT_SIZE + tile.x * tileSize;
		double maxY = Const.UNIT_SIZE - tile.y * tileSize;
		return new Envelope(minX, minX + tileSize, maxY - tileSize, maxY);
	}

	private double distanceToFocus(MapTile tile) {
		Envelope bounds = getBounds(tile);
		double dx = bounds.centre().x - focusPoint.x;
		double dy = bounds.centre().y - focusPoint.y;
		return dx * dx + dy * dy;
	}
}
