// Stand-in for ML Kit's InputImage: the real ML Kit decoder is Android native code that can't load
// on the JVM, so this one only carries the bitmap to the ZXing-backed scanner.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {

    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Only upright images (rotation 0), the one kind the project hands over. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees != 0) {
            throw new IllegalArgumentException("Unsupported rotation: " + rotationDegrees);
        }
        return new InputImage(bitmap);
    }

    /** For the scanner, which lives in another package. */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
