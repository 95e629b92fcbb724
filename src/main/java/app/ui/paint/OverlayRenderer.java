package app.ui.paint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.scan.camera.detect.TfliteDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * What the overlay draws: the boxes of the last successful detections, each in its own colour, and
 * the model frame size and rotation the draw callback maps them from. Callers hold the renderer's
 * lock while they read or write it.
 */
public final class OverlayRenderer {

    private static final int[] COLORS = {Color.GREEN, Color.CYAN, Color.YELLOW, Color.MAGENTA, Color.RED};

    public int modelWidth;
    public int modelHeight;
    public int rotation;
    public Matrix matrix;
    public final Paint paint = new Paint();
    public final List<Box> boxes = new ArrayList<>();

    public OverlayRenderer(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * density);
        paint.setAntiAlias(true);
    }

    public synchronized void updateBoxes(List<TfliteDetector.DetectionResult> recognitions) {
        boxes.clear();
        for (TfliteDetector.DetectionResult recognition : recognitions) {
            Box box = new Box(new RectF(recognition.getLocation()), COLORS[boxes.size() % COLORS.length]);
            box.topLeft = recognition.getTopLeft();
            box.topRight = recognition.getTopRight();
            box.bottomRight = recognition.getBottomRight();
            box.bottomLeft = recognition.getBottomLeft();
            boxes.add(box);
        }
    }

    /** One box: its rectangle, colour and, when a decoder found them, its four corners. */
    public static final class Box {
        public final RectF rect;
        public final int color;
        public PointF topLeft;
        public PointF topRight;
        public PointF bottomRight;
        public PointF bottomLeft;

        Box(RectF rect, int color) {
            this.rect = rect;
            this.color = color;
        }
    }
}
