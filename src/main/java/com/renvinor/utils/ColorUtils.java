package com.renvinor.utils;

/**
 * Turns picking ids into RGBA colours and back. The id's low 24 bits go into red (lowest byte),
 * green and blue; alpha is always opaque so that blending leaves the colour as it is. Id 0 is
 * black, the colour of a cleared picking buffer.
 */
public class ColorUtils {
	/**
	 * Writes the colour of id into color[0..3] as R, G, B, A bytes (GL_UNSIGNED_BYTE order).
	 */
	public static void encodeIntAsColor(int id, byte[] color) {
		color[0] = (byte) (id & 0xff);
		color[1] = (byte) ((id >> 8) & 0xff);
		color[2] = (byte) ((id >> 16) & 0xff);
		color[3] = (byte) 0xff;
	}

	/**
	 * Reads the id back from R, G, B, A bytes as glReadPixels gives them; alpha is not part of
	 * the id.
	 */
	public static int decodeIntFromColor(byte[] color) {
		return (color[0] & 0xff) | ((color[1] & 0xff) << 8) | ((color[2] & 0xff) << 16);
	}
}
