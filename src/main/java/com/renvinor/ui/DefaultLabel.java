package com.renvinor.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renvinor.components.TextureInfo;
import com.renvinor.style.LabelStyle;

/** 
 * Simplest label, which can be attached to the vector element.
 * The label is a simple balloon with title and optional description.
 * The default Label class. Shows the title with normal text and the description with smaller text.
 */
public class DefaultLabel extends Label {
	private static final LabelStyle DEFAULT_STYLE = LabelStyle.builder().build();
	
	private final String title;
	private final String description;
	private final LabelStyle style;
	
	/**
	 * Stays null until the first drawMarkerLabel call, so a non-null paint also means measure()
	 * has run and the cached sizes below are valid.
	 */
	private Paint paint = null;
	private int width, height;
	private int titleHeight;
	private int descriptionWidth, descriptionHeight;
	
	/** 
	 * Constructs new DefaultLabel instance. Default label style is used.
	 * @param title content for label title. Must not be null.
	 */
	public DefaultLabel(final String title) {
		this(title, null);
	}
	
	/** 
	 * Constructs new DefaultLabel instance. Default label style is used.
	 * @param title content for label title. Must not be null.
	 * @param description Optional content for label description. May be null. 
	 */
	public DefaultLabel(final String title, final String description) {
		this(title, description, DEFAULT_STYLE);
	}
	
	/** 
	 * Constructs new DefaultLabel instance. Default label style with given descriptionAlign setting is used.
	 * @param title content for label title. Must not be null.
	 * @param description Optional content for label description. May be null.
	 * @param descAlign Description text alignment, one of LEFT, CENTER, RIGHT
	 */
	public DefaultLabel(final String title, final String description, final Paint.Align descAlign) {
		this(title, description, LabelStyle.builder().setDescriptionAlign(descAlign).build());
	}
	
	/** 
	 * Constructs new DefaultLabel instance.
	 * @param title content for label title. Must not be null.
	 * @param description Optional content for label description. May be null. 
	 * @param style Label style.
	 */
	public DefaultLabel(final String title, final String description, final LabelStyle style) {
		this.title = title;
		this.description = description;
		this.style = style;
	}
	
	/**
	 * Returns the title.
	 *
	 * @return The title.
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Returns the description.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Computes the balloon size once. Paint keeps descriptionAlign as its resting alignment, and
	 * drawMarkerLabel reads it back from the paint to position the description.
	 */
	private void measure() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(style.descriptionAlign);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(style.titleFont);
		paint.setTextSize(style.titleSize);
		final Rect bounds = new Rect();
		paint.getTextBounds(title, 0, title.length(), bounds);
		titleHeight = bounds.height();
		if (description != null) {
			paint.setTypeface(style.descriptionFont);
			paint.setTextSize(style.descriptionSize);
			// Trailing empty lines are dropped by split, so "a\n" measures as one line. An empty
			// description still counts as one line of zero height.
			final String[] lines = description.split("\n");
			final Rect descBounds = new Rect();
			int curHeight = 0;
			int maxWidth = 0;
			for (String descLine : lines) {
				paint.getTextBounds(descLine, 0, descLine.length(), descBounds);
				curHeight += descBounds.height();
				maxWidth = Math.max(maxWidth, descBounds.width());
			}
			descriptionHeight = curHeight;
			descriptionWidth = maxWidth;
			width = Math.max(bounds.width(), descriptionWidth) + 2 * style.edgePadding;
			// Example: title 20 high, two lines of 15, edgePadding 10, linePadding 4 gives 20 + 30
			// + 20 + 8 = 78.
			height = bounds.height() + descriptionHeight + 2 * style.edgePadding + lines.length * style.linePadding;
		} else {
			descriptionHeight = 0;
			descriptionWidth = 0;
			width = bounds.width() + 2 * style.edgePadding;
			height = bounds.height() + 2 * style.edgePadding;
		}
	}
	
	@Override
	public TextureInfo drawMarkerLabel() {
		if (paint == null) {
			measure();
		}
		// The pointer triangle overlaps the bottom border by borderSize, so only the remainder
		// extends the bitmap. It is clamped so a small triangle never shrinks it.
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
		
		// The inner triangle is inset so border-coloured edges stay visible. Example: borderSize 3
		// gives 4.2, truncated to 4.
		final float px = ((int) (style.borderSize * 1.4));
		final Path innerTriangle = new Path();
		innerTriangle.moveTo(px, 0);
		innerTriangle.lineTo(style.triangleSize - px, 0);
		innerTriangle.lineTo(style.triangleSize / 2, style.triangleSize - px * 1.5f);
		innerTriangle.lineTo(px, 0);
		// Centres the triangle and starts it on the border line so the inner fill hides the border
		// gap. setMatrix(null) below undoes this before the text is drawn.
		canvas.translate(width / 2 - style.triangleSize / 2, height - style.borderSize);
		paint.setColor(style.borderColor);
		canvas.drawPath(outerTriangle, paint);
		paint.setColor(style.backgroundColor);
		canvas.drawPath(innerTriangle, paint);
		canvas.setMatrix(null);
		paint.setColor(style.titleColor);
		paint.setTypeface(style.titleFont);
		paint.setTextSize(style.titleSize);
		final Paint.Align origAlign = paint.getTextAlign();
		paint.setTextAlign(style.titleAlign);
		// The title's x follows its alignment, as the description's does below.
		final int titleX = Paint.Align.LEFT.equals(style.titleAlign) ? style.edgePadding
				: Paint.Align.RIGHT.equals(style.titleAlign) ? width - style.edgePadding : width / 2;
		// drawText takes a baseline, so edgePadding + titleHeight puts the title's measured bottom
		// there.
		canvas.drawText(title, titleX, style.edgePadding + titleHeight, paint);
		// Restored because the description branch reads its alignment back from the paint.
		paint.setTextAlign(origAlign);
		if (description != null) {
			paint.setColor(style.descriptionColor);
			paint.setTypeface(style.descriptionFont);
			paint.setTextSize(style.descriptionSize);
			int alignX = style.edgePadding;
			if (Paint.Align.CENTER.equals(paint.getTextAlign())) {
				alignX = width / 2;
			} else if (Paint.Align.RIGHT.equals(paint.getTextAlign())) {
				alignX = width - style.edgePadding;
			} 
			drawDescription(canvas, paint, description, alignX, style.edgePadding + titleHeight);
		}
		return texInfo;
	}
	
	private void drawDescription(final Canvas canvas, final Paint paint, final String description, final int x, final int y) {
		final Rect bounds = new Rect();
		final String[] lines = description.split("\n");
		int height = 0;
		for (int i = 0; i < lines.length; i++) {
			paint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
			height += bounds.height() + style.linePadding;
			canvas.drawText(lines[i], x, y + height, paint);
		}
	}
}
