package com.renvinor.geometry;

import android.opengl.Matrix;

import com.renvinor.components.MapPos;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.projections.Projection;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NMLModel extends VectorElement {

    /**
     * One texture per level, from level up to level + size - 1, held as a read-only view.
     */
    public final class MipChain {
        private final int level;
        private final List<NMLPackage.Texture> textures;
        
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


    public NMLModel(MapPos mapPos, List<MapPos> bounds, Label label, StyleSet<ModelStyle> styles, NMLPackage.Model nmlModel, Object userdata) {
        super(label, styles, userdata);
        this.mapPos = new MapPos(mapPos.x, mapPos.y);

        this.mapBounds = new ArrayList<MapPos>();
        for(MapPos pos : bounds) {
            this.mapBounds.add(new MapPos(pos.x, pos.y));
        }

        // Without model bounds, minBounds and maxBounds stay null and calculateInternalPos skips
        // them.
        if(nmlModel.hasBounds()) {
            NMLPackage.Bounds3 nmlBounds = nmlModel.getBounds();
            this.minBounds = new MapPos(nmlBounds.getMin().getX(), nmlBounds.getMin().getY(), nmlBounds.getMin().getZ());
            this.maxBounds = new MapPos(nmlBounds.getMax().getX(), nmlBounds.getMax().getY(), nmlBounds.getMax().getZ());
        }

        this.worldTransform = new float[16];
        this.nmlModel = nmlModel;
        mipChainMap = Collections.unmodifiableMap(new HashMap<String, MipChain>());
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
    public void calculateInternalPos(Projection projection) {
        // Must run before mapPos is replaced by its internal form below, since the matrix is built
        // from the original coordinates.
        worldTransform = projection.internalTransformationMatrix(mapPos.x, mapPos.y, mapPos.z);

        // Bounds are replaced by their transformed values; w = 1 so the translation of the matrix
        // applies.
        if (minBounds != null) {
            float[] minBoundsVec = new float[4];
            Matrix.multiplyMV(minBoundsVec, 0, worldTransform, 0, new float[] { minBounds.x, minBounds.y, minBounds.z, 1 }, 0);
            minBounds = new MapPos(minBoundsVec[0], minBoundsVec[1], minBoundsVec[2]);
        }
        if (maxBounds != null) {
            float[] maxBoundsVec = new float[4];
            Matrix.multiplyMV(maxBoundsVec, 0, worldTransform, 0, new float[] { maxBounds.x, maxBounds.y, maxBounds.z, 1 }, 0);
            maxBounds = new MapPos(maxBoundsVec[0], maxBoundsVec[1], maxBoundsVec[2]);
        }
        // Only x and y are passed here, after the matrix and bounds have used the original mapPos.
        this.mapPos = projection.toInternal(mapPos.x, mapPos.y);

        float minX = +500000;
        float minY = +500000;
        float maxX = -500000;
        float maxY = -500000;
        
        // mapBounds is overwritten with internal positions. An empty list leaves the ±500000 start
        // values, and Envelope orders them into a box from -500000 to 500000.
        for(int i = 0; i < mapBounds.size(); i++) {
            MapPos pos = projection.toInternal(mapBounds.get(i).x, mapBounds.get(i).y);
            minX = Math.min(minX, pos.x);
            minY = Math.min(minY, pos.y);
            maxX = Math.max(maxX, pos.x);
            maxY = Math.max(maxY, pos.y);
            mapBounds.set(i, pos);
        }
        
        this.envelope = new Envelope(minX, maxX, minY, maxY);
    }
    
    /**
     * Copies the current map, adds or replaces id, then publishes the copy as the new read-only
     * map.
     */
    public void updateTexture(String id, MipChain mipChain) {
        Map<String, MipChain> newMipChainMap = new HashMap<String, MipChain>(mipChainMap);
        newMipChainMap.put(id, mipChain);
        this.mipChainMap = Collections.unmodifiableMap(newMipChainMap);
    }

    /**
     * Entries in updateMap overwrite existing ones with the same id.
     */
    public void updateTextures(Map<String, MipChain> updateMap) {
        Map<String, MipChain> newMipChainMap = new HashMap<String, MipChain>(mipChainMap);
        newMipChainMap.putAll(updateMap);
        this.mipChainMap = Collections.unmodifiableMap(newMipChainMap);
    }
}
