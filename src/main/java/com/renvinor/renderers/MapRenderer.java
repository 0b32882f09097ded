/*
 * Declares, on top of GLSurfaceView.Renderer, the operations a map renderer offers: binding to a
 * GLSurfaceView, click, long-click and touch input, conversions between screen, world and map tile
 * coordinates, camera position and matrices, focus, rotation, tilt and zoom control, sky and
 * background bitmaps, cull start and finish notifications, vector element selection, kinetic
 * motion, mapping start and stop, and screen capture. The interface holds no state and fixes no
 * call order, so threading and sequencing rules belong to each implementation.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.Vector;
import com.renvinor.geometry.VectorElement;

/**
 * Interface for internal map renderer implementations.
 * 
 * 
 */
public interface MapRenderer extends GLSurfaceView.Renderer {
    
    public GLSurfaceView getView();
    public void setView(GLSurfaceView view);
    void requestRenderView();
    public void click(float x, float y);
    public void longClick(float x, float y);

    /**
     * The next overload adds a groundHeight argument; this one takes only screen coordinates.
     */
    public MapPos screenToWorld(double x, double y);
    public MapPos screenToWorld(double x, double y, float groundHeight);
    public MapPos worldToScreen(double x, double y, double z);
    public MapPos mapTileToWorld(MapTile mapTile, MapPos pos);
    public MapTile worldToMapTile(double x, double y, int zoom, MutableMapPos posOnMapOut);

    public MapPos getCameraPos();
    public MapPos getFocusPoint();
    public Vector getUpVector();

    float[] getModelviewMatrix();

    float[] getProjectionMatrix();

    public float getBestZoom0Distance();
    public float getAspectRatio();
    
    public float getNearPlane(double groundResolution);
    public float getFarPlane(double groundResolution);
    
    /**
     * This overload takes a focus point only, while the next one also takes a camera position and
     * camera height; both share the rotation, tilt and zoom values and the same three boolean
     * flags.
     */
    public void setLookAtParams(double focusGroundX, double focusGroundY, double rotation, double tilt, double zoom, boolean reAdjustCheck, boolean kineticMove, boolean mapping);
    public void setLookAtParams(double focusWorldX, double focusWorldY, double cameraWorldX, double cameraWorldY, double cameraHeight, double rotation, double tilt, double zoom, boolean reAdjustCheck, boolean kineticMove, boolean mapping);

    /**
     * Focus, rotation, tilt and zoom each follow one pattern: update* takes a value with no
     * duration, while set* and the delta methods (rotate, tilt, zoom) also take an
     * animationDuration.
     */
    public void updateFocusPoint(double dx, double dy);
    public void setFocusPoint(double focusPointX, double focusPointY, int animationDuration);

    public float getRotation();
    public void updateRotation(float rotation);
    public void setRotation(float rotation, int animationDuration);
    public void rotate(float rotationDelta, int animationDuration);

    public float getTilt();
    public void updateTilt(float tilt);    
    public void setTilt(float tilt, int animationDuration);
    public void tilt(float tiltDelta, int animationDuration);

    float getZoom();
    public void updateZoom(float zoom);    
    void setZoom(float zoom, int animationDuration);
    public void zoom(float zoomIncrement, int animationDuration);
    
    public void setViewDistance(float distance);
    public void setSkyBitmap(Bitmap skyBitmap);
    public void setBackgroundPlaneBitmap(Bitmap bitmap);
    public void setBackgroundImageBitmap(Bitmap bitmap);

    public void setGeneralLock(boolean lock);
 
    /**
     * The raster and vector cull notifications come in started/finished pairs, one pair per cull
     * kind, apart from frustumChanged and getRasterFrustumChanged.
     */
    public void frustumChanged();
    public boolean getRasterFrustumChanged();
    public void startedRasterCull();
    public void finishedRasterCull();
    public void startedVectorCull();
    public void finishedVectorCull();
        
    public boolean onTouchEvent(MotionEvent e);
    
    void horizontalTeleport(boolean moveLeft);

    public VectorElement getSelectedVectorElement();
    public void selectVectorElement(VectorElement selectedElement);
    public void deselectVectorElement();

    void resetFirstTime();
    
    void startKineticPanning();
    void stopKineticPanning();
    void startKineticRotation();
    void stopKineticRotation();
    
    public void onStartMapping();
    public void onStopMapping();
    
    /**
     * Capture is split into a request call and a separate getter that returns the Bitmap.
     */
    void requestScreenCapture();
    Bitmap getScreenCapture();
    
}
