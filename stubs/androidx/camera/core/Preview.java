// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;
import java.util.function.Supplier;

/** Preview use case: while bound, its surface provider is shown the camera's current frame. */
public class Preview extends UseCase {
    /** Receives the camera's frames, e.g. PreviewView.getSurfaceProvider(). */
    public interface SurfaceProvider {
        /**
         * Called when the bound preview starts showing frames, with a supplier of the frame now in
         * front of the camera (it gives null while there is none), and with null when it stops.
         */
        void onSurfaceRequested(Supplier<Bitmap> currentFrame);
    }

    private SurfaceProvider surfaceProvider;
    private Supplier<Bitmap> frames;

    Preview() {
    }

    /** Sets where frames go (null for nowhere); takes effect at once if already bound. */
    public synchronized void setSurfaceProvider(SurfaceProvider provider) {
        if (frames != null && surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested(null);
        }
        surfaceProvider = provider;
        if (frames != null && provider != null) {
            provider.onSurfaceRequested(frames);
        }
    }

    /** Called by the device when bound. */
    synchronized void attach(Supplier<Bitmap> frames) {
        this.frames = frames;
        if (surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested(frames);
        }
    }

    /** Called by the device when unbound. */
    synchronized void detach() {
        if (frames != null && surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested(null);
        }
        frames = null;
    }

    public static class Builder {
        public Builder() {
        }

        /** Accepted and ignored: frames keep the size of their image files. */
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
