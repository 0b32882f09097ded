package com.renvinor.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.renvinor.components.TextureInfo;

/**
 * The default Label class. Shows the title with normal text and the description with smaller text.
 */
public class DefaultLabel extends Label {

    private static final int EDGE_PADDING       = 12;
    private static final int BETWEEN_PADDING    = 6;

    private static final int BORDER_SIZE        = 2;
    private static final int TITLE_SIZE         = 19;
    private static final int DESCRIPTION_SIZE   = 16;
    private static final int TRIANGLE_SIZE      = 15;
    private static final int ROUNDED_OUTSIDE    = TRIANGLE_SIZE;
    /**
     * Inner corner radius is the outer radius minus the border (15 - 2 = 13), so the black band
     * stays about the border width around the corners.
     */
    private static final int ROUNDED_INSIDE     = ROUNDED_OUTSIDE - BORDER_SIZE;

    private static final Typeface TITLE_FONT = Typeface.create("Arial", Typeface.BOLD);
    private static final Typeface DESCRIPTION_FONT = Typeface.create("Arial", Typeface.NORMAL);

    private static final Path TRIANGLE_OUTSIDE;
    private static final Path TRIANGLE_INSIDE;

    static {
        TRIANGLE_OUTSIDE = new Path();
        TRIANGLE_OUTSIDE.moveTo(0, 0);
        TRIANGLE_OUTSIDE.lineTo(TRIANGLE_SIZE, 0);
        TRIANGLE_OUTSIDE.lineTo(TRIANGLE_SIZE / 2, TRIANGLE_SIZE);
        TRIANGLE_OUTSIDE.lineTo(0, 0);

        TRIANGLE_INSIDE = new Path();
        TRIANGLE_INSIDE.moveTo(BORDER_SIZE, 0);
        TRIANGLE_INSIDE.lineTo(TRIANGLE_SIZE - BORDER_SIZE, 0);
        // The inner triangle is inset by the border on both sides, and its tip stops at 15 - 3 =
        // 12 so a black edge remains at the point.
        TRIANGLE_INSIDE.lineTo(TRIANGLE_SIZE / 2, TRIANGLE_SIZE - BORDER_SIZE * 1.5f);
        TRIANGLE_INSIDE.lineTo(BORDER_SIZE, 0);
    }

    private int width, height;
    private int titleHeight, descriptionHeight;
    private String title, description;

    private Paint paint;

    public DefaultLabel(String title) {
        this(title, null);
    }

    public DefaultLabel(String title, String description) {
        this.title = title;
        this.description = description;
        // A single Paint is shared by the measuring and drawing code, so font, size and color are
        // set again before each use.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(TITLE_FONT);
        paint.setTextSize(TITLE_SIZE);

        Rect titleSize = new Rect();
        // A null title throws here. Only a null description is handled.
        paint.getTextBounds(title, 0, title.length(), titleSize);
        this.titleHeight = titleSize.height();

        if (description != null) {
            paint.setTypeface(DESCRIPTION_FONT);
            paint.setTextSize(DESCRIPTION_SIZE);

            Rect descriptionSize = new Rect();
            paint.getTextBounds(description, 0, description.length(), descriptionSize);
            this.descriptionHeight = descriptionSize.height();

            // For example, a title 100 px wide and 14 px high with a description 80 px wide and 12
            // px high gives width 100 + 24 = 124 and height 14 + 12 + 24 + 6 = 56.
            width = Math.max(titleSize.width(), descriptionSize.width()) + 2 * EDGE_PADDING;
            height = titleSize.height() + descriptionSize.height() + 2 * EDGE_PADDING + BETWEEN_PADDING;
        } else {
            width = titleSize.width() + 2 * EDGE_PADDING;
            height = titleSize.height() + 2 * EDGE_PADDING;
        }
    }

    @Override
    public TextureInfo drawMarkerLabel() {
        // The triangle starts on the bottom border row, so it adds TRIANGLE_SIZE - BORDER_SIZE =
        // 13 rows below the rounded box.
        TextureInfo textureInfo = getTextureInfo(width, height + TRIANGLE_SIZE - BORDER_SIZE);
        Canvas canvas = new Canvas(textureInfo.bitmap);

        // Rounded rectangle outside
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(new RectF(0, 0, width, height), ROUNDED_OUTSIDE, ROUNDED_OUTSIDE, paint);

        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(BORDER_SIZE, BORDER_SIZE, width - BORDER_SIZE, height - BORDER_SIZE), ROUNDED_INSIDE, ROUNDED_INSIDE, paint);

        // Triangle
        canvas.translate(width / 2 - TRIANGLE_SIZE / 2, height - BORDER_SIZE);

        // The canvas now has the triangle's top edge on the bottom border row, centered. The white
        // inner triangle paints over that border segment so the pointer opens into the white body.
        paint.setColor(Color.BLACK);
        canvas.drawPath(TRIANGLE_OUTSIDE, paint);

        paint.setColor(Color.WHITE);
        canvas.drawPath(TRIANGLE_INSIDE, paint);

        // Text
        canvas.setMatrix(null);
        // After the matrix is reset, text is drawn in plain bitmap coordinates.
        paint.setColor(Color.BLACK);

        paint.setTypeface(TITLE_FONT);
        paint.setTextSize(TITLE_SIZE);
        // Text is centered on x. The y value is the baseline, placed one measured text height
        // below the top padding.
        canvas.drawText(title, width / 2, titleHeight + EDGE_PADDING, paint);

        if (description != null) {
            paint.setTypeface(DESCRIPTION_FONT);
            paint.setTextSize(DESCRIPTION_SIZE);
            // The description baseline sits one gap plus its own measured height below the title
            // baseline.
            canvas.drawText(description, width / 2, titleHeight + descriptionHeight + EDGE_PADDING + BETWEEN_PADDING, paint);
        }

        return textureInfo;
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
}
