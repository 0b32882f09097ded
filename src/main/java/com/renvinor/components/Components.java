package com.renvinor.components;

import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.renderers.MapRenderers;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.tasks.TaskPoolThreadFactory;
import com.renvinor.ui.MapListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The parts of one map that its layers, elements and renderers share.
 */
public class Components {
  public final Options options;
  public final Layers layers;
  public final MapRenderers mapRenderers;
  /**
   * Runs the layers' visible element calculations in the background, one at a time.
   */
  public final ThreadPoolExecutor vectorTaskPool;
  /**
   * Fetches raster tiles from the layers' tile sources in the background. A new raster cull drops
   * the fetches still queued for an older view.
   */
  public final CancelableThreadPoolExecutor rasterTaskPool;
  /**
   * GL textures of the raster tiles, by full tile id.
   */
  public final TextureMemoryCache textureMemoryCache;

  private volatile MapListener mapListener;

  public Components() {
    options = new Options();
    layers = new Layers(this);
    mapRenderers = new MapRenderers(this);
    vectorTaskPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    rasterTaskPool = new CancelableThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
        new TaskPoolThreadFactory("rasterTaskPool"));
    textureMemoryCache = new TextureMemoryCache(options);
  }

  /**
   * The listener the map renderer tells of clicks, moves and frames; null for none.
   */
  public MapListener getMapListener() {
    return mapListener;
  }

  public void setMapListener(MapListener mapListener) {
    this.mapListener = mapListener;
  }
}
