package com.renvinor.geometry;

import android.opengl.Matrix;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.nmlpackage.GLModel;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.projections.Projection;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A 3D model (NML) placed at a map position. Its internal state holds what the renderer draws:
 * the position in internal coordinates, the model's local transform, its GLModel and the texture
 * of each material whose mip chain has been loaded (updateTexture/updateTextures).
 */
public class NMLModel extends VectorElement {
    /**
     * Ids of models that are not given one, and of textures; each is unique in the process.
     */
    private static final AtomicLong nextModelId = new AtomicLong(1);
    private static final AtomicLong nextTextureId = new AtomicLong(1);

    /**
     * One texture per level, from level up to level + size - 1, held as a read-only view.
     */
    public final class MipChain {
        private final int level;
        private final List<NMLPackage.Texture> textures;
        /**
         * The chain as one texture, made on first use (getTexture).
         */
        private Texture texture;
        
        public MipChain(int level, List<NMLPackage.Texture> textures) {
            this.level = level;
            this.textures = Collections.unmodifiableList(textures);
        }

        public int getMinLevel() {
            return level;
        }
        
        /**
         * E.g. level 2 with 3 textures gives max level 4.
         */
        public int getMaxLevel() {
            return level + textures.size() - 1;
        }
        
        public int getLevelSize(int level) {
            // Size halves per level down from the max level, where it is 1: with max level 4,
            // level 2 gives 4. Meant for levels not above getMaxLevel.
            return (1 << (getMaxLevel() - level));
        }
        
        public int estimateChainFootprint(int level) {
            final int size = getLevelSize(level);
            // Integer arithmetic, e.g. size 8 gives 8*8*4 = 256, /3 = 85, /2 = 42.
            return size * size * 4 / 3 / 2;
        }
        
        public List<NMLPackage.Texture> getTextures() {
            return textures;
        }

        /**
         * The chain as one texture whose mip levels are the pixel data of each level, largest
         * first, with the size and format of the largest. Made once, so that models sharing this
         * chain share the texture and its id.
         */
        private synchronized Texture getTexture() {
            if (texture == null) {
                NMLPackage.Texture.Builder builder = textures.get(0).toBuilder().clearMipmaps();
                for (NMLPackage.Texture levelTexture : textures) {
                    builder.addAllMipmaps(levelTexture.getMipmapsList());
                }
                texture = new Texture(nextTextureId.getAndIncrement(), builder.build());
            }
            return texture;
        }
    }

    /**
     * A texture as the renderer uploads it: the id names one GL texture, shared by all models that
     * use it.
     */
    public static class Texture {
        public final long id;
        public final NMLPackage.Texture nmlTexture;

        public Texture(long id, NMLPackage.Texture nmlTexture) {
            this.id = id;
            this.nmlTexture = nmlTexture;
        }
    }

    /**
     * A part of the model, picked by the vertex id its vertices are drawn with. It has a label and
     * user data of its own, and the state and layer of its model.
     */
    public class Proxy extends VectorElement {
        public final int vertexId;

        Proxy(int vertexId, Label label, Object userData) {
            super(label, NMLModel.this.styleSet, userData);
            this.vertexId = vertexId;
        }

        public NMLModel getModel() {
            return NMLModel.this;
        }

        @Override
        public VectorLayer<?> getLayer() {
            return NMLModel.this.getLayer();
        }

        @Override
        public NMLModelInternalState getInternalState() {
            return NMLModel.this.getInternalState();
        }

        @Override
        public void calculateInternalState() {
            // The state is the model's.
        }

        @Override
        public MapPos calculateInternalClickPos(MapPos clickPos) {
            return NMLModel.this.calculateInternalClickPos(clickPos);
        }
    }

    private MapPos mapPos;
    private List<MapPos> mapBounds;
    private MapPos minBounds;
    private MapPos maxBounds;
    private float[] worldTransform;
    private final NMLPackage.Model nmlModel;
    /**
     * Copy-on-write: each update publishes a new unmodifiable map, so readers always get a
     * complete snapshot.
     */
    private volatile Map<String, MipChain> mipChainMap;
    private long id = nextModelId.getAndIncrement();
    private long[] parentIds = new long[0];
    private final GLModel glModel;
    /**
     * Copy-on-write like mipChainMap; null while the model has no proxies.
     */
    private volatile Map<Integer, Proxy> proxyMap;


