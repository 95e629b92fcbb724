// Stand-in for CameraX (not served here) and the camera device, written for this project.
// Fixed device limits: zoom ratio 1..8, exposure compensation index -12..12, a flash unit.
package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Changes the camera state in {@link CameraInfo}. Out-of-range values are clamped; every change
 * is visible at once on all threads, and every call returns an already completed future.
 */
public class CameraControl {
    private final CameraInfo info;
    private volatile FocusMeteringAction lastFocusMeteringAction;

    CameraControl(CameraInfo info) {
        this.info = info;
    }

    /** Sets the zoom ratio, clamped to 1..8; linear zoom follows. NaN is ignored. */
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        if (!Float.isNaN(ratio)) {
            float r = clamp(ratio, CameraInfo.MIN_ZOOM_RATIO, CameraInfo.MAX_ZOOM_RATIO);
            setZoom(r, linearFromRatio(r));
        }
        return Futures.immediateFuture(null);
    }

    /** Sets linear zoom, clamped to 0..1; the ratio follows. NaN is ignored. */
    public ListenableFuture<Void> setLinearZoom(float linearZoom) {
        if (!Float.isNaN(linearZoom)) {
            float l = clamp(linearZoom, 0f, 1f);
            setZoom(ratioFromLinear(l), l);
        }
        return Futures.immediateFuture(null);
    }

    public ListenableFuture<Void> enableTorch(boolean torch) {
        info.torchState.set(torch ? TorchState.ON : TorchState.OFF);
        return Futures.immediateFuture(null);
    }

    /** Sets the exposure compensation index, clamped to -12..12; the future gives the index set. */
    public ListenableFuture<Integer> setExposureCompensationIndex(int index) {
        int i = info.exposureState.getExposureCompensationRange().clamp(index);
        info.exposureState.setIndex(i);
        return Futures.immediateFuture(i);
    }

    /** Records the action as the last one; nothing else happens. */
    public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
        lastFocusMeteringAction = action;
        return Futures.immediateFuture(null);
    }

    /** Not in CameraX: the action last given to startFocusAndMetering, or null. For tests. */
    public FocusMeteringAction getLastFocusMeteringAction() {
        return lastFocusMeteringAction;
    }

    private void setZoom(float ratio, float linear) {
        info.zoomState.set(new ZoomState(ratio, CameraInfo.MIN_ZOOM_RATIO, CameraInfo.MAX_ZOOM_RATIO, linear));
    }

    /** linear = (1/ratio - 1/min) / (1/max - 1/min), exact at both ends. */
    private static float linearFromRatio(float ratio) {
        if (ratio <= CameraInfo.MIN_ZOOM_RATIO) {
            return 0f;
        }
        if (ratio >= CameraInfo.MAX_ZOOM_RATIO) {
            return 1f;
        }
        double invMin = 1.0 / CameraInfo.MIN_ZOOM_RATIO;
        double invMax = 1.0 / CameraInfo.MAX_ZOOM_RATIO;
        return (float) ((1.0 / ratio - invMin) / (invMax - invMin));
    }

    /** ratio = 1 / (1/min + linear * (1/max - 1/min)), exact at both ends. */
    private static float ratioFromLinear(float linear) {
        if (linear <= 0f) {
            return CameraInfo.MIN_ZOOM_RATIO;
        }
        if (linear >= 1f) {
            return CameraInfo.MAX_ZOOM_RATIO;
        }
        double invMin = 1.0 / CameraInfo.MIN_ZOOM_RATIO;
        double invMax = 1.0 / CameraInfo.MAX_ZOOM_RATIO;
        return (float) (1.0 / (invMin + linear * (invMax - invMin)));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
