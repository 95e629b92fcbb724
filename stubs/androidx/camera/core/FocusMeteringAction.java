// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A focus and metering request; it only records its points. */
public class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;
    public static final int FLAG_AWB = 4;

    private final List<MeteringPoint> points;

    FocusMeteringAction(Builder builder) {
        points = Collections.unmodifiableList(new ArrayList<>(builder.points));
    }

    /** Every point in the order added, the builder's first point first (flags are not kept). */
    public List<MeteringPoint> getMeteringPoints() {
        return points;
    }

    public static class Builder {
        private final List<MeteringPoint> points = new ArrayList<>();

        /** Starts with {@code point} for AF, AE and AWB. */
        public Builder(MeteringPoint point) {
            points.add(point);
        }

        public Builder addPoint(MeteringPoint point, int flags) {
            points.add(point);
            return this;
        }

        /** Metering stays until it is replaced; nothing here cancels it. */
        public Builder disableAutoCancel() {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
