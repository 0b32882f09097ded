package com.renvinor.renderers;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MutableVector;
import com.renvinor.log.Log;
import com.renvinor.tasks.RasterCullTask;
import com.renvinor.tasks.VectorCullTask;
import com.renvinor.utils.Const;
import com.renvinor.utils.Matrix;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

/**
 * 3D stereoscopic (3D with 3D viewing / glasses required) renderer. Supports HTC/Real3D
 * devices.
 * 
 *
 */
public class MapRenderer3DFlatStereo extends MapRenderer3DFlat {
    /**
     * With ASPECT_RATIO 1, the stereo aspect is plain this.width / this.height. EYE_SEPARATION
     * 0.04 over FOCAL_LENGTH 4 makes the frustum shift in drawEye near / 100 per unit of stereo
     * strength.
     */
    private static final float ASPECT_RATIO = 1f;
    private static final float FOCAL_LENGTH = 4.0f;
    private static final float EYE_SEPARATION = 4.0f / 100.0f;

    private static final int LEFT_SIDE = 0;
    private static final int RIGHT_SIDE = 1;

    private final double[] modelviewMatrix1Dbl = new double[16];
    private final double[] modelviewMatrix2Dbl = new double[16];

    private final float[] localMVMatrix1 = new float[16];
    private final float[] localMVMatrix2 = new float[16];

