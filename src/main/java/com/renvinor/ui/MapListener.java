package com.renvinor.ui;

import android.os.Handler;
import android.os.Message;

import com.renvinor.components.MutableMapPos;
import com.renvinor.geometry.VectorElement;

import javax.microedition.khronos.opengles.GL10;

/** 
 * Map view events listener. Inherit this to receive map view state changes and map initialization callbacks.
 * Also contains utility methods for drawing custom overlay content and receiving notifications about background tasks. 
 * 
 * MapListener allows to catch map movement and interaction events on the map. onMapClicked(...) is called when the
 * map is clicked by the user. onVectorElementClicked(...) receives the clicked VectorElement and onLabelClicked(...)
 * receives the VectorElement associated with the clicked label.
 * 
 * onMapMoved() is called after the map has moved.
 * 
 * The click methods have an additional boolean longClick parameter used to separate a short tap from a long tap
 * to allow usage of different actions for short and long tap.
 * 
 * This class handles asynchronous calls and schedules them for execution in the thread of its handler.
 */
public abstract class MapListener {

	/**
	 * These codes travel in Message.what and only need to be distinct inside this handler. A code
	 * with no matching case is dropped without a call.
	 */
	private static final int ON_MAP_MOVED = 0;
	private static final int ON_MAP_CLICKED = 1;
	private static final int ON_VECTOR_ELEMENT_CLICKED = 2;
	private static final int ON_LABEL_CLICKED = 3;
	private static final int ON_BACKGROUND_TASKS_STARTED = 4;
	private static final int ON_BACKGROUND_TASKS_FINISHED = 5;
	
	/**
	 * Bundles the element with the click coordinates so one Message carries all three.
	 */
	private static class VectorClick {
		final VectorElement element;
		final double x, y;

		VectorClick(VectorElement element, double x, double y) {
			this.element = element;
			this.x = x;
			this.y = y;
		}
	}

