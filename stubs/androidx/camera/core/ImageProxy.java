// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

/**
 * One camera frame handed to an {@link ImageAnalysis.Analyzer}. The camera hands over the next
 * frame only after this one is closed.
 */
public interface ImageProxy extends AutoCloseable {
    /** Releases the frame; closing twice does nothing. */
    @Override
    void close();

    int getWidth();

    int getHeight();
}
