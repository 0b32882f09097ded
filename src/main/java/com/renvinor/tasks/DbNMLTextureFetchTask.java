package com.renvinor.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.google.protobuf.InvalidProtocolBufferException;
import com.renvinor.components.Components;
import com.renvinor.db.SpatialLite;
import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;
import com.renvinor.nmlpackage.NMLPackage;

/**
 * Loads the textures of the given models from the database as mip chains, puts them into the
 * models and asks for a redraw.
 * <p>
 * The textures are read from this table:
 * <pre>
 * CREATE TABLE textures (id TEXT NOT NULL, level INTEGER NOT NULL, nmltexture BLOB NOT NULL,
 *                        PRIMARY KEY (id, level))
 * </pre>
 * id is a texture id that an NMLPackage.Material names (texture_id); each row holds one level of
 * that texture as an NMLPackage.Texture. Levels run without gaps up to the highest, whose texture is
 * 1 x 1; each level below doubles the size (NMLModel.MipChain.getLevelSize).
 * <p>
 * A model's chain starts at the highest level and takes each next lower level down to textureLevel
 * while NMLModel.MipChain.estimateChainFootprint of that level stays within maxTextureFootprint.
 * Textures a model already has are not loaded again.
 */
public class DbNMLTextureFetchTask implements Runnable {
	private static final String TEXTURE_LEVELS_QUERY = "SELECT level, nmltexture FROM textures WHERE id = ? AND level >= ? ORDER BY level DESC";

	private final SpatialLite spatialLite;
	private final Components components;
	private final Map<Integer, NMLModel> modelMap;
	private final int textureLevel;
	private final int maxTextureFootprint;

	public DbNMLTextureFetchTask(SpatialLite spatialLite, Components components, Map<Integer, NMLModel> modelMap, int textureLevel, int maxTextureFootprint) {
		this.spatialLite = spatialLite;
		this.components = components;
		this.modelMap = modelMap;
		this.textureLevel = textureLevel;
		this.maxTextureFootprint = maxTextureFootprint;
	}

	@Override
	public void run() {
		// Textures shared by several models are read once per run.
		Map<String, NMLModel.MipChain> loadedMipChains = new HashMap<String, NMLModel.MipChain>();
		boolean updated = false;

		for (NMLModel model : modelMap.values()) {
			Map<String, NMLModel.MipChain> updateMap = new HashMap<String, NMLModel.MipChain>();
			for (NMLPackage.Material material : model.getBaseModel().getMaterialsList()) {
				if (!material.hasTextureId()) {
					continue;
				}
				String textureId = material.getTextureId();
				if (model.getMipChainMap().containsKey(textureId) || updateMap.containsKey(textureId)) {
					continue;
				}
				NMLModel.MipChain mipChain = loadedMipChains.get(textureId);
				if (mipChain == null) {
					mipChain = loadMipChain(model, textureId);
					if (mipChain == null) {
						continue;
					}
					loadedMipChains.put(textureId, mipChain);
				}
				updateMap.put(textureId, mipChain);
			}
			if (!updateMap.isEmpty()) {
				model.updateTextures(updateMap);
				updated = true;
			}
		}

		if (updated && components != null) {
			components.mapRenderers.getMapRenderer().requestRenderView();
		}
	}

	/**
	 * Returns the chain of the texture, or null when the database has no level of it to take.
	 */
	private NMLModel.MipChain loadMipChain(NMLModel model, String textureId) {
		List<Object[]> rows = spatialLite.qryRows(TEXTURE_LEVELS_QUERY, textureId, textureLevel);

		LinkedList<NMLPackage.Texture> textures = new LinkedList<NMLPackage.Texture>();
		NMLModel.MipChain mipChain = null;
		// Rows come from the smallest texture up.
		for (Object[] row : rows) {
			int level = ((Number) row[0]).intValue();
			if (mipChain != null && (level != mipChain.getMinLevel() - 1 || mipChain.estimateChainFootprint(level) > maxTextureFootprint)) {
				break;
			}
			try {
				textures.addFirst(NMLPackage.Texture.parseFrom((byte[]) row[1]));
			} catch (InvalidProtocolBufferException e) {
				Log.error("DbNMLTextureFetchTask: Failed to load texture " + textureId + " level " + level + "! " + e.getMessage());
				break;
			}
			mipChain = model.new MipChain(level, new ArrayList<NMLPackage.Texture>(textures));
		}
		return mipChain;
	}
}
