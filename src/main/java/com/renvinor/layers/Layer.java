package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.projections.Projection;

/**
 * Base of all map layers: the projection of its data and, once the layer is on a map, the map's
 * components.
 */
public abstract class Layer {
  protected final Projection projection;
  protected Components components;
  protected boolean visible = true;

  protected Layer(Projection projection) {
    this.projection = projection;
  }

  public Projection getProjection() {
    return projection;
  }

  public Components getComponents() {
    return components;
  }

  /**
   * Called when the layer is added to a map (components) or removed from it (null).
   */
  public void setComponents(Components components) {
    this.components = components;
  }

  public boolean isVisible() {
    return visible;
  }
}
