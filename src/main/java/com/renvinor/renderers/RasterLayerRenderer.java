/*
 * Draws a raster layer's visible tiles as textured quads, cross-fading when the layer hands back a
 * new tile list. Each synchronize call moves the previous list to the old slot and raises a fade
 * factor from zero towards one in steps of TILE_FADE_SPEED. draw paints the old tiles at the full
 * layer color, then the new tiles on top at the faded alpha. Tile textures come from a shared
 * texture cache keyed by tile id, and a tile missing from the cache is skipped.
 */
package com.renvinor.renderers;

import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.components.Color;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.rasterlayers.RasterLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RasterLayerRenderer implements LayerRenderer {
	private static final float TILE_FADE_SPEED = 0.1f;
	
	/**
	 * One quad: four corners of three floats each, in triangle-strip order, rewritten for each
	 * tile.
	 */
	private final float[] tileVerts = new float[12];
	private final FloatBuffer tileVertBuf;
	private final RasterLayer layer;
	private final Options options;
	private final TextureMemoryCache textureMemoryCache;
	
	private float tileFadeAmount;
	private List<RasterLayer.TileDrawData> newVisibleTiles; 
	private List<RasterLayer.TileDrawData> oldVisibleTiles; 
	
	public RasterLayerRenderer(RasterLayer layer, TextureMemoryCache textureMemoryCache, Options options) {
		this.layer = layer;
		this.textureMemoryCache = textureMemoryCache;
		this.options = options;
		
		// Setup position buffer
		ByteBuffer vertByteBuf = ByteBuffer.allocateDirect(tileVerts.length * Float.SIZE / Byte.SIZE);
		vertByteBuf.order(ByteOrder.nativeOrder());
		tileVertBuf = vertByteBuf.asFloatBuffer();
	}
	
	@Override
	public void draw(GL10 gl, CameraState camera) {
		// Enable 2D texturing
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		// Draw using premultiplied alpha
		Color tileColor = layer.getTileColor();
		// Colors are premultiplied, so the alpha also scales each channel. Example: a white tile
		// color at fade 0.3 gives 0.3 on every channel. Old tiles are drawn only while the fade is
		// running.
		if (tileFadeAmount < 1 && oldVisibleTiles != null) {
			float a = tileColor.a;
			gl.glColor4f(a * tileColor.r, a * tileColor.g, a * tileColor.b, a);
			for (RasterLayer.TileDrawData oldTile : oldVisibleTiles) {
				drawTile(gl, oldTile, camera);
			}
		}
		if (newVisibleTiles != null) {
			float a = tileFadeAmount * tileColor.a;
			gl.glColor4f(a * tileColor.r, a * tileColor.g, a * tileColor.b, a); 
			for (RasterLayer.TileDrawData newTile : newVisibleTiles) {
				drawTile(gl, newTile, camera);
			}
		}

		// Restore state
		gl.glColor4f(1, 1, 1, 1);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	@Override
	public void synchronize(GL10 gl) {
		// Prepare for blending old and new visible tiles
		List<RasterLayer.TileDrawData> curVisibleTiles = layer.getVisibleTiles();
		// Compares list identity, not contents. A new list object restarts the fade at 0, or at 1
		// when there was no earlier list to fade from. Since the step is added in the same call,
		// the first frame after a change shows the new tiles at 0.1, and about ten calls reach 1.
		if (newVisibleTiles != curVisibleTiles) {
			tileFadeAmount = newVisibleTiles != null ? 0 : 1;
			oldVisibleTiles = newVisibleTiles;
			newVisibleTiles = curVisibleTiles;
		}
		
		// Progress upwards
		if (tileFadeAmount < 1) {
			tileFadeAmount += TILE_FADE_SPEED;
		}
		
		// Cap at one
		if (tileFadeAmount > 1) {
			tileFadeAmount = 1;
		}
		
		// Fading disabled
		if (!options.isTileFading() || !layer.isTileFading()) {
			tileFadeAmount = 1;
		}
		
		// Disable fading for semitransparent tiles
		if (layer.getTileColor().a < 1) {
			tileFadeAmount = 1;
		}
	}
	
	@Override
	public boolean isSynchronized() {
		// Synchronized only once the fade has finished.
		return tileFadeAmount >= 1;
	}

	@Override
	public boolean isZOrdered() {
		return false;
	}
	
	@Override
	public void dispose(GL10 gl) {
	}

	private void drawTile(GL10 gl, RasterLayer.TileDrawData drawData, CameraState camera) {
		// Get texture ID for a tile
		int textureId = textureMemoryCache.getWithoutMod(drawData.fullTileId);
		// Id 0 means the cache holds no texture for this tile, so nothing is drawn for it.
		if (textureId == 0) {
			return;
		}

		// Update position buffer
		MapPos cameraPos = camera.cameraPos;
		// Corners go (minX,minY), (maxX,minY), (minX,maxY), (maxX,maxY) for a two-triangle strip,
		// on the z = 0 plane shifted by the camera.
		tileVerts[0] = (float) (drawData.minX - cameraPos.x);
		tileVerts[1] = (float) (drawData.minY - cameraPos.y);
		tileVerts[2] = (float) -cameraPos.z;
		tileVerts[3] = (float) (drawData.maxX - cameraPos.x);
		tileVerts[4] = (float) (drawData.minY - cameraPos.y);
		tileVerts[5] = (float) -cameraPos.z;
		tileVerts[6] = (float) (drawData.minX - cameraPos.x);
		tileVerts[7] = (float) (drawData.maxY - cameraPos.y);
		tileVerts[8] = (float) -cameraPos.z;
		tileVerts[9] = (float) (drawData.maxX - cameraPos.x);
		tileVerts[10] = (float) (drawData.maxY - cameraPos.y);
		tileVerts[11] = (float) -cameraPos.z;
		// put advances the buffer position. Resetting it lets GL read from the first float, and
		// the next put writes from the start again.
		tileVertBuf.put(tileVerts);
		tileVertBuf.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, tileVertBuf);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, drawData.texBuf);

		// Draw tile
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, tileVerts.length / 3);
	}
}
