// Stand-in for ML Kit's InputImage: the real ML Kit decoder is Android native code that can't load
// on the JVM, so this one only carries the bitmap and its rotation to the ZXing-backed scanner.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {

    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /** rotationDegrees is how far the image must be turned clockwise to be upright: 0, 90, 180 or 270. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap == null");
        }
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180 && rotationDegrees != 270) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        return new InputImage(bitmap, rotationDegrees);
    }

    /** For the scanner, which lives in another package. */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
