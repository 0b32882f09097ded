package com.renvinor.ui;

import android.os.Handler;
import android.os.Message;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;

import javax.microedition.khronos.opengles.GL10;

/**
 * The map listener.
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

    /**
     * A Handler built without a Looper binds to the thread that creates this listener. That thread
     * must have a Looper, and every callback runs on it, whichever thread calls the Internal
     * methods.
     */
    private final Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case ON_MAP_MOVED:
                onMapMoved();
                break;
            case ON_MAP_CLICKED:
                MapPos mapPos = (MapPos) msg.obj;
                // Message has no boolean field, so longClick is carried in arg1 as 1 or 0.
                onMapClicked(mapPos.x, mapPos.y, msg.arg1 != 0);
                break;
            case ON_VECTOR_ELEMENT_CLICKED:
                onVectorElementClicked((VectorElement) msg.obj, msg.arg1 != 0);
                break;
            case ON_LABEL_CLICKED:
                onLabelClicked((VectorElement) msg.obj, msg.arg1 != 0);
                break;
            }
        }
    };

    /**
     * Called when the map was clicked by the user.
     * 
     * @param x
     *            The internal x coordinate of the click location.
     * @param y
     *            The internal y coordinate of the click location.
     * @param longClick
     *            True if event is due to a long press
     */
    public abstract void onMapClicked(float x, float y, boolean longClick);

    /**
     * Called when a vector element was clicked.
     * 
     * @param vectorElement
     *            The clicked vector element.
     * @param longClick
     *            True if event is due to a long press
     */
    public abstract void onVectorElementClicked(VectorElement vectorElement, boolean longClick);

    /**
     * Called when a label was clicked.
     * 
     * @param vectorElement
     *            The vector element associated with the clicked label.
     * @param longClick
     *            True if event is due to a long press
     */
    public abstract void onLabelClicked(VectorElement vectorElement, boolean longClick);

    /**
     * Should the label of the VectorElement be shown on click? By default returns true when initiated by
     * single (short) tap and false when initiated by long tap.
     * 
     * @param vectorElement
     *            The clicked vector element.
     * @param longClick
     *            True if initiated by a long tap
     */
    public boolean showLabelOnVectorElementClick(VectorElement vectorElement, boolean longClick) {
        // By default, a short tap shows the label and a long tap does not.
        return !longClick;
    }

    /**
     * Called when the map was moved.
     */
    public abstract void onMapMoved();

    /**
     * Called if surface changed (e.g. resized).
     * 
     * @param gl
     *            gl surface
     * @param width
     *            surface width
     * @param height
     *            surface height
     */
    public abstract void onSurfaceChanged(GL10 gl, int width, int height);

    /**
     * Called during frame drawing before the 3D elements are drawn.
     * 
     * @param gl
     *            gl surface
     * @param tilt
     *            camera tilt
     */
    public abstract void onDrawFrameBefore3D(GL10 gl, float tilt);

    /**
     * Called during frame drawing after the 3D elements are drawn.
     * 
     * @param gl
     *            gl surface
     * @param tilt
     *            camera tilt
     */
    public abstract void onDrawFrameAfter3D(GL10 gl, float tilt);

    /**
     * Called to dispatch the onMapMoved event
     */
    public final void onMapMovedInternal() {
        // sendMessage only queues the message and returns. The callback runs later on the
        // handler's thread, and messages sent from one thread arrive in the order sent.
        Message msg = new Message();
        msg.what = ON_MAP_MOVED;
        handler.sendMessage(msg);
    }

    /**
     * Called to dispatch the onMapClicked event
     * 
     * @param x The internal x coordinate of the click location.
     * @param y The internal y coordinate of the click location.
     * @param longClick is event long press?
     */
    public final void onMapClickedInternal(float x, float y, boolean longClick) {
        Message msg = new Message();
        msg.what = ON_MAP_CLICKED;
        // A new MapPos is made for each click because the message waits in the queue. A shared
        // object could be overwritten by a later click before delivery.
        msg.obj = new MapPos(x, y);
        msg.arg1 = longClick ? 1 : 0;
        handler.sendMessage(msg);
    }

    /**
     * Called to dispatch the onVectorElementClicked event
     * 
     * @param vectorElement
     *            The clicked vector element.
     * @param longClick
     *            True if event is due to a long press
     */
    public final void onVectorElementClickedInternal(VectorElement vectorElement, boolean longClick) {
        Message msg = new Message();
        msg.what = ON_VECTOR_ELEMENT_CLICKED;
        // Only the element reference is queued, so the callback sees the element as it is at
        // delivery time.
        msg.obj = vectorElement;
        msg.arg1 = longClick ? 1 : 0;
        handler.sendMessage(msg);
    }

    /**
     * Called to dispatch the onLabelClicked event
     * 
     * @param vectorElement
     *            The vector element associated with the clicked label.
     * @param longClick
     *            True if event is due to a long press
     */
    public final void onLabelClickedInternal(VectorElement vectorElement, boolean longClick) {
        Message msg = new Message();
        msg.what = ON_LABEL_CLICKED;
        msg.obj = vectorElement;
        msg.arg1 = longClick ? 1 : 0;
        handler.sendMessage(msg);
    }
}
