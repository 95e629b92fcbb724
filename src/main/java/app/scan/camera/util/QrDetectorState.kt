package app.scan.camera.util

import org.opencv.core.Mat
import org.opencv.objdetect.QRCodeDetector

/**
 * Shared OpenCV state of the QR decode: the points WeChatQRCode fills, and the corners that
 * QRCodeDetector finds (row 0 of mat). Created on first use, after the native library is loaded.
 */
object QrDetectorState {
    var points: MutableList<Mat> = ArrayList()
    var mat: Mat = Mat()
    val detector = QRCodeDetector()
}
