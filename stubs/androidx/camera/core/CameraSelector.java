// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

/** Chooses a camera. The stand-in has one camera device, so every selector selects it. */
public class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    CameraSelector() {
    }

    public static class Builder {
        public Builder() {
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
