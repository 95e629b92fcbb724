// Stand-in for the camera device, written for this project (not part of CameraX).
// Frames are the image files named in the system property "camera.frames" (comma-separated
// paths, decoded with BitmapFactory when the camera is bound; missing or unreadable ones are
// skipped). Each stays in front of the camera for "camera.frameMillis" ms (default 1000), then
// the next; the last one stays. Device limits are those of Camera: zoom 1..8, exposure -12..12, flash.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/** The camera with a set of bound use cases; used by ProcessCameraProvider. */
public final class FrameDevice {
    private static final String TAG = "FrameDevice";
    private static final long ANALYSIS_PERIOD_MILLIS = 30;

    private final List<Bitmap> frames = new ArrayList<>();
    private final long frameMillis = Math.max(1, Long.getLong("camera.frameMillis", 1000));
    private final long startNanos = System.nanoTime();
    private final Camera camera = new Camera();
    private final List<Preview> previews = new ArrayList<>();
    private final List<ImageAnalysis> analyses = new ArrayList<>();
    private final Thread thread = new Thread(this::run, "camera-frames");
    private volatile boolean open = true;

    private FrameDevice() {
        for (String path : System.getProperty("camera.frames", "").split(",")) {
            path = path.trim();
            if (path.isEmpty()) {
                continue;
            }
            // The file check matters: Robolectric's legacy BitmapFactory "decodes" missing files.
            Bitmap frame = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
            if (frame != null) {
                frames.add(frame);
            } else {
                Log.w(TAG, "cannot decode camera frame " + path);
            }
        }
    }

    /** Reads the frames and starts showing them to the given use cases (null entries skipped). */
    public static FrameDevice open(UseCase... useCases) {
        FrameDevice device = new FrameDevice();
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview preview) {
                device.previews.add(preview);
                preview.attach(device::currentFrame);
            } else if (useCase instanceof ImageAnalysis analysis) {
                device.analyses.add(analysis);
            }
        }
        if (!device.analyses.isEmpty()) {
            device.thread.setDaemon(true);
            device.thread.start();
        }
        return device;
    }

    public Camera getCamera() {
        return camera;
    }

    /** Stops the frames: analyzers get nothing more, previews keep their last frame. */
    public void close() {
        open = false;
        thread.interrupt();
        for (Preview preview : previews) {
            preview.detach();
        }
    }

    /** The frame now in front of the camera, or null when there are no frames. */
    Bitmap currentFrame() {
        if (frames.isEmpty()) {
            return null;
        }
        long index = (System.nanoTime() - startNanos) / 1_000_000L / frameMillis;
        return frames.get((int) Math.min(index, frames.size() - 1));
    }

    private void run() {
        List<AtomicBoolean> busy = new ArrayList<>();
        for (int i = 0; i < analyses.size(); i++) {
            busy.add(new AtomicBoolean());
        }
        while (open) {
            for (int i = 0; i < analyses.size(); i++) {
                offer(analyses.get(i), busy.get(i));
            }
            try {
                Thread.sleep(ANALYSIS_PERIOD_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Hands the current frame to the analyzer unless its previous frame is still open. */
    private void offer(ImageAnalysis analysis, AtomicBoolean busy) {
        Executor executor;
        ImageAnalysis.Analyzer analyzer;
        synchronized (analysis) {
            executor = analysis.executor;
            analyzer = analysis.analyzer;
        }
        Bitmap frame = currentFrame();
        if (executor == null || analyzer == null || frame == null || !busy.compareAndSet(false, true)) {
            return;
        }
        FrameImage image = new FrameImage(frame.getWidth(), frame.getHeight(), busy);
        try {
            executor.execute(() -> {
                if (open) {
                    analyzer.analyze(image);
                } else {
                    image.close();
                }
            });
        } catch (RejectedExecutionException e) {
            image.close();
        }
    }

    /** An ImageProxy whose close() lets the next frame through. */
    private static final class FrameImage implements ImageProxy {
        private final int width;
        private final int height;
        private final AtomicBoolean busy;
        private final AtomicBoolean closed = new AtomicBoolean();

        FrameImage(int width, int height, AtomicBoolean busy) {
            this.width = width;
            this.height = height;
            this.busy = busy;
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                busy.set(false);
            }
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }
}
