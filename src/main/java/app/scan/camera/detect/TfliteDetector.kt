package app.scan.camera.detect

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import org.tensorflow.lite.Interpreter
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A YOLO-style detector on a square bitmap of INPUT_SIZE: output 0 holds a box per anchor as
 * centre x, centre y, width and height in input pixels, output 1 a score per label. Each box keeps
 * its best label; boxes below MIN_CONFIDENCE are dropped, and overlapping boxes of one label are
 * reduced to the most confident one.
 */
class TfliteDetector(private val interpreter: Interpreter, private val labels: List<String>) {

    /**
     * One detection: label, confidence and location in input pixels. The corners are set once a
     * decoder has found the code's own outline.
     */
    class DetectionResult(val label: String, val confidence: Float, val location: RectF) {
        var topLeft: PointF? = null
        var topRight: PointF? = null
        var bottomRight: PointF? = null
        var bottomLeft: PointF? = null

        override fun toString(): String = "$label ${"%.2f".format(confidence)} $location"
    }

    fun detect(bitmap: Bitmap): List<DetectionResult> {
        val input = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3 * 4).order(ByteOrder.nativeOrder())
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        bitmap.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        for (pixel in pixels) {
            input.putFloat(Color.red(pixel) / 255f)
            input.putFloat(Color.green(pixel) / 255f)
            input.putFloat(Color.blue(pixel) / 255f)
        }
        input.rewind()

        val boxes = arrayOf(Array(NUM_BOXES) { FloatArray(4) })
        val scores = arrayOf(Array(NUM_BOXES) { FloatArray(labels.size) })
        interpreter.runForMultipleInputsOutputs(arrayOf<Any>(input), mapOf<Int, Any>(0 to boxes, 1 to scores))

        val found = ArrayList<DetectionResult>()
        for (i in 0 until NUM_BOXES) {
            val best = scores[0][i].indices.maxByOrNull { scores[0][i][it] } ?: continue
            val confidence = scores[0][i][best]
            if (confidence < MIN_CONFIDENCE) continue
            val (x, y, w, h) = boxes[0][i]
            found.add(DetectionResult(labels[best], confidence, RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2)))
        }
        return nonMaxSuppression(found)
    }

    private fun nonMaxSuppression(detections: List<DetectionResult>): List<DetectionResult> {
        val kept = ArrayList<DetectionResult>()
        for (detection in detections.sortedByDescending { it.confidence }) {
            if (kept.none { it.label == detection.label && iou(it.location, detection.location) > IOU_THRESHOLD }) {
                kept.add(detection)
            }
        }
        return kept
    }

    private fun iou(a: RectF, b: RectF): Float {
        val overlap = RectF()
        if (!overlap.setIntersect(a, b)) return 0f
        val intersection = overlap.width() * overlap.height()
        return intersection / (a.width() * a.height() + b.width() * b.height() - intersection)
    }

    companion object {
        const val INPUT_SIZE = 416
        /** Anchors of a YOLOv4-tiny head at 416: (13 * 13 + 26 * 26) * 3. */
        const val NUM_BOXES = 2535
        const val MIN_CONFIDENCE = 0.1f
        const val IOU_THRESHOLD = 0.5f
    }
}
