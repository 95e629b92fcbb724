// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

/** Something that can be bound to the camera: {@link Preview}, {@link ImageAnalysis} or {@link ImageCapture}. */
public abstract class UseCase {
    UseCase() {
    }
}
