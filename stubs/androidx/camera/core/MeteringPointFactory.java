// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

import android.graphics.PointF;

/** Turns view coordinates into {@link MeteringPoint}s. */
public abstract class MeteringPointFactory {
    protected MeteringPointFactory() {
    }

    public final MeteringPoint createPoint(float x, float y) {
        PointF point = convertPoint(x, y);
        return new MeteringPoint(point.x, point.y);
    }

    /** Maps view coordinates to normalised (0..1) coordinates. */
    protected abstract PointF convertPoint(float x, float y);
}
