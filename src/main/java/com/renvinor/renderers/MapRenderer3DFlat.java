package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.cache.TextureInfoCache;
import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.Options;
import com.renvinor.components.TextureInfo;
import com.renvinor.components.Vector;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.log.Log;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.tasks.RasterCullTask;
import com.renvinor.tasks.TaskPoolThreadFactory;
import com.renvinor.tasks.VectorCullTask;
import com.renvinor.ui.Label;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.Const;
import com.renvinor.utils.GLUtils;
import com.renvinor.utils.Matrix;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.MarkerLayer;
import com.renvinor.vectorlayers.NMLModelLayer;
import com.renvinor.vectorlayers.Polygon3DLayer;
import com.renvinor.vectorlayers.TextLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Mono 3D renderer of a flat map. The camera looks at a focus point on the ground (z 0) from the
 * distance the zoom gives, turned by the rotation (degrees, counter-clockwise from north) and
 * tilted by the tilt (degrees from looking straight down). At zoom z one screen pixel at the focus
 * point is ZOOM0_UNITS_PER_PIXEL / 2^z internal units, the scale Text and Label sizes use.
 * <p>
 * A frame brings the camera up to date (animations, kinetic moves), rebuilds matrices and frustum
 * when it moved, turns fetched tiles into textures, synchronizes the layer renderers, answers a
 * waiting click by a picking pass, queues the cull tasks and draws: background, raster layers,
 * the z-ordered layers batched with depth testing, vector (geometry) layers, model layers,
 * marker layers, text layers, the selected element's label and the screen overlays.
 */
public class MapRenderer3DFlat implements MapRenderer {
    /**
     * Internal units of one screen pixel at zoom 0 (Text sizes a pixel of text the same).
     */
    protected static final float ZOOM0_UNITS_PER_PIXEL = 0.006f * Const.UNIT_SIZE;
    private static final float MAX_TILT = 60;
    private static final float MAX_ZOOM = Const.MAX_SUPPORTED_ZOOM_LEVEL;
    /**
     * Near plane as a part of the camera's distance from the focus point.
     */
    private static final float NEAR_FACTOR = 0.05f;
    /**
     * Default far plane in camera distances (setViewDistance).
     */
    private static final float DEFAULT_VIEW_DISTANCE = 10;
    private static final int LONG_CLICK_TIME = 500;
    private static final float CLICK_MOVE_LIMIT = 10;
    /**
     * Tilt change in degrees per pixel of a two-finger vertical drag.
     */
    private static final float TILT_PER_PIXEL = 0.2f;
    /**
     * Kinetic speeds keep Const.PANNING_SPEED of themselves per KINETIC_DECAY_TIME ms; a kinetic
     * pan stops below KINETIC_MIN_SPEED pixels per ms, a kinetic rotation below
     * KINETIC_MIN_ROTATION degrees per ms.
     */
    private static final float KINETIC_DECAY_TIME = 100;
    private static final float KINETIC_MIN_SPEED = 0.05f;
    private static final float KINETIC_MIN_ROTATION = 0.005f;
    /**
     * Fetched tiles turned into textures per frame at most; more wait for the next frame.
     */
    private static final int MAX_TILE_TEXTURES_PER_FRAME = 8;

    private static final int KIND_RASTER = 0;
    private static final int KIND_BATCHED = 1;
    private static final int KIND_VECTOR = 2;
    private static final int KIND_MODEL = 3;
    private static final int KIND_MARKER = 4;
    private static final int KIND_TEXT = 5;

    /**
     * A value animated from one number to another over a time, easing out.
     */
    private static class Animation {
        final double from;
        final double to;
        final long startTime;
        final int duration;

        Animation(double from, double to, long startTime, int duration) {
            this.from = from;
            this.to = to;
            this.startTime = startTime;
            this.duration = duration;
        }

        double valueAt(long time) {
            double t = Math.min(1, (time - startTime) / (double) duration);
            return from + (to - from) * (1 - (1 - t) * (1 - t));
        }

        boolean isDone(long time) {
            return time - startTime >= duration;
        }
    }

    /**
     * The camera as the last frame set it, in double precision relative to cameraPos, for
     * conversions between screen and world from any thread.
     */
    private static class Projector {
        final MapPos cameraPos;
        final float width;
        final float height;
        final double[] mvp = new double[16];
        final double[] invMVP = new double[16];

        Projector(MapPos cameraPos, float width, float height, float[] projection, double[] localMV) {
            this.cameraPos = cameraPos;
            this.width = width;
            this.height = height;
            for (int col = 0; col < 4; col++) {
                for (int row = 0; row < 4; row++) {
                    double s = 0;
                    for (int k = 0; k < 4; k++) {
                        s += projection[k * 4 + row] * localMV[col * 4 + k];
                    }
                    mvp[col * 4 + row] = s;
                }
            }
            invert(invMVP, mvp);
        }

        /**
         * Unprojects window x, y (y from the top) at normalized depth ndcZ; returns x, y, z
         * relative to cameraPos.
         */
        double[] unproject(double x, double y, double ndcZ) {
            double[] v = { 2 * x / width - 1, 1 - 2 * y / height, ndcZ, 1 };
            Matrix.multiplyMV(v, 0, invMVP, 0, v, 0);
            return new double[] { v[0] / v[3], v[1] / v[3], v[2] / v[3] };
        }
    }

    private static class LayerEntry {
        final Layer layer;
        final LayerRenderer renderer;
        final int kind;

        LayerEntry(Layer layer, LayerRenderer renderer, int kind) {
            this.layer = layer;
            this.renderer = renderer;
            this.kind = kind;
        }
    }

    private static class ClickRequest {
        final float x;
        final float y;
        final boolean longClick;

        ClickRequest(float x, float y, boolean longClick) {
            this.x = x;
            this.y = y;
            this.longClick = longClick;
        }
    }

    protected final Components components;
    protected final Options options;
    protected GLSurfaceView view;
    /**
     * Runs the cull tasks, one at a time.
     */
    protected final ThreadPoolExecutor rendererTaskPool;
    /**
     * Guards the camera (focusPoint, cameraPos, upVector, rotation, tilt, zoom and their motions).
     */
    protected final ReentrantLock generalLock = new ReentrantLock();
    /**
     * Texture coordinates of the parts of a tile: texBufs[level][row * 2^level + column] covers the
     * tile's part in that column (from the west) and row (from the north) when the tile is split
     * into 2^level x 2^level parts, for levels 0 to Const.NR_OF_TEX_COORD_LEVELS - 1. Corners are
     * in RasterLayerRenderer's order.
     */
    protected final FloatBuffer[][] texBufs;

    // Camera, guarded by generalLock
    protected MapPos focusPoint = new MapPos(0, 0, 0);
    protected MapPos cameraPos = new MapPos(0, 0, 1);
    protected Vector upVector = new Vector(0, 1, 0);
    private float rotation;
    private float tilt;
    private float zoom;
    private boolean cameraChanged = true;
    private Animation focusXAnimation;
    private Animation focusYAnimation;
    private Animation rotationAnimation;
    private Animation tiltAnimation;
    private Animation zoomAnimation;
    private boolean kineticPanning;
    private boolean kineticRotating;
    private double panSpeedX;
    private double panSpeedY;
    private double rotationSpeed;
    private long lastMoveTime;
    private long lastCameraUpdateTime;

    // Screen
    protected float width = 1;
    protected float height = 1;
    protected float widthDiv2 = 0.5f;
    protected float aspect = 1;
    protected float halfFovTanX = Const.HALF_FOV_TAN_Y;
    /**
     * Cosine of the angle between the view axis and a ray through a screen corner.
     */
    protected float halfFovCosXY = Const.HALF_FOV_COS_Y * (float) Math.cos(Math.atan(Const.HALF_FOV_TAN_Y));
    private float viewDistance = DEFAULT_VIEW_DISTANCE;

