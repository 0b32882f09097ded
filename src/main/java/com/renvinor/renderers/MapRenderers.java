package com.renvinor.renderers;

import com.renvinor.components.Components;

/**
 * Holds the map renderer of one map. The renderer is created on first use, of the kind the
 * options ask for: MapRenderer3DFlatStereo in stereo mode, MapRenderer3DFlat otherwise.
 */
public class MapRenderers {
  private final Components components;
  private MapRenderer mapRenderer;

  public MapRenderers(Components components) {
    this.components = components;
  }

  public synchronized MapRenderer getMapRenderer() {
    if (mapRenderer == null) {
      if (components.options.isStereoMode()) {
        mapRenderer = new MapRenderer3DFlatStereo(components);
      } else {
        mapRenderer = new MapRenderer3DFlat(components);
      }
    }
    return mapRenderer;
  }
}
