// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

/** Values of {@link CameraInfo#getTorchState()}. */
public final class TorchState {
    public static final int OFF = 0;
    public static final int ON = 1;

    private TorchState() {
    }
}
