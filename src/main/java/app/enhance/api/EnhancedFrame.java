package app.enhance.api;

import android.graphics.Bitmap;

/**
 * The enhanced bitmaps of one input frame.
 */
public final class EnhancedFrame {

    public final Bitmap[] bitmaps;

    public EnhancedFrame(Bitmap[] bitmaps) {
        this.bitmaps = bitmaps;
    }
}
