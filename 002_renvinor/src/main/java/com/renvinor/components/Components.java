package com.renvinor.components;

import com.renvinor.renderers.MapRenderers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The parts of one map that its layers, elements and renderers share.
 */
public class Components {
  public final MapRenderers mapRenderers;
  /**
   * Runs the layers' visible element calculations in the background, one at a time.
   */
  public final ThreadPoolExecutor vectorTaskPool;

  public Components() {
    mapRenderers = new MapRenderers(this);
    vectorTaskPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
  }
}
