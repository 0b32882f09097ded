package com.renvinor.rasterlayers;

import android.graphics.Bitmap;

import com.renvinor.components.Color;
import com.renvinor.components.MapTile;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.utils.Const;

import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A layer of map tiles. The library's caller extends it with the tile source: fetchTile hands back
 * the bitmap of one tile. The library finds the tiles the view needs (RasterCullTask), fetches
 * the missing ones in the background, turns them into textures and draws them
 * (RasterLayerRenderer).
 * <p>
 * Tiles split the world square -Const.UNIT_SIZE .. Const.UNIT_SIZE (internal coordinates) into
 * 2^zoom x 2^zoom tiles; column x counts from the west, row y from the north.
 */
public abstract class RasterLayer extends Layer {
	/**
	 * One tile to draw: the texture's full tile id, the area it covers in internal coordinates and
	 * the texture coordinates of its four corners (in the order minX/minY, maxX/minY, minX/maxY,
	 * maxX/maxY). A tile whose texture is not loaded yet is drawn with the texture of a loaded
	 * parent, and then texBuf addresses its part of the parent.
	 */
	public static class TileDrawData {
		public final long fullTileId;
		public final double minX;
		public final double minY;
		public final double maxX;
		public final double maxY;
		public final FloatBuffer texBuf;

		public TileDrawData(long fullTileId, double minX, double minY, double maxX, double maxY, FloatBuffer texBuf) {
			this.fullTileId = fullTileId;
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
			this.texBuf = texBuf;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof TileDrawData)) {
				return false;
			}
			TileDrawData other = (TileDrawData) o;
			return fullTileId == other.fullTileId && minX == other.minX && minY == other.minY && maxX == other.maxX
					&& maxY == other.maxY && texBuf == other.texBuf;
		}

		@Override
		public int hashCode() {
			return (int) (fullTileId ^ (fullTileId >>> 32)) * 31 + Double.valueOf(minX + minY).hashCode();
		}
	}

	/**
	 * A fetched tile bitmap waiting to become a texture on the GL thread.
	 */
	public static class FetchedTile {
		public final long fullTileId;
		public final Bitmap bitmap;

		FetchedTile(long fullTileId, Bitmap bitmap) {
			this.fullTileId = fullTileId;
			this.bitmap = bitmap;
		}
	}

	private static final AtomicInteger nextId = new AtomicInteger();

	private final int id = nextId.getAndIncrement();
	protected final int minZoom;
	protected final int maxZoom;
	private volatile Color tileColor = new Color(0xffffffff);
	private volatile boolean tileFading = true;
	private volatile List<TileDrawData> visibleTiles;

	private final Set<Long> pendingTiles = new HashSet<Long>();
	private final ConcurrentLinkedQueue<FetchedTile> fetchedTiles = new ConcurrentLinkedQueue<FetchedTile>();

	/**
	 * @param projection the projection of the tile source
	 * @param minZoom the lowest zoom the source has tiles for
	 * @param maxZoom the highest zoom the source has tiles for; closer views enlarge its tiles
	 */
	protected RasterLayer(Projection projection, int minZoom, int maxZoom) {
		super(projection);
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}

	/**
	 * The tile source: returns the bitmap of one tile, or null if the source has none. Called on a
	 * background thread, once for each tile the view needs that is not in the texture cache.
	 */
	public abstract Bitmap fetchTile(MapTile tile);

	public int getMinZoom() {
		return minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	/**
	 * The layer's id, different for every raster layer; its tiles' full ids are made from it.
	 */
	public int getId() {
		return id;
	}

	/**
	 * The tile's id in the texture cache: the layer id times Const.TILE_ID_OFFSET plus the tile's
	 * number among all tiles of zooms 0 to its own (zoom 0 is 0, zoom 1 is 1 to 4, and so on).
	 */
	public long getFullTileId(MapTile tile) {
		long tilesAbove = ((1L << (2 * tile.zoom)) - 1) / 3;
		long tileId = tilesAbove + ((long) tile.y << tile.zoom) + tile.x;
		return id * Const.TILE_ID_OFFSET + tileId;
	}

	/**
	 * The colour the tiles are multiplied with (not premultiplied); its alpha makes the layer
	 * translucent, which also turns fading off.
	 */
	public Color getTileColor() {
		return tileColor;
	}

	public void setTileColor(Color tileColor) {
		this.tileColor = tileColor;
		requestRender();
	}

	/**
	 * Whether new tiles fade in over the old ones (if Options allows fading).
	 */
	public boolean isTileFading() {
		return tileFading;
	}

	public void setTileFading(boolean tileFading) {
		this.tileFading = tileFading;
	}

	/**
	 * The tiles of the last cull, or null before the first. A cull that finds the same tiles keeps
	 * the old list object, so the renderer only fades when the tiles change.
	 */
	public List<TileDrawData> getVisibleTiles() {
		return visibleTiles;
	}

	public void setVisibleTiles(List<TileDrawData> visibleTiles) {
		if (!visibleTiles.equals(this.visibleTiles)) {
			this.visibleTiles = visibleTiles;
		}
	}

	/**
	 * Marks the tile as being fetched. Returns false if it already is, so each tile is fetched
	 * once until it has arrived or its fetch was cancelled.
	 */
	public boolean startFetch(long fullTileId) {
		synchronized (pendingTiles) {
			return pendingTiles.add(fullTileId);
		}
	}

	/**
	 * Forgets a fetch that was dropped before it ran.
	 */
	public void cancelFetch(long fullTileId) {
		synchronized (pendingTiles) {
			pendingTiles.remove(fullTileId);
		}
	}

	/**
	 * Queues a fetched bitmap for the GL thread. A tile the source has no bitmap for (null) stays
	 * marked as fetched, so it is not asked for again.
	 */
	public void addFetchedTile(long fullTileId, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		fetchedTiles.add(new FetchedTile(fullTileId, bitmap));
		requestRender();
	}

	/**
	 * Takes the next fetched tile, or null when none waits. The tile's fetch is then finished.
	 */
	public FetchedTile pollFetchedTile() {
		FetchedTile fetchedTile = fetchedTiles.poll();
		if (fetchedTile != null) {
			cancelFetch(fetchedTile.fullTileId);
		}
		return fetchedTile;
	}

	private void requestRender() {
		if (components != null) {
			components.mapRenderers.getMapRenderer().requestRenderView();
		}
	}
}
