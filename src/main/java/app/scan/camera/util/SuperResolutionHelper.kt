package app.scan.camera.util

import android.graphics.Bitmap

/** Upscaling before super-resolution, and the small frame handed to the enhancer after each crop. */
object SuperResolutionHelper {

    val placeholder: Bitmap by lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }

    /** Scales the bitmap by factor on both axes, with filtering. */
    fun upscale(bitmap: Bitmap, factor: Double): Bitmap {
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * factor).toInt(),
            (bitmap.height * factor).toInt(),
            true
        )
    }
}