    public NMLModel(MapPos mapPos, List<MapPos> bounds, Label label, StyleSet<ModelStyle> styles, NMLPackage.Model nmlModel, Object userdata) {
        super(label, styles, userdata);
        this.mapPos = new MapPos(mapPos.x, mapPos.y);

        this.mapBounds = new ArrayList<MapPos>();
        for(MapPos pos : bounds) {
            this.mapBounds.add(new MapPos(pos.x, pos.y));
        }

        // Without model bounds, minBounds and maxBounds stay null and calculateInternalState skips
        // them.
        if(nmlModel.hasBounds()) {
            NMLPackage.Bounds3 nmlBounds = nmlModel.getBounds();
            this.minBounds = new MapPos(nmlBounds.getMin().getX(), nmlBounds.getMin().getY(), nmlBounds.getMin().getZ());
            this.maxBounds = new MapPos(nmlBounds.getMax().getX(), nmlBounds.getMax().getY(), nmlBounds.getMax().getZ());
        }

        this.worldTransform = new float[16];
        this.nmlModel = nmlModel;
        mipChainMap = Collections.unmodifiableMap(new HashMap<String, MipChain>());
        glModel = new GLModel(nmlModel);
    }

    /**
     * A model with a given id, and the ids of its parents: coarser models of the same place that
     * the renderer draws, the first ready one, while this model's textures are not ready.
     */
    public NMLModel(long id, long[] parentIds, MapPos mapPos, List<MapPos> bounds, Label label, StyleSet<ModelStyle> styles, NMLPackage.Model nmlModel, Object userdata) {
        this(mapPos, bounds, label, styles, nmlModel, userdata);
        this.id = id;
        this.parentIds = parentIds.clone();
    }

    public long getId() {
        return id;
    }

    public long[] getParentIds() {
        return parentIds;
    }

    /**
     * The model's proxies by vertex id, or null when it has none and is picked as a whole.
     */
    public Map<Integer, Proxy> getProxyMap() {
        return proxyMap;
    }

    /**
     * Makes the vertices drawn with vertexId pick a proxy with the given label and user data.
     */
    public synchronized Proxy addProxy(int vertexId, Label label, Object userData) {
        Proxy proxy = new Proxy(vertexId, label, userData);
        Map<Integer, Proxy> newProxyMap = (proxyMap != null) ? new HashMap<Integer, Proxy>(proxyMap) : new HashMap<Integer, Proxy>();
        newProxyMap.put(vertexId, proxy);
        this.proxyMap = Collections.unmodifiableMap(newProxyMap);
        return proxy;
    }

    public MapPos getMapPos() {
        return mapPos;
    }

    public MapPos getMinBounds() {
        return minBounds;
    }

    public MapPos getMaxBounds() {
        return maxBounds;
    }

    public float[] getWorldTransform() {
        // Returns a copy so callers cannot change the stored matrix.
        return worldTransform.clone();
    }

    public NMLPackage.Model getBaseModel() {
        return nmlModel;
    }

    public Map<String, MipChain> getMipChainMap() {
        return mipChainMap;
    }

    @Override
    public NMLModelInternalState getInternalState() {
        return (NMLModelInternalState) internalState;
    }

