package app.scan.camera.model

import android.graphics.Bitmap
import android.graphics.PointF
import app.scan.result.ScanResult2

/** One decoder's outcome for a crop: the result (null text when nothing was read) and its corners in crop pixels. */
data class DecodeResult(
    val result: ScanResult2?,
    val bitmap: Bitmap?,
    val isLongDistance: Boolean,
    val points: MutableList<PointF>,
    val label: String
)
