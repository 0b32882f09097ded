/*
 * Keeps GPU-side state for the 3D models a layer reports as visible, and draws them relative to
 * the camera. synchronize must run before draw or drawPicking. It refreshes the model and texture
 * tables keyed by id, uploads textures under a per-call byte budget, and marks a model ready once
 * every texture it uses is loaded. While a child model is still loading, it keeps a ready parent
 * alive as a fallback. draw and drawPicking then render only the entries flagged ready, and
 * dispose releases every texture still held.
 */
package com.renvinor.renderers;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.NMLModel;
import com.renvinor.geometry.VectorElement;
import com.renvinor.nmlpackage.GLModel;
import com.renvinor.nmlpackage.GLTexture;
import com.renvinor.nmlpackage.ModelDrawing;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.LongHashMap;
import com.renvinor.vectorlayers.NMLModelLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class NMLModelLayerRenderer implements VectorLayerRenderer {
	/**
	 * Per-model flags: inUse decides whether the entry survives the end of synchronize, and ready
	 * decides whether draw and drawPicking render it.
	 */
	private static class ModelEntry {
		public final NMLModel model;
		public boolean inUse;
		public boolean ready;

		ModelEntry(NMLModel model) {
			this.model = model;
			this.inUse = false;
			this.ready = false;
		}
	}
	
	/**
	 * Same pair of flags for a shared GLTexture. The entry becomes ready once load has been called
	 * on it, and an entry left unused at the end of synchronize is disposed and dropped.
	 */
	private static class TextureEntry {
		public final GLTexture texture;
		public boolean inUse;
		public boolean ready;

		TextureEntry(GLTexture texture) {
			this.texture = texture;
			this.inUse = false;
			this.ready = false;
		}
	}

	/**
	 * Budget of bytes that one synchronize may spend on uploads. Each upload also costs
	 * TEXTURE_UPDATE_COST on top of its size, so even small textures are limited to a few per
	 * call.
	 */
	private static final int TEXTURE_UPDATE_LIMIT = 512 * 1024; // 512K
	private static final int TEXTURE_UPDATE_COST = 128 * 1024; // 128K

	private final NMLModelLayer layer;
	private final LongHashMap<ModelEntry> modelMap;
	private final LongHashMap<TextureEntry> textureMap;
	/**
	 * Scratch arrays that hold the alpha-test function and reference read in draw, so they can be
	 * restored afterwards.
	 */
	private int[] alphaTestFunc = new int[1];
	private float[] alphaTestRef = new float[1];

	public NMLModelLayerRenderer(NMLModelLayer layer) {
		this.layer = layer;
		modelMap = new LongHashMap<ModelEntry>();
		textureMap = new LongHashMap<TextureEntry>();
	}
	
	@Override
	public void synchronize(GL10 gl) {
		// Mark all models and textures as not used
		for (Iterator<LongHashMap.Entry<ModelEntry>> it = modelMap.entrySetIterator(); it
				.hasNext();) {
			// Flags are reset so that only entries reached again during this call survive the
			// deletion passes at the end.
			ModelEntry modelEntry = it.next().getValue();
			modelEntry.inUse = false;
		}
		for (Iterator<LongHashMap.Entry<TextureEntry>> it = textureMap
				.entrySetIterator(); it.hasNext();) {
			TextureEntry textureEntry = it.next().getValue();
			textureEntry.inUse = false;
		}

		// Get all visible model elements
		List<NMLModel> visibleModels;
		// A hidden layer is handled like an empty list, so every model and texture not kept by the
		// fallback passes is dropped at the end.
		if (layer.isVisible()) {
			visibleModels = layer.getVisibleElements();
		} else {
			visibleModels = null;
		}
		if (visibleModels == null) {
			visibleModels = new ArrayList<NMLModel>();
		}

		// Fetch and update all visible models and their textures
		for (NMLModel model : visibleModels) {
			// Entries are reused by id, so a model keeps its ready state across calls instead of
			// waiting for its textures again.
			ModelEntry modelEntry = modelMap.get(model.getId());
			if (modelEntry == null) {
				// new model
				modelEntry = new ModelEntry(model);
				modelMap.put(model.getId(), modelEntry);
			}
			
			// Binds one GLTexture per material. A texture id shared by several models maps to a
			// single TextureEntry, so it is uploaded only once.
			GLModel glModel = modelEntry.model.getInternalState().glModel;
			for (Map.Entry<String, NMLModel.Texture> textureEntry : modelEntry.model.getInternalState().textureMap.entrySet()) {
				String materialName = textureEntry.getKey();
				NMLModel.Texture texture = textureEntry.getValue();
				TextureEntry texEntry = textureMap.get(texture.id);
				if (texEntry == null) {
					// new texture
					texEntry = new TextureEntry(new GLTexture(texture.nmlTexture));
					textureMap.put(texture.id, texEntry);
				}
				glModel.setTexture(materialName, texEntry.texture);
				texEntry.inUse = true;
				
				// This also clears ready on an existing entry, so the model is not drawn with a
				// texture that has not been loaded.
				if (!texEntry.ready) {
					// If any texture of a model is not ready then the model is not ready.
					modelEntry.ready = false;
				}
			}
			modelEntry.inUse = true;
		}
		
		// Pass I: prepare textures
		int textureBudget = TEXTURE_UPDATE_LIMIT;
		for (Iterator<LongHashMap.Entry<TextureEntry>> it = textureMap.entrySetIterator(); it.hasNext();) {
			TextureEntry textureEntry = it.next().getValue();
			if (!textureEntry.inUse || textureEntry.ready) {
				continue;
			}
			
			GLTexture texture = textureEntry.texture;
			texture.load(gl);
			textureEntry.ready = true;
			// The load happens before the check, so the first pending texture always uploads.
			// Example: textures of 100K each take the budget from 512K to 284K, then 56K, then
			// -172K, so the third is the last one this call and the rest wait for later calls.
			textureBudget -= (texture.getTextureSize() + TEXTURE_UPDATE_COST);
			if (textureBudget < 0) {
				// Textures are too big to upload this frame. Stop processing.
				break;
			}
		}
		
		// Pass II: mark models ready if their textures are ready
		for (Iterator<LongHashMap.Entry<ModelEntry>> it = modelMap.entrySetIterator(); it
				.hasNext();) {
			ModelEntry modelEntry = it.next().getValue();
			if (!modelEntry.inUse || modelEntry.ready) {
				continue;
			}

			// Ready only if every material's texture entry exists and has been loaded; a model
			// with no textures becomes ready at once.
			boolean ready = true;
			for (Map.Entry<String, NMLModel.Texture> textureEntry : modelEntry.model.getInternalState().textureMap.entrySet()) {
				NMLModel.Texture texture = textureEntry.getValue();
				TextureEntry texEntry = textureMap.get(texture.id);
				
				if (texEntry == null || !texEntry.ready) {
					// Missing or not ready texture
					ready = false;
					break;
				}
			}
			
			modelEntry.ready = ready;
		}
		
		// Pass III: for used but not ready models, mark the first ready parent as in use
		for (Iterator<LongHashMap.Entry<ModelEntry>> it = modelMap.entrySetIterator(); it.hasNext();) {
			ModelEntry modelEntry = it.next().getValue();
			if (!modelEntry.inUse || modelEntry.ready) {
				continue;
			}
			
			// Use the first ready parent as a LOD fallback
			long[] parentIds = modelEntry.model.getParentIds();
			for (int i = 0; i < parentIds.length; ++i) {
				ModelEntry parentEntry = modelMap.get(parentIds[i]);
				if (parentEntry != null && parentEntry.ready) {
					markTexturesUsed(parentEntry);
					break;
				}
			}
		}
		
		// Pass IV: keep ready but unused models in use while an in-use parent is not ready
		for (Iterator<LongHashMap.Entry<ModelEntry>> it = modelMap.entrySetIterator(); it.hasNext();) {
			ModelEntry modelEntry = it.next().getValue();
			if (modelEntry.inUse || !modelEntry.ready) {
				continue;
			}
			
			// Check the first existing parent
			long[] parentIds = modelEntry.model.getParentIds();
			for (int i = 0; i < parentIds.length; ++i) {
				ModelEntry parentEntry = modelMap.get(parentIds[i]);
				
				if (parentEntry == null) {
					continue;
				}
				if (parentEntry.ready) {
					// Has a ready LOD fallback. No need to keep model as in use.
					break;
				}
				if (parentEntry.inUse) {
					// Parent is used but not ready, keep this model
					markTexturesUsed(modelEntry);
					break;
				}
			}
		}

		// Delete all models that are not in use anymore
		for (Iterator<LongHashMap.Entry<ModelEntry>> it = modelMap.entrySetIterator(); it
				.hasNext();) {
			// Dropped model entries need no GL call here; only texture entries are disposed.
			ModelEntry modelEntry = it.next().getValue();
			if (modelEntry.inUse) {
				continue;
			}
			
			it.remove();
		}

		// Delete all textures that are not in use anymore
		for (Iterator<LongHashMap.Entry<TextureEntry>> it = textureMap
				.entrySetIterator(); it.hasNext();) {
			TextureEntry textureEntry = it.next().getValue();
			if (textureEntry.inUse) {
				continue;
			}
			
			textureEntry.texture.dispose(gl);
			it.remove();
		}
	}

	@Override
	public boolean isSynchronized() {
		// Returns false while any kept model still waits for textures, telling callers that more
		// synchronize calls are needed.
		for (Iterator<LongHashMap.Entry<ModelEntry>> it = modelMap.entrySetIterator(); it
				.hasNext();) {
			ModelEntry modelEntry = it.next().getValue();
			if (modelEntry.inUse && !modelEntry.ready) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void dispose(GL10 gl) {
		// Frees every texture still held, then empties both tables.
		for (Iterator<LongHashMap.Entry<TextureEntry>> it = textureMap.entrySetIterator(); it.hasNext(); ) {
			TextureEntry textureEntry = it.next().getValue();
			textureEntry.texture.dispose(gl);
		}
		modelMap.clear();
		textureMap.clear();
	}

	@Override
	public boolean isZOrdered() {
		return true;
	}
	
	@Override
	public void draw(GL10 gl, CameraState camera) {
		// Culling and texturing are turned off for the models; cull face is turned back on after
		// the loop.
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// alpha test
		if (gl instanceof GL11) {
			GL11 gl11 = (GL11) gl;
			gl11.glGetIntegerv(GL11.GL_ALPHA_TEST_FUNC, alphaTestFunc, 0);
			gl11.glGetFloatv(GL11.GL_ALPHA_TEST_REF, alphaTestRef, 0);
			gl11.glAlphaFunc(GL10.GL_GREATER, 0.25f);
		}

		MapPos cameraPos = camera.cameraPos;
		for (Iterator<LongHashMap.Entry<ModelEntry>> it = modelMap.entrySetIterator(); it
				.hasNext();) {
			ModelEntry modelEntry = it.next().getValue();
			// Skips child models that are kept but still waiting for their textures.
			if (!modelEntry.ready) {
				continue;
			}
			NMLModel.NMLModelInternalState modelState = modelEntry.model.getInternalState();
			gl.glPushMatrix();

			// Model position minus camera position is taken in double before narrowing to float,
			// so large map coordinates keep their precision near the camera. The optional local
			// transform is applied after this translation.
			gl.glTranslatef((float) (modelState.mapPos.x - cameraPos.x),
					(float) (modelState.mapPos.y - cameraPos.y),
					(float) (modelState.mapPos.z - cameraPos.z));
			if (modelState.localTransform != null) {
				gl.glMultMatrixf(modelState.localTransform, 0);
			}
			modelState.glModel.draw(gl, ModelDrawing.DrawMode.DRAW_NORMAL);
			gl.glPopMatrix();
		}
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_CULL_FACE);

		// alpha test
		if (gl instanceof GL11) {
			gl.glAlphaFunc(alphaTestFunc[0], alphaTestRef[0]);
		}

		// Leaves the texture-coordinate and color arrays off for whatever draws next.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	@Override
	public MapPos calculateElementLabelPos(VectorElement element, CameraState camera, MapPos clickPos) {
		// Return NMLModel position as element position
		if (element instanceof NMLModel.Proxy) {
			// A proxy and a full model both report the model's map position, not the click point.
			return ((NMLModel.Proxy) element).getInternalState().mapPos;
		} else if (element instanceof NMLModel) {
			return ((NMLModel) element).getInternalState().mapPos;
		} else {
			return clickPos;
		}
	}

	@Override
	public void drawPicking(GL10 gl, CameraState camera, PickingState pickingState) {
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		MapPos cameraPos = camera.cameraPos;
		for (Iterator<LongHashMap.Entry<ModelEntry>> it = modelMap.entrySetIterator(); it
				.hasNext();) {
			ModelEntry modelEntry = it.next().getValue();
			if (!modelEntry.ready) {
				continue;
			}

			NMLModel.NMLModelInternalState modelState = modelEntry.model.getInternalState();
			gl.glPushMatrix();

			gl.glTranslatef((float) (modelState.mapPos.x - cameraPos.x),
					(float) (modelState.mapPos.y - cameraPos.y),
					(float) (modelState.mapPos.z - cameraPos.z));
			if (modelState.localTransform != null) {
				gl.glMultMatrixf(modelState.localTransform, 0);
			}
			
			final NMLModel modelFinal = modelEntry.model;
			final CameraState cameraFinal = camera;
			// With a picking state, each model binds its own handler and is drawn in one constant
			// color. With null, as in the handler's redraw, the model is drawn with vertex id
			// colors and no handler is bound.
			if (pickingState != null) {
				pickingState.bindHandler(gl, new PickingState.Handler() {
					@Override
					public VectorElement resolve(byte[] color) {
						// A model without a proxy map resolves to itself for any color; otherwise
						// the color is decoded to an int and looked up in the proxy map.
						if (modelFinal.getProxyMap() == null) {
							return modelFinal;
						}
						int colorId = ColorUtils.decodeIntFromColor(color);
						return modelFinal.getProxyMap().get(colorId);
					}
					
					@Override
					public void draw(GL10 gl) {
						// Redraw with vertex ids, without binding handlers
						drawPicking(gl, cameraFinal, null);
					}
				});
			}
			modelState.glModel.draw(gl, pickingState != null ? ModelDrawing.DrawMode.DRAW_CONST : ModelDrawing.DrawMode.DRAW_VERTEX_IDS);
			gl.glPopMatrix();
		}
		
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	/**
	 * Protects a model and its textures from deletion. Texture ids that have no entry are skipped,
	 * so no texture is created here.
	 */
	private void markTexturesUsed(ModelEntry mainEntry) {
		// Mark all textures of the model as in use
		for (Map.Entry<String, NMLModel.Texture> textureEntry : mainEntry.model.getInternalState().textureMap.entrySet()) {
			NMLModel.Texture texture = textureEntry.getValue();
			TextureEntry texEntry = textureMap.get(texture.id);
			if (texEntry != null) {
				texEntry.inUse = true;
			}
		}
		mainEntry.inUse = true;
	}
}
