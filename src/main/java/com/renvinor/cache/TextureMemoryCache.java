package com.renvinor.cache;

import android.graphics.Bitmap;

import com.renvinor.components.Options;
import com.renvinor.utils.GLUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL textures of raster tiles, by full tile id (RasterLayer.getFullTileId). The cache keeps its
 * entries from the least to the most recently used and holds at most Options'
 * textureMemoryCacheSize bytes of texture (4 bytes a pixel): adding beyond that deletes the least
 * recently used textures. Textures are made and deleted on the GL thread; lookups may come from
 * any thread.
 */
public class TextureMemoryCache {
	private static class Entry {
		final int textureId;
		final int size;

		Entry(int textureId, int size) {
			this.textureId = textureId;
			this.size = size;
		}
	}

	private final Options options;
	/**
	 * In insertion order, which get keeps as use order by moving the entry it finds to the end.
	 */
	private final LinkedHashMap<Long, Entry> entries = new LinkedHashMap<Long, Entry>();
	private int totalSize;

	public TextureMemoryCache(Options options) {
		this.options = options;
	}

	/**
	 * Makes a texture of the bitmap for the tile, frees least recently used textures while the
	 * cache is over its size and returns the new texture id. A texture the tile had is replaced.
	 */
	public synchronized int add(GL10 gl, long fullTileId, Bitmap bitmap) {
		int textureId = GLUtils.buildTexture(gl, bitmap);
		Entry old = entries.remove(fullTileId);
		if (old != null) {
			totalSize -= old.size;
			GLUtils.deleteTexture(gl, old.textureId);
		}
		Entry entry = new Entry(textureId, bitmap.getWidth() * bitmap.getHeight() * 4);
		entries.put(fullTileId, entry);
		totalSize += entry.size;

		// The new entry is last, so it is freed only if it alone is over the size.
		Iterator<Map.Entry<Long, Entry>> iter = entries.entrySet().iterator();
		while (totalSize > options.getTextureMemoryCacheSize() && iter.hasNext()) {
			Entry lru = iter.next().getValue();
			iter.remove();
			totalSize -= lru.size;
			GLUtils.deleteTexture(gl, lru.textureId);
		}
		return entries.containsKey(fullTileId) ? textureId : 0;
	}

	/**
	 * Returns the tile's texture id, or 0 if it has none, and marks the tile as just used.
	 */
	public synchronized int get(long fullTileId) {
		Entry entry = entries.remove(fullTileId);
		if (entry == null) {
			return 0;
		}
		entries.put(fullTileId, entry);
		return entry.textureId;
	}

	/**
	 * Returns the tile's texture id, or 0 if it has none, without changing the use order.
	 */
	public synchronized int getWithoutMod(long fullTileId) {
		Entry entry = entries.get(fullTileId);
		return entry != null ? entry.textureId : 0;
	}

	/**
	 * Forgets every texture without deleting it, for a GL context that is gone.
	 */
	public synchronized void clear() {
		entries.clear();
		totalSize = 0;
	}
}
