package com.renvinor.renderers;

import com.renvinor.components.Components;

/**
 * Holds the map renderer of one map.
 */
public class MapRenderers {
  private final Components components;
  private MapRenderer mapRenderer;

  public MapRenderers(Components components) {
    this.components = components;
  }

  public MapRenderer getMapRenderer() {
    return mapRenderer;
  }
}