    private final float[] projectionMatrix1 = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0};
    private final float[] projectionMatrix2 = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0};
    
    private final MutableVector cameraOffset = new MutableVector();

    private int matricesChangeCount;

    private boolean supported = false;
    
    public MapRenderer3DFlatStereo(Components components) {
        super(components);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Screen size has changed
        supported = switchToHtc3d(view.getHolder().getSurface(), width,  height);
        if (!supported) {
            supported = switchToReal3d(view.getHolder(), width,  height);
        }
        
        super.onSurfaceChanged(gl, width, height);
        // This is recomputed after the superclass call so that, in stereo, these are the last
        // values written and drawEye uses them.
        if (supported) {
            // Update aspect ratio, halfFov, etc
            aspect = this.width / this.height / ASPECT_RATIO;
            halfFovTanX = Const.HALF_FOV_TAN_Y * aspect;
            halfFovCosXY = Const.HALF_FOV_COS_Y * (float)Math.cos(Math.atan(halfFovTanX));
        }
    }

    /**
     * Builds a frame to render. This implementation performs the actual drawing
     * into GL surface.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Fall back for the super-class
        if (!supported) {
            // In mono, the superclass draws the whole frame and none of the per-eye work below
            // runs.
            super.onDrawFrame(gl);
            return;
        }
        
        redrawPending = false;
        frameStartTime = System.currentTimeMillis();

        rSelectedVectorElement = selectedVectorElement;
        updateRendererState(gl);

        // Zoom levels
        updateZoomLevels(gl);

        // Update matrices
        updateCamera();
        updateMatrices();
        updateFrustum();

        loadMatrices(gl);
        
        // Finally prepare eye matrices - after regular matrix update (once after calculation is complete)
        if (matricesChanged) {
            // Eye matrices must come after updateCamera and updateMatrices because they read the
            // new camera state. They also overwrite the shared modelviewMatrix, modelviewMatrixDbl
            // and localMVMatrixDbl, which hold the right eye's values afterwards. Setting the
            // count to 1 lets both following calls run.
            matricesChangeCount = 1;
            
            updateEyeMatrices(gl, LEFT_SIDE);
            updateEyeMatrices(gl, RIGHT_SIDE);
        }
        
        updateRasterTextures(gl);
        
        updateVectorLayers(gl);

        // Start external calculation to a new thread if frustum or raster
        // planes were changed or texture atlases were modified
        if ((calculateRasterCull || tileTextureCreateCount > 0) && !calculatingRasterCull) {
            // Set before queuing, so that a cull that ends at once still clears it.
            calculatingRasterCull = true;
            rendererTaskPool.execute(new RasterCullTask(firstCullCalculation, components, texBufs));
            // The texture count is reset only when a raster cull is queued. The calculating* flags
            // keep a second task of either kind from being queued until they are cleared.
            tileTextureCreateCount = 0;
        }
        if (calculateVectorCull && !calculatingVectorCull) {
            calculatingVectorCull = true;
            rendererTaskPool.execute(new VectorCullTask(firstCullCalculation, components));
        }
        firstCullCalculation = false;

        // Clear screen
        Color color = options.getClearColor();
        gl.glClearColor(color.r, color.g, color.b, color.a);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // draw main elements, "left eye"
        drawEye(gl, LEFT_SIDE);

        // draw main elements, "right eye"
        drawEye(gl, RIGHT_SIDE);

        // Overlays are drawn once, after both eyes, using the full viewport and mono matrices that
        // drawEye restores.
        drawScreenOverlays(gl);

        lastFrameTime = (int) (System.currentTimeMillis() - frameStartTime);
        if (lastFrameTime > 200) {
            Log.debug("onDrawFrame: Last frame time " + lastFrameTime + "ms");
        }

        finishFrame(gl);

        // Give time for other threads aswell
        Thread.yield();
    }
    
    /**
     * Draws one eye into its half of the screen. Each frustum is shifted sideways by half the eye
     * separation: plus for the left eye, minus for the right. Example: near 1 and strength 1 give
     * eyeSeparation 0.01, so the left eye's x range moves by +0.005.
     */
    private void drawEye(GL10 gl, int eye) {
        // eye separation, adjusted by stereo mode strength
        double eyeSeparation = near / (double) FOCAL_LENGTH * EYE_SEPARATION * options.getStereoModeStrength();
        if (eye == LEFT_SIDE) {
            gl.glViewport(0, 0, (int) widthDiv2, (int) height);

            // left side, left eye offset frustum
            double ymax = near * Const.HALF_FOV_TAN_Y;
            double ymin = -ymax;
            double xmin = ymin * aspect + 0.5d * eyeSeparation;
            double xmax = ymax * aspect + 0.5d * eyeSeparation;

            Matrix.frustumReinitializeM(projectionMatrix1, xmin, xmax, ymin, ymax, near, far);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadMatrixf(projectionMatrix1, 0);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadMatrixf(localMVMatrix1, 0);
        } else {
            gl.glViewport((int) widthDiv2, 0, (int) widthDiv2, (int) height);

            // right side, right eye offset frustum
            double ymax = near  * Const.HALF_FOV_TAN_Y;
            double ymin = -ymax;
            double xmin = ymin * aspect - 0.5d * eyeSeparation;
            double xmax = ymax * aspect - 0.5d * eyeSeparation;

            Matrix.frustumReinitializeM(projectionMatrix2, xmin, xmax, ymin, ymax, near, far);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadMatrixf(projectionMatrix2, 0);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadMatrixf(localMVMatrix2, 0);
        }

        drawBatchedLayers(gl);
        
        // Rest of the component layers
        drawRasterLayers(gl);
        drawVectorLayers(gl);
        drawModelLayers(gl);
        drawMarkerLayers(gl);
        drawTextLayers(gl);
        drawSelection(gl);

        // Reset viewport and matrices
        gl.glViewport(0, 0, (int) width, (int) height);
        gl.glMatrixMode(GL10.GL_PROJECTION);            
        gl.glLoadMatrixf(projectionMatrix, 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadMatrixf(localMVMatrix, 0);
    }

    /**
     * Builds the left or right eye modelview matrices from the current camera.
     */
    private void updateEyeMatrices(GL10 gl, int eye) {
        // The count goes from 1 to 2 on the left call and from 2 to 0 on the right call. Both eyes
        // therefore update once per change, and further calls do nothing until onDrawFrame sets it
        // to 1 again.
        if (matricesChangeCount > 0) {
            // maximum 2 update cycles
            if (matricesChangeCount > 1) {
                matricesChangeCount = 0;
            } else {
                matricesChangeCount++;
            }
            // cameraPos, focusPoint and upVector are read under the lock so both eyes see one
            // camera state. Unlocking in finally releases the lock even if a matrix call throws.
            generalLock.lock();
            try {
                // Camera offset
                int side = (eye == LEFT_SIDE ? -1 : 1);
                
                // The cross product of the view direction (focus taken at z 0) with upVector gives
                // a sideways vector, which is then normalized to unit length.
                cameraOffset.setCoords(focusPoint.x - cameraPos.x, focusPoint.y - cameraPos.y, -cameraPos.z);
                cameraOffset.crossProduct(cameraOffset, upVector);
                cameraOffset.normalize3D();
                
                // Camera and focus are shifted by the same offset, so the eyes look along parallel
                // axes 0.04 * strength apart. Convergence comes from the frustum shift in drawEye.
                cameraOffset.multiply(0.02f * options.getStereoModeStrength()); // half of 3D offset
                        
                // Calculate normal MV matrix in double format
                Matrix.setLookAtM(modelviewMatrixDbl, 
                        cameraPos.x + side * cameraOffset.x, cameraPos.y + side * cameraOffset.y, cameraPos.z + side * cameraOffset.z, 
                        focusPoint.x + side * cameraOffset.x, focusPoint.y + side * cameraOffset.y, 0 + side * cameraOffset.z, 
                        upVector.x, upVector.y, upVector.z);

                // Convert to float array
                Matrix.doubleToFloatM(modelviewMatrix, 0, modelviewMatrixDbl, 0);
                Matrix.copyM(localMVMatrixDbl, 0, modelviewMatrixDbl, 0);

                // Move vector elements to modelview origin - do it for MV matrix in doubles
                localMVOrigin[0] = cameraPos.x;
                localMVOrigin[1] = cameraPos.y;
                localMVOrigin[2] = cameraPos.z;
                localMVOrigin[3] = 0;
                Matrix.multiplyMV(localMVDelta, 0, localMVMatrixDbl, 0, localMVOrigin, 0);

                // With w = 0 above, only the rotation is applied. Adding the result to the
                // translation gives a matrix for vertices expressed relative to cameraPos, as
                // markers are, using position minus cameraPos.
                localMVMatrixDbl[12] += localMVDelta[0];
                localMVMatrixDbl[13] += localMVDelta[1];
                localMVMatrixDbl[14] += localMVDelta[2];

                // update eye's matrix
                if (eye == LEFT_SIDE) {
                    // Only the eye's own arrays keep this result; the next call overwrites the
                    // shared arrays.
                    Matrix.copyM(modelviewMatrix1Dbl, 0, modelviewMatrixDbl, 0);
                    Matrix.doubleToFloatM(localMVMatrix1, 0, localMVMatrixDbl, 0);
                } else {
                    Matrix.copyM(modelviewMatrix2Dbl, 0, modelviewMatrixDbl, 0);
                    Matrix.doubleToFloatM(localMVMatrix2, 0, localMVMatrixDbl, 0);
                }
            } finally {
                generalLock.unlock();
            }
        }
    }

    /**
     * Only checks that the DisplaySetting class and its method can be loaded; no display mode is
     * changed.
     */
    public static boolean isHTC3DSupported() {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try {
            Class<?> dsClass = loader.loadClass("com.htc.view.DisplaySetting");
            dsClass.getMethod("setStereoscopic3DFormat", Surface.class, int.class);
            return true;
        } catch (ClassNotFoundException e) {
            // silent
        } catch (SecurityException e) {
            // silent
        } catch (NoSuchMethodException e) {
            // silent
        }
        return false;
    }

    /**
     * Only loads the Real3D class; nothing is configured.
     */
    public static boolean isReal3DSupported() {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try {
            loader.loadClass("com.lge.real3d.Real3D");
            return true;
        } catch (ClassNotFoundException e) {
            // silent
        }
        return false;
    }

    /**
     * Switch to HTC 3D.
     * 
     * @param width
     *            display width
     * @param height
     *            display height
     * @return whether the config was successfully set
     */
    private static boolean switchToHtc3d(Surface surface, int width, int height) {
        try {
            // Stereo is requested only when width > height. In portrait the call still passes 0
            // and the method returns false, so the mono path is used.
            boolean stereo = width > height;

            ClassLoader loader = ClassLoader.getSystemClassLoader();
            Class<?> dsClass = loader.loadClass("com.htc.view.DisplaySetting"); 
            // non-Android classes require reflection
            Method method = dsClass.getMethod("setStereoscopic3DFormat", Surface.class, int.class);
            // A non-Boolean result throws ClassCastException in the log line. A null result fails
            // unboxing in the return when stereo is true. Both end in the catch and give false.
            Object result = method.invoke(null, surface, stereo ? 1 : 0);
    
            Log.debug("switchToHTC3D: HTC 3D stereo enabled: " + stereo + ", result: " + (Boolean) result);
            // only use stereo if resolution is wide enough
            return stereo && (Boolean) result;
        } catch (Exception e) {
            // silent recovery
            Log.debug("switchToHTC3D: exception while switching to/from stereo mode: " + e);
        }
        return false;
    }

    /**
     * Switch to/from Real 3D.
     * 
     * @param holder
     *            surface holder
     * @param width
     *            display width
     * @param height
     *            display height
     * @return whether the config was successfully set
     */
    private static boolean switchToReal3d(SurfaceHolder holder, int width, int height) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();

        try {
            // Success here depends only on orientation and on no exception being thrown; the
            // return value of setReal3DInfo is ignored.
            boolean stereo = width > height;
            Class<?> r3dClass = loader.loadClass("com.lge.real3d.Real3D");
            // non-Android classes require reflection
            Constructor<?> contructor = r3dClass.getConstructor(SurfaceHolder.class);
            Object r3d = contructor.newInstance(holder);
            Class<?> infoClass = loader.loadClass("com.lge.real3d.Real3DInfo");
            contructor = infoClass.getConstructor(boolean.class, int.class, int.class);
            Object info = contructor.newInstance(stereo, stereo ? 1 : 0, 0);
            Method method = r3dClass.getMethod("setReal3DInfo", infoClass);
            method.invoke(r3d, info);
    
            Log.debug("switchToReal3D: Real 3D stereo enabled: " + stereo);
            // only use stereo if resolution is wide enough
            return stereo;
        } catch (Exception e) {
            // silent recovery
            Log.debug("switchToReal3D: exception while switching to/from stereo mode: " + e);
        }
        return false;
    }
}
