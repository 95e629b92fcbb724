package app.scan.camera.detect

import android.content.res.AssetManager
import org.tensorflow.lite.Interpreter
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileChannel

/** Builds a TfliteDetector from a model file and a labels asset. */
object ModelLoader {

    private const val ASSET_PREFIX = "file:///android_asset/"
    private const val NUM_THREADS = 4

    /**
     * labelsPath names an asset as file:///android_asset/<name>, one label per line, in the
     * model's class order. The model takes float input, so isQuantized and isGpu leave the
     * interpreter as it is.
     */
    @Throws(IOException::class)
    fun load(
        assetManager: AssetManager,
        modelFile: File,
        labelsPath: String,
        isQuantized: Boolean,
        isGpu: Boolean
    ): TfliteDetector {
        val labels = assetManager.open(labelsPath.removePrefix(ASSET_PREFIX)).bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() }.toList()
        }
        val model = FileInputStream(modelFile).use {
            it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.channel.size())
        }
        val interpreter = Interpreter(model, Interpreter.Options().setNumThreads(NUM_THREADS))
        return TfliteDetector(interpreter, labels)
    }
}
