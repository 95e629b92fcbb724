// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

/** An unchanging snapshot of the camera's zoom. */
public class ZoomState {
    private final float zoomRatio;
    private final float minZoomRatio;
    private final float maxZoomRatio;
    private final float linearZoom;

    ZoomState(float zoomRatio, float minZoomRatio, float maxZoomRatio, float linearZoom) {
        this.zoomRatio = zoomRatio;
        this.minZoomRatio = minZoomRatio;
        this.maxZoomRatio = maxZoomRatio;
        this.linearZoom = linearZoom;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public float getMinZoomRatio() {
        return minZoomRatio;
    }

    public float getMaxZoomRatio() {
        return maxZoomRatio;
    }

    /** Zoom from 0 (min ratio) to 1 (max ratio). */
    public float getLinearZoom() {
        return linearZoom;
    }
}
