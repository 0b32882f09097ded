package com.renvinor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Growing list of bytes (RGBA vertex colours) that is filled each frame and handed to GL in parts
 * through build.
 */
public class ByteVertexBuffer {
	private byte[] values = new byte[256];
	private int size;
	private ByteBuffer buffer;

	public void add(byte r, byte g, byte b, byte a) {
		if (size + 4 > values.length) {
			byte[] newValues = new byte[values.length * 2];
			System.arraycopy(values, 0, newValues, 0, size);
			values = newValues;
		}
		values[size++] = r;
		values[size++] = g;
		values[size++] = b;
		values[size++] = a;
	}

	/**
	 * The number of bytes added since the last clear.
	 */
	public int size() {
		return size;
	}

	public void clear() {
		size = 0;
	}

	/**
	 * Copies count bytes from offset into a direct, native-order buffer positioned at 0. The
	 * buffer is reused by the next build of this instance.
	 */
	public ByteBuffer build(int offset, int count) {
		if (buffer == null || buffer.capacity() < count) {
			buffer = ByteBuffer.allocateDirect(Math.max(count, 64)).order(ByteOrder.nativeOrder());
		}
		buffer.clear();
		buffer.put(values, offset, count);
		buffer.flip();
		return buffer;
	}
}
