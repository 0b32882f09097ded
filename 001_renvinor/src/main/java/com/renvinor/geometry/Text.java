package com.renvinor.geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.projections.Projection;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.Utils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Text on the map.
 */
public class Text extends VectorElement {
	/**
	 * Pixels added on each side of the text inside the bitmap.
	 */
	private static final int PADDING = 2;

	// converts the text size to world coordinate system size. Default font size of 16px will get the size of 0.096 in the world coordinate system
	private static final float TO_INTERNAL_SIZE = 0.006f;

	// text to display
	public String text;

	// text anchor position
	private ImmutableMapPos mapPosOrig;

	/**
	 * This is null until calculateInternalPos has run.
	 */
	private ImmutableMapPos mapPos;

	// flag to recreate the bitmap when creating a new Text that needs to be visible for the first time
	private boolean recreateBitmap = true;

	// texture info for the Text to display it on the map.
	public TextureInfo textureInfo;

	/**
	 * Constructor
	 * 
	 * @param mapPos
	 *            anchor to the string
	 * @param text
	 *            text to display
	 * @param textStyle
	 *            TextStyle for the text
	 * @param userData
	 *            optional user data
	 */
	public Text(final ImmutableMapPos mapPos, final String text, final TextStyle textStyle,
			final Object userData) {
		this(mapPos, text, new StyleSet<TextStyle>(textStyle), userData);
	}
	
	/**
	 * Constructor
	 * 
	 * @param mapPos
	 *            anchor to the string
	 * @param text
	 *            text to display
	 * @param textStyleSet
	 *            TextStyle for the text
	 * @param userData
	 *            optional user data
	 */
	public Text(final ImmutableMapPos mapPos, final String text, final StyleSet<TextStyle> textStyleSet,
			final Object userData) {
		super(null, textStyleSet, userData);
		this.text = text;
		this.mapPosOrig = mapPos;
	}

	/**
	 * Return the map coordinates of the string
	 * @return coordinates in base projection system
	 */
	public ImmutableMapPos getMapPos() {
		return mapPos;
	}

	/**
	 * This method is not meant to be used by the user.<br>
	 * Calculates the map position of the object in SRS projection of the layer. Called by the layer when the object gets
	 * added to it.
	 */
	@Override
	public void calculateInternalPos(final Projection proj) {
		mapPos = proj.toInternal(mapPosOrig.x, mapPosOrig.y);
		// The envelope is a single point with zero area.
		this.envelope = new Envelope(new Coordinate(mapPos.x, mapPos.y));
	}

	/**
	 * Called each time when the object becomes visible to recreate the texture.
	 */
	public synchronized void isNowVisible() {
		// The bitmap is only marked here. It is rebuilt on the next createBitmap call.
		recreateBitmap = true;
	}

	/**
	 * Set the active style for the given zoom level. Sets the bitmap to be recreated, if the object has not been visible
	 * on the previous zoom levels, or the text size or font has changed.
	 * @param zoom	appropriate zoom level
	 */
	@Override
	public synchronized void setActiveStyle(final int zoom) {
		final TextStyle activeStyle = (TextStyle)this.activeStyle;
		final TextStyle newActiveStyle = (TextStyle)styleSet.getZoomStyle(zoom);
		
		// A rebuild is needed when a style first appears, or when the font or size changes. Fonts
		// are compared by reference. A color change alone does not trigger a rebuild. A null new
		// style leaves the flag as it is.
		if ((activeStyle == null && newActiveStyle != null)
			|| (newActiveStyle != null && activeStyle != null && 
				(newActiveStyle.font != activeStyle.font ||
				newActiveStyle.size != activeStyle.size))) {
			recreateBitmap = true;
		}
		
        this.activeStyle = newActiveStyle;
	}
	
	/**
	 * Creates the text bitmap.
	 */
	public synchronized void createBitmap() {
		final TextStyle textStyle = (TextStyle) activeStyle;
		
		// only create a new texture if the object has become visible again
		if (textStyle != null && recreateBitmap) {
			// The flag is cleared first, so the next rebuild happens only after another visibility
			// or style change.
			recreateBitmap = false;

			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTypeface(textStyle.font);

			paint.setTextSize(textStyle.size);
			final Paint.FontMetrics fontMetrics = paint.getFontMetrics();

			final float textWidth = paint.measureText(text) + 2 * PADDING;
			// Ascent is negative, so -ascent + descent is the line height.
			final float textHeight = -fontMetrics.ascent + fontMetrics.descent + 2 * PADDING;

			// texture and bitmap sizes are powers of two
			final int realWidth = Utils.upperPow2((int) textWidth);
			final int realHeight = Utils.upperPow2((int) textHeight);

			// calculate texture part that is actually displayed
			final float tx = textWidth / realWidth;
			final float ty = textHeight / realHeight;
			final float[] texCoords = new float[] { 0.0f, ty, tx, ty, 0.0f, 0.0f, tx, 0.0f };

			// finally create the texture and fill it with the bitmap
			final Bitmap bitmap = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);

			// A 4px white stroke is drawn first and the fill goes over it, leaving an outline.
			// Reversing the order would cover the fill.
			paint.setColor(0xffffffff);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);			
			// The baseline sits at -ascent + PADDING, so the glyph tops start PADDING below the
			// edge.
			canvas.drawText(text, PADDING, -fontMetrics.ascent + PADDING, paint);

			paint.setColor(textStyle.color.colorInt);
			paint.setStyle(Paint.Style.FILL);			
			canvas.drawText(text, PADDING, -fontMetrics.ascent + PADDING, paint);

			// The world size is pixels × 0.006 × 500000, which is pixels × 3000. A 16px text is
			// 48000 units high.
			textureInfo = new TextureInfo(bitmap, texCoords, textWidth * TO_INTERNAL_SIZE * 500000.0f,
					textHeight * TO_INTERNAL_SIZE * 500000.0f);
		}
	}
}
