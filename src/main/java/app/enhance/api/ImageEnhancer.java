package app.enhance.api;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A super-resolution engine: loaded once with init, then run on batches of bitmaps.
 */
public interface ImageEnhancer {

    void init(Context context, String modelName, ComputeBackend backend, int numThreads);

    EnhancementResult process(Bitmap[] bitmaps, int index);
}