    // Matrices of the frame
    protected float near;
    protected float far;
    protected boolean matricesChanged;
    /**
     * World modelview matrix (map coordinates), as float and as double.
     */
    protected final float[] modelviewMatrix = new float[16];
    protected final double[] modelviewMatrixDbl = new double[16];
    /**
     * Modelview matrix for vertices given relative to cameraPos, which is how layer renderers
     * draw; loaded into GL.
     */
    protected final double[] localMVMatrixDbl = new double[16];
    protected final float[] localMVMatrix = new float[16];
    /**
     * Scratch vectors for moving a modelview matrix to the camera-relative origin.
     */
    protected final double[] localMVOrigin = new double[4];
    protected final double[] localMVDelta = new double[4];
    protected final float[] projectionMatrix = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0};
    private volatile CameraState cameraState;
    private volatile Projector projector;
    private volatile MapPos[] groundCorners;

    // Frame state
    protected volatile boolean redrawPending;
    protected long frameStartTime;
    protected int lastFrameTime;
    private long lastFrameStartTime;
    /**
     * Seconds since the last frame, for the MapListener's drawing callbacks.
     */
    private float frameDeltaTime;
    protected VectorElement rSelectedVectorElement;
    protected volatile VectorElement selectedVectorElement;
    private volatile MapPos selectionClickPos;
    private int rasterZoomLevel = -1;
    private int vectorZoomLevel = -1;

    // Culling
    protected volatile boolean calculateRasterCull;
    protected volatile boolean calculateVectorCull;
    protected volatile boolean calculatingRasterCull;
    protected volatile boolean calculatingVectorCull;
    protected volatile boolean firstCullCalculation = true;
    protected int tileTextureCreateCount;

    // Layer renderers, used on the GL thread
    private List<LayerEntry> layerEntries = new ArrayList<LayerEntry>();
    private final Map<Layer, LayerEntry> layerEntryMap = new IdentityHashMap<Layer, LayerEntry>();
    private final TextureInfoCache styleCache = new TextureInfoCache();

    // Selection label, GL thread
    private Label labelShown;
    private TextureInfo labelTextureInfo;
    private int labelTextureId;
    private volatile float[] labelScreenRect;
    private float labelShownX = Float.NaN;
    private float labelShownY = Float.NaN;

    // Clicks and gestures
    private final List<ClickRequest> clickRequests = new ArrayList<ClickRequest>();
    private float downX;
    private float downY;
    private long downTime;
    private float lastX;
    private float lastY;
    private boolean moved;
    private boolean twoFingers;
    private double lastFingerDistance;
    private double lastFingerAngle;
    private float lastFingerMidY;
    private long lastRotateTime;

    // Backgrounds
    private volatile Bitmap skyBitmap;
    private volatile Bitmap backgroundPlaneBitmap;
    private volatile Bitmap backgroundImageBitmap;
    private volatile boolean backgroundsChanged;
    private int skyTextureId;
    private int backgroundPlaneTextureId;
    private int backgroundImageTextureId;
    private final float[] quadVerts = new float[12];
    private final float[] quadTexCoords = new float[8];
    private final FloatBuffer quadVertBuf = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final FloatBuffer quadTexCoordBuf = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    // Screen capture
    private volatile boolean screenCaptureRequested;
    private volatile Bitmap screenCapture;

    public MapRenderer3DFlat(Components components) {
        this.components = components;
        this.options = components.options;
        rendererTaskPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new TaskPoolThreadFactory("rendererTaskPool"));
        texBufs = createTexBufs();
        updateCameraPos();
    }

    private static FloatBuffer[][] createTexBufs() {
        FloatBuffer[][] texBufs = new FloatBuffer[Const.NR_OF_TEX_COORD_LEVELS][];
        for (int level = 0; level < Const.NR_OF_TEX_COORD_LEVELS; level++) {
            int n = 1 << level;
            texBufs[level] = new FloatBuffer[n * n];
            for (int row = 0; row < n; row++) {
                for (int col = 0; col < n; col++) {
                    float u0 = (float) col / n;
                    float u1 = (float) (col + 1) / n;
                    float v0 = (float) row / n;
                    float v1 = (float) (row + 1) / n;
                    // minX/minY is the part's bottom left, which is v1 (v grows downwards)
                    float[] coords = { u0, v1, u1, v1, u0, v0, u1, v0 };
                    FloatBuffer buf = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    buf.put(coords);
                    buf.position(0);
                    texBufs[level][row * n + col] = buf;
                }
            }
        }
        return texBufs;
    }

    // View

    @Override
    public GLSurfaceView getView() {
        return view;
    }

    @Override
    public void setView(GLSurfaceView view) {
        this.view = view;
    }

    @Override
    public void requestRenderView() {
        redrawPending = true;
        GLSurfaceView view = this.view;
        if (view != null) {
            view.requestRender();
        }
    }

    // GLSurfaceView.Renderer

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context has none of the old textures.
        components.textureMemoryCache.clear();
        styleCache.clear();
        layerEntries = new ArrayList<LayerEntry>();
        layerEntryMap.clear();
        labelShown = null;
        labelTextureId = 0;
        skyTextureId = 0;
        backgroundPlaneTextureId = 0;
        backgroundImageTextureId = 0;
        backgroundsChanged = true;
        resetFirstTime();

        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearDepthf(1);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        widthDiv2 = width / 2f;
        aspect = this.width / this.height;
        halfFovTanX = Const.HALF_FOV_TAN_Y * aspect;
        halfFovCosXY = Const.HALF_FOV_COS_Y * (float) Math.cos(Math.atan(halfFovTanX));
        gl.glViewport(0, 0, width, height);

        generalLock.lock();
        try {
            // The camera's distance follows the screen height.
            updateCameraPos();
        } finally {
            generalLock.unlock();
        }
        MapListener mapListener = components.getMapListener();
        if (mapListener != null) {
            mapListener.onSurfaceChanged(gl, width, height);
        }
        frustumChanged();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        redrawPending = false;
        frameStartTime = System.currentTimeMillis();

        rSelectedVectorElement = selectedVectorElement;
        updateRendererState(gl);
        updateZoomLevels(gl);

        updateCamera();
        updateMatrices();
        updateFrustum();
        loadMatrices(gl);

        updateRasterTextures(gl);
        updateVectorLayers(gl);

        startCullTasks();

        Color color = options.getClearColor();
        gl.glClearColor(color.r, color.g, color.b, color.a);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        MapListener mapListener = components.getMapListener();
        if (mapListener != null) {
            mapListener.onDrawFrameBefore3D(gl, frameDeltaTime);
            loadMatrices(gl);
        }

        drawRasterLayers(gl);
        drawBatchedLayers(gl);
        drawVectorLayers(gl);
        drawModelLayers(gl);
        drawMarkerLayers(gl);
        drawTextLayers(gl);
        drawSelection(gl);

        drawScreenOverlays(gl);

        lastFrameTime = (int) (System.currentTimeMillis() - frameStartTime);
        if (lastFrameTime > 200) {
            Log.debug("onDrawFrame: Last frame time " + lastFrameTime + "ms");
        }

        finishFrame(gl);
    }

    private void startCullTasks() {
        if ((calculateRasterCull || tileTextureCreateCount > 0) && !calculatingRasterCull) {
            calculatingRasterCull = true;
            rendererTaskPool.execute(new RasterCullTask(firstCullCalculation, components, texBufs));
            tileTextureCreateCount = 0;
        }
        if (calculateVectorCull && !calculatingVectorCull) {
            calculatingVectorCull = true;
            rendererTaskPool.execute(new VectorCullTask(firstCullCalculation, components));
        }
        firstCullCalculation = false;
    }


    // Frame steps, also used by MapRenderer3DFlatStereo

    /**
     * Brings the GL state and the layer renderers up to date: one renderer for each layer on the
     * map (new layers get one, removed layers' renderers are disposed) and textures of changed
     * background bitmaps.
     */
    protected void updateRendererState(GL10 gl) {
        frameDeltaTime = lastFrameStartTime == 0 ? 0 : (frameStartTime - lastFrameStartTime) / 1000.0f;
        lastFrameStartTime = frameStartTime;

        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        List<Layer> layers = components.layers.getLayers();
        boolean same = layers.size() == layerEntries.size();
        for (int i = 0; same && i < layers.size(); i++) {
            same = layers.get(i) == layerEntries.get(i).layer;
        }
        if (!same) {
            List<LayerEntry> entries = new ArrayList<LayerEntry>();
            Map<Layer, LayerEntry> oldEntries = new IdentityHashMap<Layer, LayerEntry>(layerEntryMap);
            layerEntryMap.clear();
            for (Layer layer : layers) {
                LayerEntry entry = oldEntries.remove(layer);
                if (entry == null) {
                    entry = createLayerEntry(layer);
                    if (entry == null) {
                        continue;
                    }
                }
                entries.add(entry);
                layerEntryMap.put(layer, entry);
            }
            for (LayerEntry entry : oldEntries.values()) {
                entry.renderer.dispose(gl);
            }
            layerEntries = entries;
            frustumChanged();
        }

        if (backgroundsChanged) {
            backgroundsChanged = false;
            skyTextureId = replaceTexture(gl, skyTextureId, skyBitmap, GL10.GL_CLAMP_TO_EDGE);
            backgroundPlaneTextureId = replaceTexture(gl, backgroundPlaneTextureId, backgroundPlaneBitmap, GL10.GL_REPEAT);
            backgroundImageTextureId = replaceTexture(gl, backgroundImageTextureId, backgroundImageBitmap, GL10.GL_CLAMP_TO_EDGE);
        }
    }

    private LayerEntry createLayerEntry(Layer layer) {
        if (layer instanceof RasterLayer) {
            return new LayerEntry(layer, new RasterLayerRenderer((RasterLayer) layer, components.textureMemoryCache, options), KIND_RASTER);
        }
        VectorLayerRenderer renderer;
        int kind;
        if (layer instanceof GeometryLayer) {
            renderer = new GeometryLayerRenderer((GeometryLayer) layer, styleCache);
            kind = KIND_VECTOR;
        } else if (layer instanceof MarkerLayer) {
            renderer = new MarkerLayerRenderer((MarkerLayer) layer, styleCache);
            kind = KIND_MARKER;
        } else if (layer instanceof TextLayer) {
            renderer = new TextLayerRenderer((TextLayer) layer);
            kind = KIND_TEXT;
        } else if (layer instanceof Polygon3DLayer) {
            renderer = new Polygon3DLayerRenderer((Polygon3DLayer) layer);
            kind = KIND_BATCHED;
        } else if (layer instanceof NMLModelLayer) {
            return new LayerEntry(layer, new NMLModelLayerRenderer((NMLModelLayer) layer), KIND_MODEL);
        } else {
            Log.error("MapRenderer3DFlat: no renderer for layer " + layer);
            return null;
        }
        // Z-ordered layers are drawn together with depth testing instead of in their own step.
        return new LayerEntry(layer, renderer, renderer.isZOrdered() ? KIND_BATCHED : kind);
    }

    private static int replaceTexture(GL10 gl, int textureId, Bitmap bitmap, int wrap) {
        if (textureId != 0) {
            GLUtils.deleteTexture(gl, textureId);
        }
        if (bitmap == null) {
            return 0;
        }
        textureId = GLUtils.buildTexture(gl, bitmap);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrap);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrap);
        return textureId;
    }

    /**
     * Takes the whole zoom levels of the frame: raster tiles follow the rounded zoom, vector styles
     * the zoom rounded down. A new level asks for new culls.
     */
    protected void updateZoomLevels(GL10 gl) {
        float zoom = getZoom();
        int newRasterZoomLevel = Math.round(zoom);
        int newVectorZoomLevel = (int) Math.floor(zoom);
        if (newRasterZoomLevel != rasterZoomLevel || newVectorZoomLevel != vectorZoomLevel) {
            rasterZoomLevel = newRasterZoomLevel;
            vectorZoomLevel = newVectorZoomLevel;
            calculateRasterCull = true;
            calculateVectorCull = true;
        }
    }

    /**
     * Moves running animations and kinetic motions on to the frame's time. matricesChanged tells
     * whether the camera changed since the last frame.
     */
    protected void updateCamera() {
        boolean changed = false, given;
        generalLock.lock();
        try {
            long time = frameStartTime;
            long deltaTime = lastCameraUpdateTime == 0 ? 0 : Math.max(0, time - lastCameraUpdateTime);
            lastCameraUpdateTime = time;
            given = cameraChanged;
            cameraChanged = false;

            double focusX = focusPoint.x;
            double focusY = focusPoint.y;
            if (focusXAnimation != null) {
                focusX = focusXAnimation.valueAt(time);
                focusY = focusYAnimation.valueAt(time);
                if (focusXAnimation.isDone(time)) {
                    focusXAnimation = focusYAnimation = null;
                }
                changed = true;
            }
            if (rotationAnimation != null) {
                rotation = normalizeRotation((float) rotationAnimation.valueAt(time));
                if (rotationAnimation.isDone(time)) {
                    rotationAnimation = null;
                }
                changed = true;
            }
            if (tiltAnimation != null) {
                tilt = (float) tiltAnimation.valueAt(time);
                if (tiltAnimation.isDone(time)) {
                    tiltAnimation = null;
                }
                changed = true;
            }
            if (zoomAnimation != null) {
                zoom = (float) zoomAnimation.valueAt(time);
                if (zoomAnimation.isDone(time)) {
                    zoomAnimation = null;
                }
                changed = true;
            }
            if (kineticPanning && deltaTime > 0) {
                focusX += panSpeedX * deltaTime;
                focusY += panSpeedY * deltaTime;
                double decay = Math.pow(Const.PANNING_SPEED, deltaTime / KINETIC_DECAY_TIME);
                panSpeedX *= decay;
                panSpeedY *= decay;
                if (Math.sqrt(panSpeedX * panSpeedX + panSpeedY * panSpeedY) < KINETIC_MIN_SPEED * getGroundResolution()) {
                    kineticPanning = false;
                }
                changed = true;
            }
            if (kineticRotating && deltaTime > 0) {
                rotation = normalizeRotation((float) (rotation + rotationSpeed * deltaTime));
                rotationSpeed *= Math.pow(Const.PANNING_SPEED, deltaTime / KINETIC_DECAY_TIME);
                if (Math.abs(rotationSpeed) < KINETIC_MIN_ROTATION) {
                    kineticRotating = false;
                }
                changed = true;
            }
            if (changed) {
                setLookAtParams(focusX, focusY, rotation, tilt, zoom, true, true, false);
                cameraChanged = false;
            }
        } finally {
            generalLock.unlock();
        }
        // A camera given by setLookAtParams is kept; only animations and kinetic motions rebuild it.
        changed |= given;
        matricesChanged = changed;
        if (changed) {
            MapListener mapListener = components.getMapListener();
            if (mapListener != null) {
                mapListener.onMapMovedInternal();
            }
        }
    }

    /**
     * Rebuilds the projection and modelview matrices from the camera when it changed.
     */
    protected void updateMatrices() {
        if (!matricesChanged) {
            return;
        }
        generalLock.lock();
        try {
            double groundResolution = getGroundResolution();
            near = getNearPlane(groundResolution);
            far = getFarPlane(groundResolution);
            computeMatrices(projectionMatrix, modelviewMatrixDbl, localMVMatrixDbl);
            Matrix.doubleToFloatM(modelviewMatrix, 0, modelviewMatrixDbl, 0);
            Matrix.doubleToFloatM(localMVMatrix, 0, localMVMatrixDbl, 0);
        } finally {
            generalLock.unlock();
        }
    }

    /**
     * Computes the projection, the world modelview and the camera-relative modelview matrix of the
     * current camera, near and far planes into the given arrays. Called under generalLock.
     */
    private void computeMatrices(float[] projection, double[] modelview, double[] localModelview) {
        double ymax = near * Const.HALF_FOV_TAN_Y;
        Matrix.frustumReinitializeM(projection, -ymax * aspect, ymax * aspect, -ymax, ymax, near, far);

        Matrix.setLookAtM(modelview, cameraPos.x, cameraPos.y, cameraPos.z, focusPoint.x, focusPoint.y, 0,
                upVector.x, upVector.y, upVector.z);

        // Vertices relative to cameraPos: the translation takes in the rotated camera position.
        double[] origin = { cameraPos.x, cameraPos.y, cameraPos.z, 0 };
        double[] delta = new double[4];
        Matrix.copyM(localModelview, 0, modelview, 0);
        Matrix.multiplyMV(delta, 0, localModelview, 0, origin, 0);
        localModelview[12] += delta[0];
        localModelview[13] += delta[1];
        localModelview[14] += delta[2];
    }

    /**
     * Rebuilds the frustum and the frame's CameraState when the matrices changed, and asks for new
     * culls.
     */
    protected void updateFrustum() {
        if (!matricesChanged && cameraState != null) {
            return;
        }
        generalLock.lock();
        try {
            Frustum frustum = new Frustum(projectionMatrix, modelviewMatrixDbl);
            cameraState = new CameraState(cameraPos, focusPoint, upVector, zoom, rotation, tilt, modelviewMatrix, projectionMatrix, frustum);
            projector = new Projector(cameraPos, width, height, projectionMatrix, localMVMatrixDbl);
        } finally {
            generalLock.unlock();
        }
        groundCorners = new MapPos[] { screenToWorld(0, height), screenToWorld(width, height), screenToWorld(width, 0), screenToWorld(0, 0) };
        calculateRasterCull = true;
        calculateVectorCull = true;
    }

    /**
     * Loads the frame's projection and camera-relative modelview matrices into GL.
     */
    protected void loadMatrices(GL10 gl) {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadMatrixf(projectionMatrix, 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadMatrixf(localMVMatrix, 0);
    }

    /**
     * Turns tiles fetched in the background into textures of the texture cache. Each new texture
     * asks for a raster cull, so tiles drawn from a parent switch to their own texture.
     */
    protected void updateRasterTextures(GL10 gl) {
        int created = 0;
        for (LayerEntry entry : layerEntries) {
            if (entry.kind != KIND_RASTER) {
                continue;
            }
            RasterLayer layer = (RasterLayer) entry.layer;
            while (created < MAX_TILE_TEXTURES_PER_FRAME) {
                RasterLayer.FetchedTile fetchedTile = layer.pollFetchedTile();
                if (fetchedTile == null) {
                    break;
                }
                components.textureMemoryCache.add(gl, fetchedTile.fullTileId, fetchedTile.bitmap);
                created++;
            }
        }
        tileTextureCreateCount += created;
        if (created == MAX_TILE_TEXTURES_PER_FRAME) {
            requestRenderView();
        }
    }

    /**
     * Synchronizes every layer renderer with its layer, then answers waiting clicks with a picking
     * pass.
     */
    protected void updateVectorLayers(GL10 gl) {
        for (LayerEntry entry : layerEntries) {
            entry.renderer.synchronize(gl);
        }
        List<ClickRequest> clicks;
        synchronized (clickRequests) {
            if (clickRequests.isEmpty()) {
                return;
            }
            clicks = new ArrayList<ClickRequest>(clickRequests);
            clickRequests.clear();
        }
        for (ClickRequest click : clicks) {
            handleClick(gl, click);
        }
    }

    private void handleClick(GL10 gl, ClickRequest click) {
        CameraState camera = cameraState;
        if (camera == null) {
            return;
        }
        MapListener mapListener = components.getMapListener();
        MapPos clickPos = screenToWorld(click.x, click.y);

        // The shown label first: it lies over everything.
        VectorElement selected = selectedVectorElement;
        float[] rect = labelScreenRect;
        if (selected != null && rect != null && click.x >= rect[0] && click.x <= rect[2] && click.y >= rect[1] && click.y <= rect[3]) {
            if (mapListener != null) {
                mapListener.onLabelClickedInternal(selected, click.longClick);
            }
            return;
        }

        VectorElement element = pick(gl, camera, click.x, click.y);
        if (element == null) {
            deselectVectorElement();
            if (mapListener != null) {
                mapListener.onMapClickedInternal(clickPos.x, clickPos.y, click.longClick);
            }
        } else if (mapListener == null || mapListener.showLabelOnVectorElementClick(element, click.longClick)) {
            if (element == selectedVectorElement) {
                deselectVectorElement();
            } else {
                selectVectorElement(element, clickPos);
            }
        } else {
            mapListener.onVectorElementClickedInternal(element, clickPos.x, clickPos.y, click.longClick);
        }
    }

    /**
     * Draws every visible vector layer in picking colours with the frame's mono matrices and
     * reads back the element under the screen point. The screen is cleared afterwards.
     */
    private VectorElement pick(GL10 gl, CameraState camera, float x, float y) {
        gl.glDisable(GL10.GL_BLEND);
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(true);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadMatrixf(projectionMatrix, 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadMatrixf(localMVMatrix, 0);

        PickingState pickingState = new PickingState();
        for (LayerEntry entry : layerEntries) {
            if (entry.renderer instanceof VectorLayerRenderer && entry.layer.isVisible()) {
                ((VectorLayerRenderer) entry.renderer).drawPicking(gl, camera, pickingState);
            }
        }
        // GL window coordinates count from the bottom.
        VectorElement element = pickingState.resolve(gl, (int) x, (int) (height - y - 1));

        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glColor4f(1, 1, 1, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        return element;
    }

    // Drawing steps

    /**
     * Draws the z-ordered layers (3D polygons and z-ordered marker and text layers) with depth
     * testing and writing, so that they hide each other by depth.
     */
    protected void drawBatchedLayers(GL10 gl) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(true);
        drawLayers(gl, KIND_BATCHED);
        gl.glDisable(GL10.GL_DEPTH_TEST);
    }

    /**
     * Draws the backgrounds (image, sky, ground plane) and the raster layers. They test depth but
     * do not write it, so they stay behind whatever the z-ordered layers drew.
     */
    protected void drawRasterLayers(GL10 gl) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(false);
        drawBackgrounds(gl);
        drawLayers(gl, KIND_RASTER);
        gl.glDepthMask(true);
        gl.glDisable(GL10.GL_DEPTH_TEST);
    }

    /**
     * Draws the geometry layers (points, lines, polygons) on the ground.
     */
    protected void drawVectorLayers(GL10 gl) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(false);
        drawLayers(gl, KIND_VECTOR);
        gl.glDepthMask(true);
        gl.glDisable(GL10.GL_DEPTH_TEST);
    }

    /**
     * Draws the 3D model layers with depth testing and writing.
     */
    protected void drawModelLayers(GL10 gl) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(true);
        drawLayers(gl, KIND_MODEL);
        gl.glDisable(GL10.GL_DEPTH_TEST);
    }

    protected void drawMarkerLayers(GL10 gl) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(false);
        drawLayers(gl, KIND_MARKER);
        gl.glDepthMask(true);
        gl.glDisable(GL10.GL_DEPTH_TEST);
    }

    protected void drawTextLayers(GL10 gl) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(false);
        drawLayers(gl, KIND_TEXT);
        gl.glDepthMask(true);
        gl.glDisable(GL10.GL_DEPTH_TEST);
    }

    private void drawLayers(GL10 gl, int kind) {
        CameraState camera = cameraState;
        for (LayerEntry entry : layerEntries) {
            if (entry.kind == kind && entry.layer.isVisible()) {
                entry.renderer.draw(gl, camera);
            }
        }
    }

    /**
     * Draws the selected element's label as a billboard over everything, at the position its
     * layer renderer gives (calculateElementLabelPos), and remembers where it is on the screen
     * for label clicks.
     */
    protected void drawSelection(GL10 gl) {
        VectorElement element = rSelectedVectorElement;
        // An element without an active style is not drawn, nor is its label.
        VectorElement.InternalState state = element != null ? element.getInternalState() : null;
        Label label = state != null && state.activeStyle != null ? element.getLabel() : null;
        LayerEntry entry = element != null ? layerEntryMap.get(element.getLayer()) : null;
        if (label != labelShown || label == null || entry == null) {
            hideLabel(gl);
        }
        if (label == null || entry == null || !(entry.renderer instanceof VectorLayerRenderer)) {
            return;
        }
        CameraState camera = cameraState;
        MapPos labelPos = ((VectorLayerRenderer) entry.renderer).calculateElementLabelPos(element, camera, selectionClickPos);
        if (labelPos == null) {
            return;
        }
        if (labelShown == null || label.isDirty()) {
            if (labelTextureId != 0) {
                GLUtils.deleteTexture(gl, labelTextureId);
            }
            labelTextureInfo = label.drawMarkerLabel();
            labelTextureId = GLUtils.buildTexture(gl, labelTextureInfo.bitmap);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            labelShown = label;
        }

        // Label pixels in world units at the focus distance; the bottom centre sits on labelPos.
        float scale = ZOOM0_UNITS_PER_PIXEL / camera.zoomPow2;
        float labelWidth = labelTextureInfo.width * scale;
        float labelHeight = labelTextureInfo.height * scale;
        MapPos cameraPos = camera.cameraPos;
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColor4f(1, 1, 1, 1);
        gl.glPushMatrix();
        gl.glTranslatef((float) (labelPos.x - cameraPos.x), (float) (labelPos.y - cameraPos.y), (float) (labelPos.z - cameraPos.z));
        gl.glRotatef(camera.rotationDeg, 0, 0, 1);
        gl.glRotatef(camera.tiltDeg, 1, 0, 0);
        gl.glTranslatef(0, labelHeight * 0.5f, 0);
        gl.glScalef(labelWidth, labelHeight, 1);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, labelTextureId);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, labelTextureInfo.texCoordBuf);
        GLUtils.drawQuad(gl);
        gl.glPopMatrix();
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Screen rectangle of the billboard's corners, and the label told where it is shown.
        float[] rect = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        double rotationRad = camera.rotationDeg * Const.DEG_TO_RAD;
        double tiltRad = camera.tiltDeg * Const.DEG_TO_RAD;
        for (int i = 0; i < 4; i++) {
            double lx = (i % 2 == 0 ? -0.5 : 0.5) * labelWidth;
            double ly = (i < 2 ? 0 : 1) * labelHeight;
            double wx = labelPos.x + lx * Math.cos(rotationRad) - ly * Math.cos(tiltRad) * Math.sin(rotationRad);
            double wy = labelPos.y + lx * Math.sin(rotationRad) + ly * Math.cos(tiltRad) * Math.cos(rotationRad);
            double wz = labelPos.z + ly * Math.sin(tiltRad);
            MapPos screenPos = worldToScreen(wx, wy, wz);
            rect[0] = Math.min(rect[0], (float) screenPos.x);
            rect[1] = Math.min(rect[1], (float) screenPos.y);
            rect[2] = Math.max(rect[2], (float) screenPos.x);
            rect[3] = Math.max(rect[3], (float) screenPos.y);
        }
        labelScreenRect = rect;
        MapPos anchor = worldToScreen(labelPos.x, labelPos.y, labelPos.z);
        float showX = (float) anchor.x;
        float showY = height - (float) anchor.y;
        if (showX != labelShownX || showY != labelShownY) {
            labelShownX = showX;
            labelShownY = showY;
            label.onShow(view, showX, showY);
        }
    }

    private void hideLabel(GL10 gl) {
        if (labelShown != null) {
            labelShown.onHide(view);
            labelShown = null;
        }
        if (labelTextureId != 0) {
            GLUtils.deleteTexture(gl, labelTextureId);
            labelTextureId = 0;
        }
        labelScreenRect = null;
        labelShownX = labelShownY = Float.NaN;
    }

    /**
     * Lets the MapListener draw over the map in screen pixels (origin at the bottom left), then
     * restores the map's matrices.
     */
    protected void drawScreenOverlays(GL10 gl) {
        MapListener mapListener = components.getMapListener();
        if (mapListener == null) {
            return;
        }
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, width, 0, height, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        mapListener.onDrawFrameAfter3D(gl, frameDeltaTime);
        mapListener.onDrawFrame(gl);
        loadMatrices(gl);
    }

    /**
     * Ends the frame: takes a requested screen capture and asks for another frame while the
     * camera or a layer renderer is still moving.
     */
    protected void finishFrame(GL10 gl) {
        if (screenCaptureRequested) {
            int w = (int) width;
            int h = (int) height;
            ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
            gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
            int[] argb = new int[w * h];
            // GL rows start at the bottom, bitmap rows at the top.
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int i = (row * w + col) * 4;
                    int r = pixels.get(i) & 0xff;
                    int g = pixels.get(i + 1) & 0xff;
                    int b = pixels.get(i + 2) & 0xff;
                    int a = pixels.get(i + 3) & 0xff;
                    argb[(h - 1 - row) * w + col] = (a << 24) | (r << 16) | (g << 8) | b;
                }
            }
            screenCapture = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            screenCaptureRequested = false;
        }

        boolean moving;
        generalLock.lock();
        try {
            moving = cameraChanged || kineticPanning || kineticRotating || focusXAnimation != null || rotationAnimation != null
                    || tiltAnimation != null || zoomAnimation != null;
        } finally {
            generalLock.unlock();
        }
        for (LayerEntry entry : layerEntries) {
            moving |= !entry.renderer.isSynchronized();
        }
        if (moving) {
            requestRenderView();
        }
    }

    // Backgrounds

    private void drawBackgrounds(GL10 gl) {
        if (backgroundImageTextureId == 0 && skyTextureId == 0 && backgroundPlaneTextureId == 0) {
            return;
        }
        CameraState camera = cameraState;
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColor4f(1, 1, 1, 1);

        if (backgroundImageTextureId != 0) {
            // At the far end of the depth range, so it only fills what nothing else covers.
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glOrthof(0, 1, 0, 1, 0, 1);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            drawTexturedQuad(gl, backgroundImageTextureId, 0, 0, -1, 1, 0, -1, 0, 1, -1, 1, 1, -1);
            gl.glPopMatrix();
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadMatrixf(projectionMatrix, 0);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
        }

        double upX = camera.upVector.x;
        double upY = camera.upVector.y;
        double groundZ = -camera.cameraPos.z;
        if (skyTextureId != 0 && camera.tiltDeg * Const.DEG_TO_RAD + Math.acos(halfFovCosXY) > Math.PI / 2) {
            // A wall far ahead of the camera standing on the ground, wide enough for the view.
            double dist = far * 0.9;
            double halfWidth = dist * halfFovTanX * 2;
            double cx = upX * dist;
            double cy = upY * dist;
            double rx = upY * halfWidth;
            double ry = -upX * halfWidth;
            double top = groundZ + dist * Const.HALF_FOV_TAN_Y;
            drawTexturedQuad(gl, skyTextureId,
                    cx - rx, cy - ry, groundZ, cx + rx, cy + ry, groundZ, cx - rx, cy - ry, top, cx + rx, cy + ry, top);
        }

        if (backgroundPlaneTextureId != 0) {
            // The ground around the focus point out to the far plane, the texture repeating once
            // per tile of the raster zoom level.
            double size = far;
            double fx = camera.focusPoint.x - camera.cameraPos.x;
            double fy = camera.focusPoint.y - camera.cameraPos.y;
            double tileSize = 2 * Const.UNIT_SIZE / Math.pow(2, Math.max(0, rasterZoomLevel));
            double u0 = (camera.focusPoint.x - size) / tileSize;
            double v0 = (camera.focusPoint.y - size) / tileSize;
            double offsetU = Math.floor(u0);
            double offsetV = Math.floor(v0);
            float du = (float) (2 * size / tileSize);
            quadTexCoords[0] = (float) (u0 - offsetU);
            quadTexCoords[1] = (float) (v0 - offsetV);
            quadTexCoords[2] = quadTexCoords[0] + du;
            quadTexCoords[3] = quadTexCoords[1];
            quadTexCoords[4] = quadTexCoords[0];
            quadTexCoords[5] = quadTexCoords[1] + du;
            quadTexCoords[6] = quadTexCoords[2];
            quadTexCoords[7] = quadTexCoords[5];
            drawQuad(gl, backgroundPlaneTextureId, fx - size, fy - size, groundZ, fx + size, fy - size, groundZ,
                    fx - size, fy + size, groundZ, fx + size, fy + size, groundZ);
        }

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Draws a quad with the whole texture; corners (x, y, z each) in the order bottom left, bottom
     * right, top left, top right.
     */
    private void drawTexturedQuad(GL10 gl, int textureId, double... corners) {
        quadTexCoords[0] = 0;
        quadTexCoords[1] = 1;
        quadTexCoords[2] = 1;
        quadTexCoords[3] = 1;
        quadTexCoords[4] = 0;
        quadTexCoords[5] = 0;
        quadTexCoords[6] = 1;
        quadTexCoords[7] = 0;
        drawQuad(gl, textureId, corners);
    }

    private void drawQuad(GL10 gl, int textureId, double... corners) {
        for (int i = 0; i < 12; i++) {
            quadVerts[i] = (float) corners[i];
        }
        quadVertBuf.put(quadVerts);
        quadVertBuf.position(0);
        quadTexCoordBuf.put(quadTexCoords);
        quadTexCoordBuf.position(0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadVertBuf);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoordBuf);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void setSkyBitmap(Bitmap skyBitmap) {
        this.skyBitmap = skyBitmap;
        backgroundsChanged = true;
        requestRenderView();
    }

    @Override
    public void setBackgroundPlaneBitmap(Bitmap bitmap) {
        this.backgroundPlaneBitmap = bitmap;
        backgroundsChanged = true;
        requestRenderView();
    }

    @Override
    public void setBackgroundImageBitmap(Bitmap bitmap) {
        this.backgroundImageBitmap = bitmap;
        backgroundsChanged = true;
        requestRenderView();
    }

    /**
     * Sets the far plane in distances of the camera from the focus point (10 by default).
     */
    @Override
    public void setViewDistance(float distance) {
        generalLock.lock();
        try {
            viewDistance = distance;
            cameraChanged = true;
        } finally {
            generalLock.unlock();
        }
        requestRenderView();
    }

    // Conversions

    @Override
    public MapPos screenToWorld(double x, double y) {
        return screenToWorld(x, y, 0);
    }

    /**
     * The point seen at screen x, y (pixels, y from the top) on the plane at height groundHeight. A
     * ray that misses the plane within the far plane gives the far point over the plane instead.
     */
    @Override
    public MapPos screenToWorld(double x, double y, float groundHeight) {
        Projector projector = this.projector;
        if (projector == null) {
            projector = makeProjector();
        }
        double[] nearPoint = projector.unproject(x, y, -1);
        double[] farPoint = projector.unproject(x, y, 1);
        double groundZ = groundHeight - projector.cameraPos.z;
        double dz = farPoint[2] - nearPoint[2];
        double t = dz != 0 ? (groundZ - nearPoint[2]) / dz : -1;
        if (t < 0 || t > 1) {
            t = 1;
        }
        return new MapPos(projector.cameraPos.x + nearPoint[0] + t * (farPoint[0] - nearPoint[0]),
                projector.cameraPos.y + nearPoint[1] + t * (farPoint[1] - nearPoint[1]), groundHeight);
    }

    /**
     * Screen x, y (pixels, y from the top) of a world point, and as z its depth from -1 (near
     * plane) to 1 (far plane).
     */
    @Override
    public MapPos worldToScreen(double x, double y, double z) {
        Projector projector = this.projector;
        if (projector == null) {
            projector = makeProjector();
        }
        double[] v = { x - projector.cameraPos.x, y - projector.cameraPos.y, z - projector.cameraPos.z, 1 };
        Matrix.multiplyMV(v, 0, projector.mvp, 0, v, 0);
        return new MapPos((v[0] / v[3] + 1) * 0.5 * projector.width, (1 - v[1] / v[3]) * 0.5 * projector.height, v[2] / v[3]);
    }

    /**
     * Before the first frame: the projector of the current camera, in arrays of its own.
     */
    private Projector makeProjector() {
        generalLock.lock();
        try {
            float[] projection = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0};
            double[] modelview = new double[16];
            double[] localModelview = new double[16];
            float savedNear = near;
            float savedFar = far;
            near = getNearPlane(getGroundResolution());
            far = getFarPlane(getGroundResolution());
            computeMatrices(projection, modelview, localModelview);
            near = savedNear;
            far = savedFar;
            return new Projector(cameraPos, width, height, projection, localModelview);
        } finally {
            generalLock.unlock();
        }
    }

    /**
     * The world point at pos inside the tile, pos x and y being parts of the tile from 0 to 1 (x
     * from the west, y from the north).
     */
    @Override
    public MapPos mapTileToWorld(MapTile mapTile, MapPos pos) {
        double tileSize = 2 * Const.UNIT_SIZE / Math.pow(2, mapTile.zoom);
        return new MapPos(-Const.UNIT_SIZE + (mapTile.x + pos.x) * tileSize, Const.UNIT_SIZE - (mapTile.y + pos.y) * tileSize);
    }

    @Override
    public MapTile worldToMapTile(double x, double y, int zoom, MutableMapPos posOnMapOut) {
        double tileSize = 2 * Const.UNIT_SIZE / Math.pow(2, zoom);
        double tileX = (x + Const.UNIT_SIZE) / tileSize;
        double tileY = (Const.UNIT_SIZE - y) / tileSize;
        MapTile tile = new MapTile((int) Math.floor(tileX), (int) Math.floor(tileY), zoom);
        if (posOnMapOut != null) {
            posOnMapOut.setCoords(tileX - tile.x, tileY - tile.y);
        }
        return tile;
    }

    // Camera

    @Override
    public MapPos getCameraPos() {
        return cameraPos;
    }

    @Override
    public MapPos getFocusPoint() {
        return focusPoint;
    }

    @Override
    public Vector getUpVector() {
        return upVector;
    }

    @Override
    public float[] getModelviewMatrix() {
        return modelviewMatrix;
    }

    @Override
    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    /**
     * The camera of the last frame (null before the first).
     */
    public CameraState getCameraState() {
        return cameraState;
    }

    /**
     * Where the last frame's screen corners meet the ground (or the far plane over it): bottom
     * left, bottom right, top right, top left. Null before the first frame.
     */
    public MapPos[] getGroundCorners() {
        return groundCorners;
    }

    /**
     * The camera's distance from the focus point at zoom 0.
     */
    @Override
    public float getBestZoom0Distance() {
        return height * 0.5f * ZOOM0_UNITS_PER_PIXEL / Const.HALF_FOV_TAN_Y;
    }

    @Override
    public float getAspectRatio() {
        return aspect;
    }

    /**
     * Internal units of one pixel at the focus point for the current zoom.
     */
    private double getGroundResolution() {
        return ZOOM0_UNITS_PER_PIXEL / Math.pow(2, zoom);
    }

    /**
     * Near plane for a ground resolution (internal units of a pixel at the focus point).
     */
    @Override
    public float getNearPlane(double groundResolution) {
        return (float) (groundResolution * height * 0.5 / Const.HALF_FOV_TAN_Y * NEAR_FACTOR);
    }

    /**
     * Far plane for a ground resolution: the view distance times the camera's distance.
     */
    @Override
    public float getFarPlane(double groundResolution) {
        return (float) (groundResolution * height * 0.5 / Const.HALF_FOV_TAN_Y * viewDistance);
    }

    /**
     * Sets the camera from the focus point on the ground, rotation, tilt and zoom.
     * 
     * @param reAdjustCheck keep zoom and tilt in range and the focus point inside the world
     * @param kineticMove the move comes from a kinetic motion, which then goes on; otherwise
     *            kinetic motions stop
     * @param mapping the move comes from the user's gesture; its speed is kept for kinetic
     *            panning
     */
    @Override
    public void setLookAtParams(double focusGroundX, double focusGroundY, double rotation, double tilt, double zoom,
            boolean reAdjustCheck, boolean kineticMove, boolean mapping) {
        if (reAdjustCheck) {
            zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));
            tilt = Math.max(0, Math.min(MAX_TILT, tilt));
        }
        rotation = normalizeRotation((float) rotation);
        double distance = getBestZoom0Distance() / Math.pow(2, zoom);
        double rad = rotation * Const.DEG_TO_RAD;
        double upX = -Math.sin(rad);
        double upY = Math.cos(rad);
        double horizontal = distance * Math.sin(tilt * Const.DEG_TO_RAD);
        setLookAtParams(focusGroundX, focusGroundY, focusGroundX - upX * horizontal, focusGroundY - upY * horizontal,
                distance * Math.cos(tilt * Const.DEG_TO_RAD), rotation, tilt, zoom, reAdjustCheck, kineticMove, mapping);
    }

    /**
     * Sets the whole camera as given: focus point, camera position and height, rotation, tilt and
     * zoom (see the other overload for the flags). A focus point past the world's east or west
     * edge is moved across (horizontalTeleport) when reAdjustCheck is set.
     */
    @Override
    public void setLookAtParams(double focusWorldX, double focusWorldY, double cameraWorldX, double cameraWorldY, double cameraHeight,
            double rotation, double tilt, double zoom, boolean reAdjustCheck, boolean kineticMove, boolean mapping) {
        generalLock.lock();
        try {
            long time = System.currentTimeMillis();
            if (mapping && lastMoveTime != 0 && time > lastMoveTime) {
                // Speed of the gesture, smoothed over the last moves.
                double dt = Math.max(1, time - lastMoveTime);
                panSpeedX = 0.5 * panSpeedX + 0.5 * (focusWorldX - focusPoint.x) / dt;
                panSpeedY = 0.5 * panSpeedY + 0.5 * (focusWorldY - focusPoint.y) / dt;
            }
            if (mapping) {
                lastMoveTime = time;
            }
            if (!kineticMove) {
                kineticPanning = false;
                kineticRotating = false;
            }
            focusPoint = new MapPos(focusWorldX, focusWorldY, 0);
            cameraPos = new MapPos(cameraWorldX, cameraWorldY, cameraHeight);
            double rad = rotation * Const.DEG_TO_RAD;
            upVector = new Vector(-Math.sin(rad), Math.cos(rad), 0);
            this.rotation = (float) rotation;
            this.tilt = (float) tilt;
            this.zoom = (float) zoom;
            cameraChanged = true;
            if (reAdjustCheck && Math.abs(focusWorldX) > Const.UNIT_SIZE) {
                horizontalTeleport(focusWorldX > 0);
            }
        } finally {
            generalLock.unlock();
        }
        requestRenderView();
    }

    /**
     * Moves the camera by the world's width to the west (moveLeft) or the east, so a view that
     * left the world on one side continues on the other.
     */
    @Override
    public void horizontalTeleport(boolean moveLeft) {
        generalLock.lock();
        try {
            double shift = (moveLeft ? -2 : 2) * Const.UNIT_SIZE;
            if (focusXAnimation != null) {
                focusXAnimation = new Animation(focusXAnimation.from + shift, focusXAnimation.to + shift, focusXAnimation.startTime, focusXAnimation.duration);
            }
            setLookAtParams(focusPoint.x + shift, focusPoint.y, cameraPos.x + shift, cameraPos.y, cameraPos.z, rotation, tilt, zoom, false, true, false);
        } finally {
            generalLock.unlock();
        }
    }

    /**
     * The camera position from the focus point, rotation, tilt and zoom.
     */
    private void updateCameraPos() {
        setLookAtParams(focusPoint.x, focusPoint.y, rotation, tilt, zoom, true, true, false);
    }

    private static float normalizeRotation(float rotation) {
        rotation %= 360;
        return rotation < 0 ? rotation + 360 : rotation;
    }

    @Override
    public void updateFocusPoint(double dx, double dy) {
        generalLock.lock();
        try {
            focusXAnimation = focusYAnimation = null;
            setLookAtParams(focusPoint.x + dx, focusPoint.y + dy, rotation, tilt, zoom, true, false, true);
        } finally {
            generalLock.unlock();
        }
    }

    @Override
    public void setFocusPoint(double focusPointX, double focusPointY, int animationDuration) {
        generalLock.lock();
        try {
            if (animationDuration <= 0) {
                focusXAnimation = focusYAnimation = null;
                setLookAtParams(focusPointX, focusPointY, rotation, tilt, zoom, true, false, false);
            } else {
                long time = System.currentTimeMillis();
                focusXAnimation = new Animation(focusPoint.x, focusPointX, time, animationDuration);
                focusYAnimation = new Animation(focusPoint.y, focusPointY, time, animationDuration);
                kineticPanning = false;
            }
        } finally {
            generalLock.unlock();
        }
        requestRenderView();
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public void updateRotation(float rotation) {
        generalLock.lock();
        try {
            rotationAnimation = null;
            setLookAtParams(focusPoint.x, focusPoint.y, rotation, tilt, zoom, true, false, false);
        } finally {
            generalLock.unlock();
        }
    }

    /**
     * Turns to the rotation (degrees) the short way round.
     */
    @Override
    public void setRotation(float rotation, int animationDuration) {
        generalLock.lock();
        try {
            if (animationDuration <= 0) {
                updateRotation(rotation);
            } else {
                float delta = normalizeRotation(rotation - this.rotation);
                if (delta > 180) {
                    delta -= 360;
                }
                rotationAnimation = new Animation(this.rotation, this.rotation + delta, System.currentTimeMillis(), animationDuration);
                kineticRotating = false;
            }
        } finally {
            generalLock.unlock();
        }
        requestRenderView();
    }

    @Override
    public void rotate(float rotationDelta, int animationDuration) {
        generalLock.lock();
        try {
            float target = rotationAnimation != null ? (float) rotationAnimation.to : rotation;
            setRotation(target + rotationDelta, animationDuration);
        } finally {
            generalLock.unlock();
        }
    }

    @Override
    public float getTilt() {
        return tilt;
    }

    @Override
    public void updateTilt(float tilt) {
        generalLock.lock();
        try {
            tiltAnimation = null;
            setLookAtParams(focusPoint.x, focusPoint.y, rotation, tilt, zoom, true, false, false);
        } finally {
            generalLock.unlock();
        }
    }

    @Override
    public void setTilt(float tilt, int animationDuration) {
        generalLock.lock();
        try {
            if (animationDuration <= 0) {
                updateTilt(tilt);
            } else {
                tiltAnimation = new Animation(this.tilt, Math.max(0, Math.min(MAX_TILT, tilt)), System.currentTimeMillis(), animationDuration);
            }
        } finally {
            generalLock.unlock();
        }
        requestRenderView();
    }

    @Override
    public void tilt(float tiltDelta, int animationDuration) {
        generalLock.lock();
        try {
            float target = tiltAnimation != null ? (float) tiltAnimation.to : tilt;
            setTilt(target + tiltDelta, animationDuration);
        } finally {
            generalLock.unlock();
        }
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    @Override
    public void updateZoom(float zoom) {
        generalLock.lock();
        try {
            zoomAnimation = null;
            setLookAtParams(focusPoint.x, focusPoint.y, rotation, tilt, zoom, true, false, false);
        } finally {
            generalLock.unlock();
        }
    }

    @Override
    public void setZoom(float zoom, int animationDuration) {
        generalLock.lock();
        try {
            if (animationDuration <= 0) {
                updateZoom(zoom);
            } else {
                zoomAnimation = new Animation(this.zoom, Math.max(0, Math.min(MAX_ZOOM, zoom)), System.currentTimeMillis(), animationDuration);
            }
        } finally {
            generalLock.unlock();
        }
        requestRenderView();
    }

    @Override
    public void zoom(float zoomIncrement, int animationDuration) {
        generalLock.lock();
        try {
            float target = zoomAnimation != null ? (float) zoomAnimation.to : zoom;
            setZoom(target + zoomIncrement, animationDuration);
        } finally {
            generalLock.unlock();
        }
    }

    /**
     * Locks (true) or unlocks (false) the camera for the calling thread, so that several changes
     * reach the next frame together.
     */
    @Override
    public void setGeneralLock(boolean lock) {
        if (lock) {
            generalLock.lock();
        } else {
            generalLock.unlock();
        }
    }

    // Culling

    @Override
    public void frustumChanged() {
        calculateRasterCull = true;
        calculateVectorCull = true;
        requestRenderView();
    }

    /**
     * Whether the view changed since the running raster cull started.
     */
    @Override
    public boolean getRasterFrustumChanged() {
        return calculateRasterCull;
    }

    @Override
    public void startedRasterCull() {
        calculateRasterCull = false;
    }

    @Override
    public void finishedRasterCull() {
        calculatingRasterCull = false;
        requestRenderView();
    }

    @Override
    public void startedVectorCull() {
        calculateVectorCull = false;
    }

    @Override
    public void finishedVectorCull() {
        calculatingVectorCull = false;
        requestRenderView();
    }

    // Touch

    /**
     * One finger pans (a short touch that hardly moves is a click, a long one a long click), two
     * fingers zoom by their distance, rotate by their angle and tilt by moving up or down
     * together. A shown label gets the touches first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Label label = labelShown;
        if (label != null && label.onTouchEvent(e)) {
            return true;
        }
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            onStartMapping();
            downX = lastX = e.getX();
            downY = lastY = e.getY();
            downTime = e.getEventTime();
            moved = false;
            twoFingers = false;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (e.getPointerCount() == 2) {
                twoFingers = true;
                moved = true;
                lastFingerDistance = fingerDistance(e);
                lastFingerAngle = fingerAngle(e);
                lastFingerMidY = (e.getY(0) + e.getY(1)) / 2;
                lastRotateTime = e.getEventTime();
                rotationSpeed = 0;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (twoFingers && e.getPointerCount() >= 2) {
                double distance = fingerDistance(e);
                double angle = fingerAngle(e);
                float midY = (e.getY(0) + e.getY(1)) / 2;
                double deltaAngle = angle - lastFingerAngle;
                if (deltaAngle > 180) {
                    deltaAngle -= 360;
                } else if (deltaAngle < -180) {
                    deltaAngle += 360;
                }
                generalLock.lock();
                try {
                    float newZoom = zoom + (float) (Math.log(distance / lastFingerDistance) / Math.log(2));
                    float newTilt = tilt - (midY - lastFingerMidY) * TILT_PER_PIXEL;
                    long dt = Math.max(1, e.getEventTime() - lastRotateTime);
                    rotationSpeed = 0.5 * rotationSpeed + 0.5 * deltaAngle / dt;
                    setLookAtParams(focusPoint.x, focusPoint.y, rotation + deltaAngle, newTilt, newZoom, true, false, false);
                } finally {
                    generalLock.unlock();
                }
                lastFingerDistance = distance;
                lastFingerAngle = angle;
                lastFingerMidY = midY;
                lastRotateTime = e.getEventTime();
            } else if (!twoFingers) {
                float x = e.getX();
                float y = e.getY();
                if (!moved && Math.hypot(x - downX, y - downY) > CLICK_MOVE_LIMIT) {
                    moved = true;
                }
                if (moved) {
                    MapPos from = screenToWorld(lastX, lastY);
                    MapPos to = screenToWorld(x, y);
                    // Both points come from one camera, so their difference is the move even
                    // before the next frame updates the conversions.
                    updateFocusPoint(from.x - to.x, from.y - to.y);
                    lastX = x;
                    lastY = y;
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            if (twoFingers && e.getPointerCount() == 2) {
                startKineticRotation();
                // The finger left on the screen pans on from where it is.
                int remaining = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(remaining);
                lastY = e.getY(remaining);
                twoFingers = false;
                lastMoveTime = 0;
                panSpeedX = panSpeedY = 0;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!moved) {
                if (e.getEventTime() - downTime >= LONG_CLICK_TIME) {
                    longClick(e.getX(), e.getY());
                } else {
                    click(e.getX(), e.getY());
                }
                onStopMapping();
            } else {
                onStopMapping();
                startKineticPanning();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            onStopMapping();
            break;
        }
        return true;
    }

    private static double fingerDistance(MotionEvent e) {
        return Math.max(1, Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0)));
    }

    private static double fingerAngle(MotionEvent e) {
        return Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    /**
     * Queues a click at screen x, y (pixels, y from the top); the next frame picks the element
     * there.
     */
    @Override
    public void click(float x, float y) {
        synchronized (clickRequests) {
            clickRequests.add(new ClickRequest(x, y, false));
        }
        requestRenderView();
    }

    @Override
    public void longClick(float x, float y) {
        synchronized (clickRequests) {
            clickRequests.add(new ClickRequest(x, y, true));
        }
        requestRenderView();
    }

    @Override
    public void startKineticPanning() {
        generalLock.lock();
        try {
            double speed = Math.sqrt(panSpeedX * panSpeedX + panSpeedY * panSpeedY);
            kineticPanning = options.isKineticPanning() && System.currentTimeMillis() - lastMoveTime < KINETIC_DECAY_TIME
                    && speed >= KINETIC_MIN_SPEED * getGroundResolution();
            lastCameraUpdateTime = 0;
        } finally {
            generalLock.unlock();
        }
        requestRenderView();
    }

    @Override
    public void stopKineticPanning() {
        generalLock.lock();
        try {
            kineticPanning = false;
            panSpeedX = panSpeedY = 0;
        } finally {
            generalLock.unlock();
        }
    }

    @Override
    public void startKineticRotation() {
        generalLock.lock();
        try {
            kineticRotating = options.isKineticRotation() && Math.abs(rotationSpeed) >= KINETIC_MIN_ROTATION;
            lastCameraUpdateTime = 0;
        } finally {
            generalLock.unlock();
        }
        requestRenderView();
    }

    @Override
    public void stopKineticRotation() {
        generalLock.lock();
        try {
            kineticRotating = false;
            rotationSpeed = 0;
        } finally {
            generalLock.unlock();
        }
    }

    /**
     * A touch gesture starts: kinetic motions stop and the gesture's speed is measured anew.
     */
    @Override
    public void onStartMapping() {
        stopKineticPanning();
        stopKineticRotation();
        lastMoveTime = 0;
    }

    /**
     * A touch gesture ends.
     */
    @Override
    public void onStopMapping() {
        requestRenderView();
    }

    // Selection

    @Override
    public VectorElement getSelectedVectorElement() {
        return selectedVectorElement;
    }

    /**
     * Selects the element; its label is shown at the position its layer renderer gives for the
     * element's own click position.
     */
    @Override
    public void selectVectorElement(VectorElement selectedElement) {
        selectVectorElement(selectedElement, focusPoint);
    }

    private void selectVectorElement(VectorElement selectedElement, MapPos clickPos) {
        MapPos elementClickPos = selectedElement.calculateInternalClickPos(clickPos);
        selectionClickPos = elementClickPos != null ? elementClickPos : clickPos;
        selectedVectorElement = selectedElement;
        requestRenderView();
    }

    @Override
    public void deselectVectorElement() {
        selectedVectorElement = null;
        requestRenderView();
    }

    /**
     * The next cull is the first again: it keeps the fetches already queued.
     */
    @Override
    public void resetFirstTime() {
        firstCullCalculation = true;
        frustumChanged();
    }

    // Screen capture

    @Override
    public void requestScreenCapture() {
        screenCapture = null;
        screenCaptureRequested = true;
        requestRenderView();
    }

    /**
     * The capture of the frame after requestScreenCapture, as an ARGB bitmap of the surface's
     * size; null until that frame is drawn.
     */
    @Override
    public Bitmap getScreenCapture() {
        return screenCapture;
    }

    /**
     * Inverts the 4x4 matrix m into result (Gauss-Jordan with partial pivoting).
     */
    private static void invert(double[] result, double[] m) {
        double[][] a = new double[4][8];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                a[row][col] = m[col * 4 + row];
            }
            a[row][4 + row] = 1;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            double[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            double p = a[col][col];
            for (int k = 0; k < 8; k++) {
                a[col][k] /= p;
            }
            for (int row = 0; row < 4; row++) {
                if (row != col) {
                    double f = a[row][col];
                    for (int k = 0; k < 8; k++) {
                        a[row][k] -= f * a[col][k];
                    }
                }
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                result[col * 4 + row] = a[row][4 + col];
            }
        }
    }
}
