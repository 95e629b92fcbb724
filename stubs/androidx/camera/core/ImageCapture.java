// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

/** Still-capture use case. Binding it only keeps the camera open; it takes no pictures. */
public class ImageCapture extends UseCase {
    ImageCapture() {
    }

    public static class Builder {
        public Builder() {
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