    /**
     * Computes the state from the original position, footprint and model bounds, so it can run
     * again; the world transform and bounds fields take their internal values.
     */
    @Override
    public synchronized void calculateInternalState() {
        Projection projection = layer.getProjection();
        // mapPos keeps its original coordinates, from which the matrix is built.
        worldTransform = projection.internalTransformationMatrix(mapPos.x, mapPos.y, mapPos.z);
        NMLPackage.Bounds3 nmlBounds = nmlModel.getBounds();

        // Bounds are replaced by their transformed values; w = 1 so the translation of the matrix
        // applies.
        if (minBounds != null) {
            float[] minBoundsVec = new float[4];
            Matrix.multiplyMV(minBoundsVec, 0, worldTransform, 0, new float[] { nmlBounds.getMin().getX(), nmlBounds.getMin().getY(), nmlBounds.getMin().getZ(), 1 }, 0);
            minBounds = new MapPos(minBoundsVec[0], minBoundsVec[1], minBoundsVec[2]);
        }
        if (maxBounds != null) {
            float[] maxBoundsVec = new float[4];
            Matrix.multiplyMV(maxBoundsVec, 0, worldTransform, 0, new float[] { nmlBounds.getMax().getX(), nmlBounds.getMax().getY(), nmlBounds.getMax().getZ(), 1 }, 0);
            maxBounds = new MapPos(maxBoundsVec[0], maxBoundsVec[1], maxBoundsVec[2]);
        }
        // Only x and y are passed here, after the matrix and bounds have used the original mapPos.
        MapPos internalPos = projection.toInternal(mapPos.x, mapPos.y);

        float minX = +Const.UNIT_SIZE;
        float minY = +Const.UNIT_SIZE;
        float maxX = -Const.UNIT_SIZE;
        float maxY = -Const.UNIT_SIZE;
        
        // mapBounds keeps the original positions. An empty list leaves the ±500000 start
        // values, and Envelope orders them into a box from -500000 to 500000.
        for(int i = 0; i < mapBounds.size(); i++) {
            MapPos pos = projection.toInternal(mapBounds.get(i).x, mapBounds.get(i).y);
            minX = Math.min(minX, (float) pos.x);
            minY = Math.min(minY, (float) pos.y);
            maxX = Math.max(maxX, (float) pos.x);
            maxY = Math.max(maxY, (float) pos.y);
        }

        // The renderer translates to mapPos in double precision, so the matrix keeps only the
        // rotation and scale.
        float[] localTransform = worldTransform.clone();
        localTransform[12] = localTransform[13] = localTransform[14] = 0;
        setInternalState(new NMLModelInternalState(new MapPos(internalPos.x, internalPos.y, worldTransform[14]), localTransform, glModel,
            createTextureMap(), new Envelope(minX, maxX, minY, maxY)));
    }

    @Override
    public MapPos calculateInternalClickPos(MapPos clickPos) {
        NMLModelInternalState internalState = getInternalState();
        return internalState != null ? internalState.mapPos : null;
    }

    /**
     * The texture of each material whose texture's mip chain is loaded, by material id.
     */
    private Map<String, Texture> createTextureMap() {
        Map<String, Texture> textureMap = new HashMap<String, Texture>();
        Map<String, MipChain> mipChains = mipChainMap;
        for (NMLPackage.Material material : nmlModel.getMaterialsList()) {
            MipChain mipChain = material.hasTextureId() ? mipChains.get(material.getTextureId()) : null;
            if (mipChain != null) {
                textureMap.put(material.getId(), mipChain.getTexture());
            }
        }
        return textureMap;
    }
    
    /**
     * Copies the current map, adds or replaces id, then publishes the copy as the new read-only
     * map.
     */
    public void updateTexture(String id, MipChain mipChain) {
        Map<String, MipChain> newMipChainMap = new HashMap<String, MipChain>(mipChainMap);
        newMipChainMap.put(id, mipChain);
        this.mipChainMap = Collections.unmodifiableMap(newMipChainMap);
        updateInternalState();
    }

    /**
     * Entries in updateMap overwrite existing ones with the same id.
     */
    public void updateTextures(Map<String, MipChain> updateMap) {
        Map<String, MipChain> newMipChainMap = new HashMap<String, MipChain>(mipChainMap);
        newMipChainMap.putAll(updateMap);
        this.mipChainMap = Collections.unmodifiableMap(newMipChainMap);
        updateInternalState();
    }

    /**
     * Gives an attached model a state with its new textures.
     */
    private synchronized void updateInternalState() {
        if (layer != null) {
            calculateInternalState();
        }
    }

    public static class NMLModelInternalState extends VectorElement.InternalState {
        /**
         * The model's origin in internal coordinates.
         */
        public final MapPos mapPos;
        /**
         * Column-major matrix from the model's local metres to internal units around mapPos.
         */
        public final float[] localTransform;
        public final GLModel glModel;
        /**
         * The texture of each material, by material id; materials without a loaded texture are
         * left out.
         */
        public final Map<String, Texture> textureMap;

        NMLModelInternalState(MapPos mapPos, float[] localTransform, GLModel glModel, Map<String, Texture> textureMap, Envelope envelope) {
            super(envelope);
            this.mapPos = mapPos;
            this.localTransform = localTransform;
            this.glModel = glModel;
            this.textureMap = textureMap;
        }
    }
}
