package app.scan.camera.util

import android.content.Context
import java.io.File
import java.io.IOException

/** The detector's model file, copied from the assets into the app's files on first use. */
object ModelFileResolver {

    const val MODEL_ASSET = "coco_qr.tflite"

    /** Null when the asset can't be read or copied. */
    fun resolveFile(context: Context): File? {
        val file = File(context.filesDir, MODEL_ASSET)
        if (file.exists()) return file
        return try {
            context.assets.open(MODEL_ASSET).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
