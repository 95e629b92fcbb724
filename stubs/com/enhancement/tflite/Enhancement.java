// Stand-in for the TFLite super-resolution engine (com.enhancement.tflite.Enhancement): it can't be
// had here, so this one ignores its init arguments and hands back plain ARGB_8888 copies of the input.
package com.enhancement.tflite;

import android.content.Context;
import android.graphics.Bitmap;

import app.enhance.api.ComputeBackend;
import app.enhance.api.EnhancedFrame;
import app.enhance.api.EnhancementResult;
import app.enhance.api.ImageEnhancer;

import java.util.ArrayList;
import java.util.List;

public class Enhancement implements ImageEnhancer {

    public Enhancement(boolean flag) {
    }

    @Override
    public void init(Context context, String modelName, ComputeBackend backend, int numThreads) {
    }

    /** One frame per input, each holding a same-size ARGB_8888 copy of it. */
    @Override
    public EnhancementResult process(Bitmap[] bitmaps, int index) {
        long startTime = System.currentTimeMillis();
        List<EnhancedFrame> frames = new ArrayList<>();
        for (Bitmap bitmap : bitmaps) {
            frames.add(new EnhancedFrame(new Bitmap[] {bitmap.copy(Bitmap.Config.ARGB_8888, true)}));
        }
        return new EnhancementResult(frames, new String[0], startTime, System.currentTimeMillis() - startTime);
    }
}
