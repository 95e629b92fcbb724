package app.ui.paint;

import android.graphics.Color;
import android.graphics.Paint;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a matching pair of fully opaque, non-antialiased Paints that share one text size: a plain
 * fill and a fill-and-stroke whose outline width grows with that size.
 */
public final class PaintPair {

    @NotNull
    public final Paint fillPaint;

    @NotNull
    public final Paint strokePaint;

    public PaintPair(float textSize) {
        // Uses a white fill and a black stroke.
        this(Color.WHITE, Color.BLACK, textSize);
    }

    public PaintPair(int fillColor, int strokeColor, float textSize) {
        fillPaint = new Paint();
        fillPaint.setTextSize(textSize);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(false);
        // Calling setAlpha after setColor replaces any alpha that came with the colour, so the
        // paint is always opaque.
        fillPaint.setAlpha(255);

        strokePaint = new Paint();
        strokePaint.setTextSize(textSize);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The outline is one eighth of the text size, so a text size of 24 gives a stroke width of
        // 3.
        strokePaint.setStrokeWidth(textSize / 8);
        strokePaint.setAntiAlias(false);
        strokePaint.setAlpha(255);
    }

}
