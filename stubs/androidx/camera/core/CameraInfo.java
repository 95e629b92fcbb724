// Stand-in for CameraX (not served here) and the camera device, written for this project.
// Fixed device limits: zoom ratio 1..8, exposure compensation index -12..12, a flash unit.
package androidx.camera.core;

import android.util.Range;
import androidx.lifecycle.LiveData;

/**
 * Current camera state. The LiveData values change at once on any thread and are read with
 * getValue(); observers are never notified.
 */
public class CameraInfo {
    static final float MIN_ZOOM_RATIO = 1f;
    static final float MAX_ZOOM_RATIO = 8f;

    final StateLiveData<ZoomState> zoomState =
            new StateLiveData<>(new ZoomState(MIN_ZOOM_RATIO, MIN_ZOOM_RATIO, MAX_ZOOM_RATIO, 0f));
    final StateLiveData<Integer> torchState = new StateLiveData<>(TorchState.OFF);
    final ExposureState exposureState = new ExposureState(new Range<>(-12, 12));

    CameraInfo() {
    }

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    /** {@link TorchState#ON} or {@link TorchState#OFF}. */
    public LiveData<Integer> getTorchState() {
        return torchState;
    }

    public ExposureState getExposureState() {
        return exposureState;
    }

    public boolean hasFlashUnit() {
        return true;
    }

    /** LiveData whose value is set and read directly, without the main thread. */
    static final class StateLiveData<T> extends LiveData<T> {
        private volatile T value;

        StateLiveData(T value) {
            this.value = value;
        }

        @Override
        public T getValue() {
            return value;
        }

        void set(T value) {
            this.value = value;
        }
    }
}
