// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

import android.util.Size;
import java.util.concurrent.Executor;

/**
 * Analysis use case: while bound, the camera hands its analyzer the current frame about every
 * 30 ms on the analyzer's executor, but only once the previous ImageProxy has been closed.
 */
public class ImageAnalysis extends UseCase {
    /** The only behaviour modelled: never more than one frame in flight. */
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    /** Receives frames; must close each ImageProxy to get the next one. */
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    Executor executor;
    Analyzer analyzer;

    ImageAnalysis() {
    }

    /** Sets the analyzer and the executor it runs on; takes effect at once if already bound. */
    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public static class Builder {
        public Builder() {
        }

        /** Accepted and ignored: frames keep the size of their image files. */
        public Builder setTargetResolution(Size size) {
            return this;
        }

        /** Accepted and ignored: the camera always keeps only the latest frame. */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
