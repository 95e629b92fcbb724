// Stand-in for CameraX (not served here) and the camera device, written for this project.
// Fixed device limits: zoom ratio 1..8, exposure compensation index -12..12 (supported),
// a flash unit present. Each bind gives a new Camera starting at ratio 1, torch off, index 0.
package androidx.camera.core;

/** A bound camera: controls and their current state. */
public class Camera {
    private final CameraInfo cameraInfo = new CameraInfo();
    private final CameraControl cameraControl = new CameraControl(cameraInfo);

    Camera() {
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }
}
