// Stand-in for CameraX (not served here), written for this project.
package androidx.camera.core;

/** A point for focus and metering, normalised to 0..1 across the view it was made for. */
public class MeteringPoint {
    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
