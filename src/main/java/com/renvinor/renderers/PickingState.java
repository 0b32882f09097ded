package com.renvinor.renderers;

import com.renvinor.geometry.VectorElement;
import com.renvinor.utils.ColorUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * One picking pass. Renderers draw every pickable element in a flat colour that encodes the id
 * bound here; the colour read back under the click point then names the element. Id 0 is the
 * cleared background and is never bound.
 */
public class PickingState {
	/**
	 * Stands for a group of elements drawn in one colour (a 3D model). If its colour is read back,
	 * the screen is cleared, draw redraws with colours of its own, and resolve turns the colour
	 * read then into the element.
	 */
	public interface Handler {
		public VectorElement resolve(byte[] color);
		public void draw(GL10 gl);
	}

	/**
	 * Bound elements and handlers; the id of entry i is i + 1.
	 */
	private final ArrayList<Object> bindings = new ArrayList<Object>();
	private final byte[] color = new byte[4];

	/**
	 * Gives the element the next id. The renderer draws it in ColorUtils.encodeIntAsColor(id).
	 */
	public int bindElement(VectorElement element) {
		bindings.add(element);
		return bindings.size();
	}

	/**
	 * Gives the handler the next id and sets its colour as the current GL colour, which the
	 * renderer then draws with.
	 */
	public void bindHandler(GL10 gl, Handler handler) {
		bindings.add(handler);
		ColorUtils.encodeIntAsColor(bindings.size(), color);
		gl.glColor4f((color[0] & 0xff) / 255.0f, (color[1] & 0xff) / 255.0f, (color[2] & 0xff) / 255.0f, (color[3] & 0xff) / 255.0f);
	}

	/**
	 * Reads the pixel at x, y (GL window coordinates, origin at the bottom left) after the
	 * picking pass and returns the element drawn there, or null for none. A handler's pixel
	 * starts its second pass: clear, handler draw, read again, handler resolve.
	 */
	public VectorElement resolve(GL10 gl, int x, int y) {
		Object bound = lookup(readColor(gl, x, y));
		if (bound instanceof Handler) {
			Handler handler = (Handler) bound;
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			handler.draw(gl);
			return handler.resolve(readColor(gl, x, y));
		}
		return (VectorElement) bound;
	}

	private Object lookup(byte[] color) {
		int id = ColorUtils.decodeIntFromColor(color);
		return (id >= 1 && id <= bindings.size()) ? bindings.get(id - 1) : null;
	}

	private byte[] readColor(GL10 gl, int x, int y) {
		ByteBuffer pixel = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
		gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixel);
		byte[] pixelColor = new byte[4];
		pixel.get(pixelColor);
		return pixelColor;
	}
}
