package com.renvinor.nmlpackage;

import android.opengl.GLES11Ext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

import com.google.protobuf.ByteString;

/**
 * An NML texture as an OpenGL texture: load uploads every mip level, dispose frees it.
 */
public class GLTexture {

	private final NMLPackage.Texture texture;
	private final int[] textureIds = new int[1];
	/** 0 while not loaded. */
	private int textureId;

	public GLTexture(NMLPackage.Texture texture) {
		this.texture = texture;
	}

	/**
	 * Creates the GL texture and uploads the pixel data of each mip level.
	 */
	public void load(GL10 gl) {
		gl.glGenTextures(1, textureIds, 0);
		textureId = textureIds[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				texture.getMipmapsCount() > 1 ? GL10.GL_LINEAR_MIPMAP_LINEAR : GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		// Rows are packed without padding (an RGB row of a small level is not a multiple of 4).
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);

		for (int level = 0; level < texture.getMipmapsCount(); level++) {
			ByteString data = texture.getMipmaps(level);
			ByteBuffer buffer = ByteBuffer.allocateDirect(data.size()).order(ByteOrder.nativeOrder());
			data.copyTo(buffer);
			buffer.position(0);
			int width = Math.max(1, texture.getWidth() >> level);
			int height = Math.max(1, texture.getHeight() >> level);
			switch (texture.getFormat()) {
			case ETC1:
				gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, level, GLES11Ext.GL_ETC1_RGB8_OES, width, height, 0, data.size(), buffer);
				break;
			case RGBA:
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
				break;
			default:
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, GL10.GL_RGB, width, height, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, buffer);
				break;
			}
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}

	/**
	 * The size in bytes of the pixel data of all mip levels.
	 */
	public int getTextureSize() {
		int size = 0;
		for (ByteString data : texture.getMipmapsList()) {
			size += data.size();
		}
		return size;
	}

	/**
	 * Frees the GL texture; a texture that was never loaded has nothing to free.
	 */
	public void dispose(GL10 gl) {
		if (textureId != 0) {
			textureIds[0] = textureId;
			gl.glDeleteTextures(1, textureIds, 0);
			textureId = 0;
		}
	}

	/**
	 * The GL texture name, 0 while not loaded.
	 */
	int getTextureId() {
		return textureId;
	}
}
