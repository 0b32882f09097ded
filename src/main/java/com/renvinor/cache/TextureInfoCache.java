package com.renvinor.cache;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.GLUtils;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * One GL texture per style TextureInfo, built from its bitmap on first use. Used only on the GL
 * thread.
 */
public class TextureInfoCache {
	private final Map<TextureInfo, Integer> textureMap = new HashMap<TextureInfo, Integer>();

	/**
	 * Returns the texture id for the TextureInfo, building the texture the first time.
	 */
	public int getTexture(GL10 gl, TextureInfo textureInfo) {
		Integer textureId = textureMap.get(textureInfo);
		if (textureId == null) {
			// The bitmap may be recycled under the TextureInfo's monitor.
			synchronized (textureInfo) {
				textureId = GLUtils.buildTexture(gl, textureInfo.bitmap);
			}
			textureMap.put(textureInfo, textureId);
		}
		return textureId;
	}

	/**
	 * Forgets every texture without deleting it, for a GL context that is gone (its textures went
	 * with it).
	 */
	public void clear() {
		textureMap.clear();
	}
}
