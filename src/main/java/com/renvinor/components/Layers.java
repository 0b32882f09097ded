package com.renvinor.components;

import com.renvinor.layers.Layer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The layers of one map, drawn in the order they were added. Adding a layer hands it the map's
 * components; removing it takes them back. The list may be read from any thread.
 */
public class Layers {
  private final Components components;
  private final List<Layer> layers = new CopyOnWriteArrayList<Layer>();

  Layers(Components components) {
    this.components = components;
  }

  public void addLayer(Layer layer) {
    if (layers.contains(layer)) {
      return;
    }
    layer.setComponents(components);
    layers.add(layer);
    components.mapRenderers.getMapRenderer().frustumChanged();
  }

  public void removeLayer(Layer layer) {
    if (layers.remove(layer)) {
      layer.setComponents(null);
      components.mapRenderers.getMapRenderer().frustumChanged();
    }
  }

  /**
   * The layers in drawing order. The list does not change when layers are added or removed later.
   */
  public List<Layer> getLayers() {
    return new CopyOnWriteArrayList<Layer>(layers);
  }
}
