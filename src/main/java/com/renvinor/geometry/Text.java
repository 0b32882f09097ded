/*
 * Draws a text string as a bitmap texture anchored at one map position. calculateInternalState
 * projects the anchor into internal coordinates and builds a state with a point envelope.
 * setTextState carries the cached text and texture over from the previous state, and the base
 * class carries over the zoom and active style. setActiveStyle does nothing until that state
 * exists. It redraws the bitmap only when the style's color, font or size changes, when the text
 * changes, or when no texture exists. clearActiveStyle recycles the bitmap.
 */
package com.renvinor.geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.Const;
import com.renvinor.utils.Utils;

/**
 * 2D text object.
 * The object has a single position (in base projection). The text is rendered with TextStyle.
 */
public class Text extends VectorElement {
  /**
   * Empty margin in pixels kept on every side of the drawn text inside the bitmap.
   */
  private static final int PADDING = 2;

  // converts the text size to world coordinate system size. Default font size of 16px will get the size of 0.096 in the world coordinate system
  private static final float TO_INTERNAL_SIZE = 0.006f;

  // text anchor position
  private MapPos mapPos;
  private String text;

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
  public Text(MapPos mapPos, String text, TextStyle textStyle, Object userData) {
    this(mapPos, text, new StyleSet<TextStyle>(textStyle), userData);
  }

  public Text(MapPos mapPos, String text, StyleSet<TextStyle> styles, Object userData) {
    // Text elements pass no label to the base class.
    super(null, styles, userData);

    this.text = text;
    this.mapPos = mapPos;
  }

  @Override
  public StyleSet<TextStyle> getStyleSet() {
    return (StyleSet<TextStyle>) super.getStyleSet();
  }

  public void setStyle(TextStyle style) {
    setStyleSet(new StyleSet<TextStyle>(style));
  }

  public void setStyleSet(StyleSet<TextStyle> styles) {
    if (!styles.equals(this.styleSet)) {
      this.styleSet = styles;
      refreshRendering();
    }
  }

  /**
   * Return the map coordinates of the string
   * @return coordinates in base projection system
   */
  public MapPos getMapPos() {
    return mapPos;
  }

  public void setMapPos(MapPos mapPos) {
    // The argument must not be null because equals is called on it. The layer is notified because
    // the projected anchor is part of the state built by calculateInternalState.
    if (! mapPos.equals(this.mapPos)) {
      this.mapPos = mapPos;
      notifyLayerUpdated();
    }
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    // Only a refresh is needed here: setActiveStyle sees that the state's text differs from this
    // text and redraws the texture.
    if (! text.equals(this.text)) {
      this.text = text;
      refreshRendering();
    }
  }

  @Override
  public synchronized void setActiveStyle(int zoom) {
    if(internalState == null){
      return;
    }
    TextStyle oldStyle = (TextStyle) internalState.activeStyle;
    // A hidden element gets a null style, the same as a zoom with no style, so its texture is
    // released.
    TextStyle textStyle = visible ? (TextStyle) styleSet.getZoomStyle(zoom) : null;
    internalState.zoom = zoom;
    if (textStyle == null) {
      clearActiveStyle();
    }
    else {
      boolean textureRegen = false;
      if (oldStyle == null) {
        textureRegen = true;
      }
      else {
        // Other style differences keep the existing bitmap, because only color, font and size
        // affect what is drawn.
        textureRegen = !textStyle.color.equals(oldStyle.color) ||
            !textStyle.font.equals(oldStyle.font) ||
            textStyle.size != oldStyle.size;
      }
      if (getInternalState().textureInfo == null){
        textureRegen = true;
      }
      // This is a reference comparison, so a new String with equal content also forces a redraw.
      if (getInternalState().text != this.text){
        textureRegen = true;
      }
      if (textureRegen) {
        // The text is stored next to its texture so that the next call can compare against what
        // was actually drawn.
        getInternalState().text = this.text;
        getInternalState().textureInfo = createTextureInfo(textStyle);
      }
      internalState.activeStyle = textStyle;
    }
  }

