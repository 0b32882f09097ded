package com.renvinor.geometry;

import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.vectorlayers.VectorLayer;

/**
 * Abstract base class for all 2D and 3D vector objects.
 * Represents any object that can be added to the vector layer.
 */
public abstract class VectorElement {
  protected Label label;
  protected StyleSet<?> styleSet;
  /**
   * An arbitrary user data associated with this element.
   */
  public Object userData;
  protected boolean visible = true;
  protected VectorLayer<?> layer;
  /**
   * Volatile because setInternalState swaps in whole states, and getInternalState reads them
   * without locking.
   */
  protected volatile InternalState internalState;

  /**
   * Constructor of the base object.
   * 
   * @param label
   *            label for the object
   * @param userData
   *            optional user data
   */
  public VectorElement(Label label, StyleSet<?> styles, Object userData) {
    this.label = label;
    this.styleSet = styles;
    this.userData = userData;
  }

  public VectorLayer<?> getLayer() {
    return layer;
  }

  /**
   * Returns the label object for the geometry.
   * 
   * @return label that was set for this geometry object
   */
  public Label getLabel() {
    return label;
  }

  public void setLabel(Label label) {
    if (label != this.label) {
      this.label = label;

      notifyLayerUpdated();
    }
  }

  public StyleSet<?> getStyleSet() {
    return styleSet;
  }


  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    if (visible != this.visible) {
      this.visible = visible;
      refreshRendering();
    }
  }


  /**
   * Attaches the element to a layer and calculates its internal state.
   * An element can be attached to only one layer.
   */
  public void attachToLayer(VectorLayer<?> layer) {
    // Reattaching to the same layer does nothing and keeps the current state.
    if (layer == this.layer) {
      return;
    }

    // An element attached to another layer must be detached first.
    if (this.layer != null) {
      throw new UnsupportedOperationException();
    }
    this.layer = layer;
    // The layer is set first because calculateInternalState reads layer.getProjection().
    calculateInternalState();
  }


  public void detachFromLayer() {
    // The internal state and zoom are kept; only the active style is cleared.
    if (internalState != null) {
      internalState.activeStyle = null;
    }
    layer = null;
  }

  /**
   * Set the active style for the given zoom level.
   * @param zoom	appropriate zoom level
   */
  public synchronized void setActiveStyle(int zoom) {
    if(internalState == null){
      return;
    }
    // The result may be null for zooms without a style. Subclasses such as Text check for
    // that.
    internalState.zoom = zoom;
    internalState.activeStyle = visible ?  styleSet.getZoomStyle(zoom) : null;
  }

  public InternalState getInternalState() {
    return internalState;
  }

  /**
   * Keeps the current zoom and active style when geometry is recalculated, so the element stays
   * styled until the next setActiveStyle.
   */
  protected synchronized void setInternalState(InternalState internalState) {
    if (this.internalState != null) {
      internalState.zoom = this.internalState.zoom;
      internalState.activeStyle = this.internalState.activeStyle;
    }
    this.internalState = internalState;
  }

  public abstract void calculateInternalState() ;
  public abstract MapPos calculateInternalClickPos(MapPos clickPos) ;
  protected void notifyLayerUpdated() {
    if(layer != null){
      layer.onElementUpdated(this); 
    } 
  }

  protected synchronized void refreshRendering() {
    if(layer != null){
      // Re-picks the style for the last zoom; does nothing while detached.
      setActiveStyle(internalState.zoom);
      Components components = layer.getComponents();
      if (components != null) {
        components.mapRenderers.getMapRenderer().requestRenderView();
      }
    }
  }


  public static class InternalState {
    public int zoom;
    /**
     * This is null until setActiveStyle runs. It stays null for zooms that have no style.
     */
    public Style activeStyle;
    /**
     * The envelope of the geometry object in internal coordinates. Useful for spatial indexing.
     */
    public final Envelope envelope;


    InternalState(Envelope envelope) {
      this.envelope = envelope;
    }
  }



}
