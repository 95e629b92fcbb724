// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.annotation.Nullable;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import java.util.function.Supplier;

/**
 * Shows a bound Preview's frames, scaled like CameraX's FILL_CENTER (cover the view, keep the
 * aspect ratio, crop the centre). After the preview is unbound it keeps its last frame.
 */
public class PreviewView extends FrameLayout {
    private volatile Supplier<Bitmap> frames;
    private volatile Bitmap lastFrame;
    private final Preview.SurfaceProvider surfaceProvider = this::onSurfaceRequested;
    private final MeteringPointFactory meteringPointFactory = new MeteringPointFactory() {
        @Override
        protected PointF convertPoint(float x, float y) {
            int w = getWidth();
            int h = getHeight();
            return w > 0 && h > 0 ? new PointF(x / w, y / h) : new PointF(0f, 0f);
        }
    };

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /** Points normalised by the view's current width and height ((0, 0) while it has no size). */
    public MeteringPointFactory getMeteringPointFactory() {
        return meteringPointFactory;
    }

    /**
     * A new ARGB_8888 bitmap of the measured view size showing the current frame, or null before
     * the first frame or while the view has no size. Works on any thread.
     */
    @Nullable
    public Bitmap getBitmap() {
        Bitmap frame = currentFrame();
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (frame == null || w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawBitmap(frame, fillCenter(frame, w, h), null);
        return bitmap;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Bitmap frame = currentFrame();
        if (frame != null && getWidth() > 0 && getHeight() > 0) {
            canvas.drawBitmap(frame, fillCenter(frame, getWidth(), getHeight()), null);
        }
        super.dispatchDraw(canvas);
    }

    private void onSurfaceRequested(Supplier<Bitmap> source) {
        Supplier<Bitmap> old = frames;
        if (source == null && old != null) {
            lastFrame = old.get();
        }
        frames = source;
        postInvalidate();
    }

    private Bitmap currentFrame() {
        Supplier<Bitmap> source = frames;
        return source != null ? source.get() : lastFrame;
    }

    /** The transform that makes a frame cover a view of the given size, centred. */
    private static Matrix fillCenter(Bitmap frame, int w, int h) {
        float scale = Math.max((float) w / frame.getWidth(), (float) h / frame.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((w - frame.getWidth() * scale) / 2f, (h - frame.getHeight() * scale) / 2f);
        return matrix;
    }
}
