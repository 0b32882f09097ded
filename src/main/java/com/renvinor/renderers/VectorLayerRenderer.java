package com.renvinor.renderers;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;

import javax.microedition.khronos.opengles.GL10;

/**
 * Adds picking and label placement to the basic layer renderer contract.
 */
public interface VectorLayerRenderer extends LayerRenderer {
    // Draw elements for picking
    public void drawPicking(GL10 gl, CameraState camera, PickingState picking);
    
    // Calculate the position of the label of an element
    public MapPos calculateElementLabelPos(VectorElement element, CameraState camera, MapPos clickPos);
}
