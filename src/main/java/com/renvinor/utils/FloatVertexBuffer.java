package com.renvinor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Growing list of floats (vertex coordinates, texture coordinates) that is filled each frame and
 * handed to GL in parts through build.
 */
public class FloatVertexBuffer {
	private float[] values = new float[256];
	private int size;
	private FloatBuffer buffer;

	public void add(float x, float y) {
		reserve(2);
		values[size++] = x;
		values[size++] = y;
	}

	public void add(float x, float y, float z) {
		reserve(3);
		values[size++] = x;
		values[size++] = y;
		values[size++] = z;
	}

	/**
	 * The number of floats added since the last clear.
	 */
	public int size() {
		return size;
	}

	public void clear() {
		size = 0;
	}

	/**
	 * Copies count floats from offset into a direct, native-order buffer positioned at 0. The
	 * buffer is reused by the next build of this instance.
	 */
	public FloatBuffer build(int offset, int count) {
		if (buffer == null || buffer.capacity() < count) {
			buffer = ByteBuffer.allocateDirect(Math.max(count, 16) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		buffer.clear();
		buffer.put(values, offset, count);
		buffer.flip();
		return buffer;
	}

	private void reserve(int count) {
		if (size + count > values.length) {
			float[] newValues = new float[Math.max(values.length * 2, size + count)];
			System.arraycopy(values, 0, newValues, 0, size);
			values = newValues;
		}
	}
}