  public synchronized void clearActiveStyle() {
    if(internalState == null){
      return;
    }
    TextureInfo textureInfo = getInternalState().textureInfo;
    if (textureInfo != null) {
      // The texture object is locked so that recycling does not interleave with other code
      // synchronized on the same object.
      synchronized(textureInfo){
        textureInfo.bitmap.recycle();
      }
      getInternalState().textureInfo = null;
    }
    internalState.activeStyle = null;
  }

  protected TextureInfo createTextureInfo(TextStyle textStyle) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTypeface(textStyle.font);
    paint.setTextSize(textStyle.size);

    Paint.FontMetrics fontMetrics = paint.getFontMetrics();

    final float textureMargin = PADDING;
    // For example, text that measures 100 px gives a width of 104.
    float width = paint.measureText(text) + 2 * textureMargin;
    float height = -fontMetrics.ascent + fontMetrics.descent + 2 * textureMargin;

    int textureWidth = Utils.upperPow2((int) width);
    int textureHeight = Utils.upperPow2((int) height);
    // These are UV pairs for four corners, using the unrounded size over the texture size. A 104
    // px width in a 128 px texture gives u = 0.8125, so the quad samples only the drawn part.
    float coords[] = new float[] { 0.0f, height / textureHeight, width / textureWidth,
        height / textureHeight, 0.0f, 0.0f, width / textureWidth, 0.0f };

    Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bitmap);

    // draw bitmap - first store everything with white halo as the background
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4);
    // The baseline sits at -ascent plus the margin, so the tallest glyphs start at the margin. The
    // stroke spreads the white halo about 2 px around each glyph before the fill is drawn.
    c.drawText(text, textureMargin, -fontMetrics.ascent + textureMargin, paint);

    // draw text itself with normal color
    paint.setColor(textStyle.color.colorInt);
    paint.setStyle(Paint.Style.FILL);
    c.drawText(text, textureMargin, -fontMetrics.ascent + textureMargin, paint);

    // scale label size to world units
    // The world size is pixels × 0.006 × 500000, which is pixels × 3000. A 16px text is
    // 48000 units high.
    return new TextureInfo(bitmap, coords, width * TO_INTERNAL_SIZE * Const.UNIT_SIZE,
        height * TO_INTERNAL_SIZE * Const.UNIT_SIZE);
  }

  @Override
  public TextInternalState getInternalState() {
    return (TextInternalState) internalState;
  }

  protected synchronized void setTextState(TextInternalState internalState) {
    if (this.internalState != null) {
      // Reusing the cached texture means a recalculated position does not force a new bitmap.
      internalState.text = ((TextInternalState) this.internalState).text;
      internalState.textureInfo = ((TextInternalState) this.internalState).textureInfo;
    }
    super.setInternalState(internalState);
  }

  @Override
  public void calculateInternalState() {
    MapPos pos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
    // The envelope is a single point; the texture's extent is not included.
    Envelope envelope = new Envelope(pos.x, pos.y);
    setTextState(new TextInternalState(pos, envelope));
  }

  @Override
  public MapPos calculateInternalClickPos(MapPos clickPos) {
    TextInternalState internalState = getInternalState();
    // The click position is ignored, and the projected anchor is returned.
    return internalState != null ? internalState.mapPos : null;
  }

  public static class TextInternalState extends VectorElement.InternalState {
    public final MapPos mapPos;
    public String text;
    /**
     * volatile makes a new texture, or its clearing to null, visible to readers that do not hold
     * the element's lock.
     */
    public volatile TextureInfo textureInfo;

    TextInternalState(MapPos mapPos, Envelope envelope) {
      super(envelope);
      this.mapPos = mapPos;
    }
  }
}