	private int backgroundTaskCounter = 0;
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this listener. All
	 * callbacks below therefore run on that thread, which must have a Looper.
	 */
	private final Handler handler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			// The codes must match those set by the *Internal senders. Any other code is ignored.
			// Message has no boolean field, so longClick is carried in arg1 as 1 or 0.
			switch (msg.what) {
			case ON_MAP_MOVED:
				onMapMoved();
				break;
			case ON_MAP_CLICKED:
				final MutableMapPos pos = (MutableMapPos) msg.obj;
				onMapClicked(pos.x, pos.y, msg.arg1 != 0);
				break;
			case ON_VECTOR_ELEMENT_CLICKED:
				final VectorClick click = (VectorClick) msg.obj;
				onVectorElementClicked(click.element, click.x, click.y, msg.arg1 != 0);
				break;
			case ON_LABEL_CLICKED:
				onLabelClicked((VectorElement) msg.obj, msg.arg1 != 0);
				break;
			case ON_BACKGROUND_TASKS_STARTED:
				onBackgroundTasksStarted();
				break;
			case ON_BACKGROUND_TASKS_FINISHED:
				onBackgroundTasksFinished();
				break;
			}
		}
	};

	/** 
	 * Called when map view has been moved. 
	 */
	public abstract void onMapMoved();

	/** 
	 * Called when map view has been clicked. 
	 * @param x local map surface x coordinate
	 * @param y local map surface y coordinate
	 * @param longClick if true, click was long click, false for short click/tap
	 */
	public abstract void onMapClicked(double x, double y, boolean longClick);

	/** 
	 * Called when map view has been clicked and element hit. 
	 * @param vectorElement vector element associated with clicked map position
	 * @param x local map surface x coordinate
	 * @param y local map surface y coordinate
	 * @param longClick if true, click was long click, false for short click/tap
	 */
	public abstract void onVectorElementClicked(VectorElement vectorElement, double x, double y, boolean longClick);

	/** 
	 * Called when map view has been clicked and label hit. 
	 * @param vectorElement vector element associated with clicked label
	 * @param longClick if true, click was long click, false for short click/tap
	 */
	public abstract void onLabelClicked(VectorElement vectorElement, boolean longClick);
		
	/** 
	 * Check if vector element click should trigger label show/hide. This is Called when either vector element has been clicked.
	 * Only one option to show label or vector element event must be selected.
	 * If this feature is not needed, then default implementation should be used.
	 * @param vectorElement vector element associated with clicked map position
	 * @param longClick if true, click was long click, false for short click/tap
	 * @return true if label should be shown/hidden, false for element click handling.
	 */
	public boolean showLabelOnVectorElementClick(VectorElement vectorElement, boolean longClick) {
		// By default a short tap toggles the label and a long click is reported as an element
		// click.
		return longClick ? false : true;
	}
	
	/** 
	 * Called when initial OpenGL map rendering has been completed. 
	 * You can start manipulating map view in this callback. 
	 * This callback is called in GL thread, do not run any time consuming methods in this callback, 
	 * instead use a handler or separate background thread for heavy lifting.
	 * @param gl
	 *            gl surface
	 * @param width
	 *            surface width
	 * @param height
	 *            surface height
	 */
	public abstract void onSurfaceChanged(GL10 gl, int width, int height);

	/** 
	 * Utility method for custom OpenGL drawing. Default implementation does nothing.
	 * This callback is called in GL thread, do not run any time consuming methods in this callback, 
	 * instead use a handler or separate background thread for heavy lifting.
	 * @param gl OpenGL interface for accessing OpenGL ES 1.
	 */
	public void onDrawFrame(GL10 gl) {
	}
	
	/** 
	 * Utility method for drawing backgrounds and watermarks. Called before normal map OpenGL drawing.
	 * You can use onDrawFrameBefore3D method for drawing custom background/watermark/GUI elements using normal OpenGL calls.
	 * This could e.g. be used with custom tiled source to implement map background and watermark images.
	 * This callback is called in GL thread, do not run any time consuming methods in this callback, 
	 * instead use a handler or separate background thread for heavy lifting.
	 * @param gl OpenGL interface for accessing OpenGL ES 1.
	 * @param deltaTime time since last rendering, can be used for 
	 * e.g. pushing OpenGL objects to stack and pop them after drawing
	 */
	public abstract void onDrawFrameBefore3D(GL10 gl, float deltaTime);
	
	/** 
	 * Utility method for drawing backgrounds and watermarks. Called after normal map OpenGL drawing.
	 * You can use onDrawFrameAfter3D method for drawing custom background/watermark/GUI elements using normal OpenGL calls.
	 * This could e.g. be used with custom tiled source to implement map background and watermark images.
	 * This callback is called in GL thread, do not run any time consuming methods in this callback, 
	 * instead use a handler or separate background thread for heavy lifting.
	 * @param gl OpenGL interface for accessing OpenGL ES 1.
	 * @param deltaTime time since last rendering, can be used for 
	 * e.g. pushing OpenGL objects to stack and pop them after drawing
	 */
	public abstract void onDrawFrameAfter3D(GL10 gl, float deltaTime);

	/** 
	 * Called when background tasks have started. Implementation should show a progress indicator.
	 */
	public void onBackgroundTasksStarted() {
	}

	/** 
	 * Called when all background tasks have finished. Implementation can remove a progress indicator.
	 */
	public void onBackgroundTasksFinished() {
	}
	
	/** <b>Internal</b>, should be called after map move. */
	public final void onMapMovedInternal() {
		// The Internal methods may be called from any thread, such as the GL thread. The listener
		// callbacks then run later on the handler's thread.
		// sendMessage only queues the message and returns. The callback runs later on the
		// handler's thread, and messages sent from one thread arrive in the order sent.
		Message msg = new Message();
		msg.what = ON_MAP_MOVED;
		handler.sendMessage(msg);
	}

	/** <b>Internal</b>, should be called after map click. */
	public final void onMapClickedInternal(double x, double y, boolean longClick) {
		Message msg = new Message();
		msg.what = ON_MAP_CLICKED;
		// Coordinates are captured in a new object because the message is handled after this call
		// returns.
		msg.obj = new MutableMapPos(x, y);
		msg.arg1 = longClick ? 1 : 0;
		handler.sendMessage(msg);
	}

	/** <b>Internal</b>, should be called after vector element click. */
	public final void onVectorElementClickedInternal(VectorElement vectorElement, double x, double y, boolean longClick) {
		Message msg = new Message();
		msg.what = ON_VECTOR_ELEMENT_CLICKED;
		// Only the element reference is queued, so the callback sees the element as it is at
		// delivery time.
		msg.obj = new VectorClick(vectorElement, x, y);
		msg.arg1 = longClick ? 1 : 0;
		handler.sendMessage(msg);
	}

	/** <b>Internal</b>, should be called after label click. */
	public final void onLabelClickedInternal(VectorElement vectorElement, boolean longClick) {
		Message msg = new Message();
		msg.what = ON_LABEL_CLICKED;
		msg.obj = vectorElement;
		msg.arg1 = longClick ? 1 : 0;
		handler.sendMessage(msg);
	}
	
	/** Get current background task count. */
	public final synchronized int getBackgroundTaskCounter() {
		// Synchronized so the value read is consistent with the start and finish calls on other
		// threads.
		return backgroundTaskCounter;
	}

	/** <b>Internal</b>, should be called after background task has been started. */
	public final synchronized void onBackgroundTaskStartedInternal() {
		// The post-increment means only the 0 to 1 transition reports a start, so overlapping
		// tasks yield one start event.
		if (backgroundTaskCounter++ == 0) {
			Message msg = new Message();
			msg.what = ON_BACKGROUND_TASKS_STARTED;
			handler.sendMessage(msg);
		}
	}

	/** <b>Internal</b>, should be called after background task has been finished. */
	public final synchronized void onBackgroundTaskFinishedInternal() {
		// Only the 1 to 0 transition reports a finish. Every finish must pair with a start, or the
		// count drifts and later events are skipped.
		if (--backgroundTaskCounter == 0) {
			Message msg = new Message();
			msg.what = ON_BACKGROUND_TASKS_FINISHED;
			handler.sendMessage(msg);
		}
	}
}
