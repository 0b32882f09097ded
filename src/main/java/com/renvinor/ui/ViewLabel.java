package com.renvinor.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.renvinor.components.TextureInfo;
import com.renvinor.style.LabelStyle;

/** 
 * Special label, which can be attached to the vector element. The label is a simple balloon with the snapshot of the View instance. 
 * Should be used only on the occassional basis because continuous updates from the view can slow down rendering dramatically.
 * Can be used with live webcams or timers, but be aware of the update overhead.
 * Click events inside map are propagated back to view.
 */
public class ViewLabel extends Label {
	private static final LabelStyle DEFAULT_STYLE = LabelStyle.builder().build();

	private final String title;
	private final View view;
	private final Handler handler;
	private final LabelStyle style;
	private final int titleWidth, titleHeight;
	/**
	 * Rewritten by the update task on the handler thread and read by drawMarkerLabel.
	 */
	private int viewWidth, viewHeight;

	private Runnable updateTask;
	private Bitmap buffer;
	/**
	 * Guards buffer and the view size; buffer itself is replaced when the view's size changes.
	 */
	private final Object bufferLock = new Object();
	private final Paint paint;
	/**
	 * Set when a fresh view snapshot is drawn and cleared when it is copied into the label
	 * texture.
	 */
	private volatile boolean dirty;
	private boolean touchHandlingMode;
	/**
	 * Null while hidden, which disables touch forwarding.
	 */
	private volatile Matrix matrix;
	/**
	 * -1 forces a redraw on the first update unless the view is already scrolled to -1.
	 */
	private int scrollX = -1;
	private int scrollY = -1;

	public ViewLabel(View view, Handler handler) {
		this(null, view, handler);
	}

	public ViewLabel(String title, View view, Handler handler) {
		this(title, view, handler, DEFAULT_STYLE);
	}

	public ViewLabel(String title, View view, Handler handler, LabelStyle style) {
		// A 1x1 placeholder. The update task replaces it once the view's real size differs.
		buffer = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dirty = false;
		touchHandlingMode = false;

		this.style = style;
		this.title = title;
		this.view = view;
		this.handler = handler;

		if (title != null) {
			paint.setTextAlign(style.titleAlign);
			paint.setStyle(Paint.Style.FILL);
			paint.setTypeface(style.titleFont);
			paint.setTextSize(style.titleSize);

			final Rect bounds = new Rect();
			paint.getTextBounds(title, 0, title.length(), bounds);
			titleWidth = bounds.width();
			titleHeight = bounds.height();
		} else {
			titleWidth = 0;
			titleHeight = 0;
		}

		viewWidth = view.getWidth();
		viewHeight = view.getHeight();
	}

	public String getTitle() {
		return title;
	}

	/** Get the view instance used by this label. */
	public View getView() {
		return view;
	}

	/**
	 * Check if touch handling of this view label is active. In this mode touches
	 * send to this view are not passed to MapView.
	 * 
	 * @return true if active, false for normal mode
	 */
	public boolean isTouchHandlingMode() {
		return touchHandlingMode;
	}

	/**
	 * Set new touch behavior for this view label. In active mode touches send
	 * to this view are not passed to MapView.
	 * 
	 * @param handleTouch
	 *            true if active, false for normal mode
	 */
	public void setTouchHandlingMode(boolean handleTouch) {
		touchHandlingMode = handleTouch;
	}

	@Override
	public TextureInfo drawMarkerLabel() {
		// The title is not padded, only the view is. Example: title 100, view 200, edgePadding 8
		// gives max(100, 216) = 216.
		final int width = Math.max(titleWidth, viewWidth + 2 * style.edgePadding);
		final int height = titleHeight + viewHeight + style.edgePadding * 2 + style.linePadding;
		final TextureInfo texInfo = getTextureInfo(width, height + Math.max(0, style.triangleSize - style.borderSize));
		final Canvas canvas = new Canvas(texInfo.bitmap);
		paint.setColor(style.borderColor);
		canvas.drawRoundRect(new RectF(0, 0, width, height), style.roundedOutside, style.roundedOutside, paint);
		paint.setColor(style.backgroundColor);
		canvas.drawRoundRect(new RectF(style.borderSize, style.borderSize, width - style.borderSize, height - style.borderSize), style.roundedInside, style.roundedInside, paint);

		final Path outerTriangle = new Path();
		outerTriangle.moveTo(0, 0);
		outerTriangle.lineTo(style.triangleSize, 0);
		outerTriangle.lineTo(style.triangleSize / 2, style.triangleSize);
		outerTriangle.lineTo(0, 0);

		final float px = ((int) (style.borderSize * 1.4));
		final Path innerTriangle = new Path();
		innerTriangle.moveTo(px, 0);
		innerTriangle.lineTo(style.triangleSize - px, 0);
		innerTriangle.lineTo(style.triangleSize / 2, style.triangleSize - px * 1.5f);
		innerTriangle.lineTo(px, 0);
		canvas.translate(width / 2 - style.triangleSize / 2, height - style.borderSize);
		paint.setColor(style.borderColor);
		canvas.drawPath(outerTriangle, paint);
		paint.setColor(style.backgroundColor);
		canvas.drawPath(innerTriangle, paint);
		canvas.setMatrix(null);
		if (title != null) {
			paint.setColor(style.titleColor);
			paint.setTypeface(style.titleFont);
			paint.setTextSize(style.titleSize);
			// The paint aligns the title by style.titleAlign, so x follows it.
			final int titleX = Paint.Align.LEFT.equals(style.titleAlign) ? style.edgePadding
					: Paint.Align.RIGHT.equals(style.titleAlign) ? width - style.edgePadding : width / 2;
			canvas.drawText(title, titleX, style.edgePadding + titleHeight, paint);
		}
		synchronized (bufferLock) {
			dirty = false;
			// Clearing under the buffer lock means a snapshot drawn after this copy sets dirty
			// again.
			canvas.drawBitmap(buffer, (width - viewWidth) / 2, style.edgePadding + titleHeight, null);
		}
		return texInfo;
	}

