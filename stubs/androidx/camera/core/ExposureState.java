// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

import android.util.Range;

/** Exposure compensation of the camera; the index is readable at once from any thread. */
public class ExposureState {
    private final Range<Integer> range;
    private volatile int index;

    ExposureState(Range<Integer> range) {
        this.range = range;
    }

    public int getExposureCompensationIndex() {
        return index;
    }

    public Range<Integer> getExposureCompensationRange() {
        return range;
    }

    public boolean isExposureCompensationSupported() {
        return true;
    }

    void setIndex(int index) {
        this.index = index;
    }
}
