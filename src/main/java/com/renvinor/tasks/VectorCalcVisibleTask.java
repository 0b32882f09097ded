package com.renvinor.tasks;

import com.renvinor.geometry.VectorElement;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Finds the elements of a layer that meet the visible envelope, gives each the style of the zoom,
 * hands the list to the layer and asks for a redraw.
 */
public class VectorCalcVisibleTask<T extends VectorElement> implements Runnable {
  private final VectorLayer<T> layer;
  private final Quadtree quadtree;
  private final ReentrantLock modifyLock;
  private final Envelope envelope;
  private final int zoom;

  public VectorCalcVisibleTask(VectorLayer<T> layer, Quadtree quadtree, ReentrantLock modifyLock, Envelope envelope, int zoom) {
    this.layer = layer;
    this.quadtree = quadtree;
    this.modifyLock = modifyLock;
    this.envelope = envelope;
    this.zoom = zoom;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void run() {
    List<T> candidates;
    modifyLock.lock();
    try {
      candidates = quadtree.query(envelope);
    } finally {
      modifyLock.unlock();
    }
    // The quadtree gives every element of the nodes it visits; keep those that really meet the view.
    List<T> visible = new ArrayList<T>();
    for (T element : candidates) {
      VectorElement.InternalState state = element.getInternalState();
      if (state != null && state.envelope.intersects(envelope)) {
        element.setActiveStyle(zoom);
        visible.add(element);
      }
    }
    layer.setVisibleElementsList(visible);
    if (layer.getComponents() != null) {
      layer.getComponents().mapRenderers.getMapRenderer().requestRenderView();
    }
  }
}
