package app.ui.defaults;

import android.content.Context;
import android.graphics.Matrix;

import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * Builds the transform between frames of different sizes, and locates named assets in the app's
 * files.
 */
public final class PreviewMatrixFactory {

    @NotNull
    public static final PreviewMatrixFactory instance = new PreviewMatrixFactory();

    /**
     * Maps a srcWidth x srcHeight frame onto a dstWidth x dstHeight one, rotated by rotation
     * degrees about the centre when it is not 0. With maintainAspectRatio both axes take the larger
     * scale, so the destination is filled and the overflow is centred.
     */
    public Matrix create(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                         int rotation, boolean maintainAspectRatio) {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(rotation);
        }
        // A quarter turn swaps which source side meets which destination side.
        boolean transpose = (Math.abs(rotation) + 90) % 180 == 0;
        int inWidth = transpose ? srcHeight : srcWidth;
        int inHeight = transpose ? srcWidth : srcHeight;
        if (inWidth != dstWidth || inHeight != dstHeight) {
            float scaleX = dstWidth / (float) inWidth;
            float scaleY = dstHeight / (float) inHeight;
            if (maintainAspectRatio) {
                float scale = Math.max(scaleX, scaleY);
                matrix.postScale(scale, scale);
            } else {
                matrix.postScale(scaleX, scaleY);
            }
        }
        if (rotation != 0) {
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }
        return matrix;
    }

    /** The file in the app's files folder that holds the named asset. */
    public File resolveAsset(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }
}