	@Override
	public void onShow(final GLSurfaceView glView, final float x, final float y) {
		// Only one update loop runs at a time. A repeated onShow just recomputes the touch matrix.
		if (updateTask == null) {
			updateTask = new Runnable() {
				@Override
				public void run() {
					// This local shadows the field; the field is set through ViewLabel.this.dirty.
					boolean dirty = false;
					
					// View.isDirty may be missing on older Android versions,
					// so the label is then simply treated as always dirty
					try {
						dirty = (Boolean) view.getClass().getMethod("isDirty", (Class<?>[]) null).invoke(view, (Object[]) null);
					} catch (Exception ex) { 
						dirty = true;
					}
				
					synchronized (bufferLock) {
						// A view not yet laid out (zero size) keeps the placeholder until it has a size.
						if (view.getWidth() > 0 && view.getHeight() > 0
								&& (buffer.getWidth() != view.getWidth() || buffer.getHeight() != view.getHeight())) {
							buffer.recycle();
							buffer = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
							viewWidth = view.getWidth();
							viewHeight = view.getHeight();
							dirty = true;
						}
					}
					if (scrollX != view.getScrollX() || scrollY != view.getScrollY()) {
						scrollX = view.getScrollX();
						scrollY = view.getScrollY();
						dirty = true;
					}
					if (dirty) {
						synchronized (bufferLock) {
							final Canvas canvas = new Canvas(buffer);
							// Shifts by the scroll offset so the visible part of a scrolled view
							// lands at the buffer origin.
							canvas.translate(-view.getScrollX(), -view.getScrollY());
							view.draw(canvas);
							ViewLabel.this.dirty = true;
						}
						glView.requestRender();
					}
					// Reposts itself, so snapshots continue every handler cycle until onHide
					// removes the task.
					handler.post(updateTask);
				}
			};
			handler.post(updateTask);
		}
		matrix = new Matrix();
		// Maps glView touch points to view-local ones, treating y as counted from the bottom. The
		// view's bottom edge is drawn edgePadding + linePadding + the pointer's rows above y.
		// Example: x 300, viewWidth 200 maps touch x 200 to 0. Height 800, edgePadding 12,
		// linePadding 6, triangleSize 15, borderSize 2, viewHeight 100, y 400 maps touch y 269 to 0.
		matrix.setTranslate(-(x - viewWidth / 2), -(glView.getHeight() - (style.edgePadding + style.linePadding
				+ Math.max(0, style.triangleSize - style.borderSize) + viewHeight + y)));
	}

	@Override
	public void onHide(GLSurfaceView glView) {
		if (updateTask != null) {
			handler.removeCallbacks(updateTask);
			updateTask = null;
		}
		matrix = null;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!touchHandlingMode) {
			return false;
		}
		// Read once because onHide may null the field concurrently.
		final Matrix localMatrix = matrix;
		if (localMatrix == null) {
			return false;
		}
		final float[] data = { event.getX(), event.getY() };
		localMatrix.mapPoints(data);
		// Touches outside the view's area are left for the map.
		if (data[0] < 0 || data[1] < 0 || data[0] >= viewWidth || data[1] >= viewHeight) {
			return false;
		}
		// Copied because the framework may reuse the original event after this returns. The copy
		// is recycled after delivery.
		final MotionEvent copy = MotionEvent.obtain(event);
		copy.setLocation(data[0], data[1]);
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.dispatchTouchEvent(copy);
				copy.recycle();
			}
		});
		return true;
	}
}
