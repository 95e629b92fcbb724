/*
 * Drives a CameraX camera that previews into a supplied view and turns its frames into barcode
 * results. In continuous mode an ImageAnalysis analyzer grabs the rendered preview bitmap for each
 * frame; in single-shot mode captureAndScan grabs one on demand, and both feed processFrame.
 * processFrame measures brightness, adjusts exposure, brightens dark frames and runs a TFLite
 * detector on a 416x416 copy. It then crops the first accepted detection: QR crops go first to the
 * OpenCV WeChatQRCode detector with ML Kit as fallback, and other labels go straight to ML Kit.
 * The frameReady flag keeps one frame in flight at a time, while touch, pinch, double-tap,
 * light-sensor and slider handlers control focus, zoom, exposure and torch on the same bound
 * Camera.
 */
package app.scan.camera

import app.scan.result.ScanResult2
import app.enhance.api.ComputeBackend
import app.enhance.api.EnhancementResult
import app.scan.camera.detect.ModelLoader
import app.scan.camera.detect.TfliteDetector
import app.scan.camera.detect.image.ImageResizer
import app.ui.defaults.PreviewMatrixFactory
import app.ui.paint.OverlayRenderer
import app.scan.camera.feedback.BeepVibrator
import app.scan.camera.feedback.LightSensorListener
import app.scan.camera.model.DecodeResult
import app.scan.camera.model.LowLightImage
import app.scan.camera.model.ScanEventData
import app.scan.camera.util.DateUtil
import app.scan.camera.util.ModelFileResolver
import app.scan.camera.util.QrDetectorState
import app.scan.camera.util.SuperResolutionHelper
import app.util.flags.FeatureFlags
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.hardware.SensorManager
import android.os.CountDownTimer
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.annotation.FloatRange
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.enhancement.tflite.Enhancement
import com.google.android.gms.tasks.Task
import com.google.android.material.slider.Slider
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.microsoft.appcenter.analytics.Analytics
import com.ralbedex.scanner.CameraConfig
import com.ralbedex.scanner.CameraScan
import com.ralbedex.scanner.MyWorker
import com.ralbedex.scanner.RalbeDexPreviewView
import com.ralbedex.scanner.model.ScanBarcodeFormat
import com.ralbedex.scanner.model.ScanResult
import com.ralbedex.scanner.tensorflow.view.OverlayView
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.LinkedList
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.wechat_qrcode.WeChatQRCode

/**
 * Built from a FragmentActivity, which also serves as lifecycle owner and context, and from the
 * wrapping preview view whose inner PreviewView receives the preview. defaultZoomMultiple is the
 * linear zoom (0 to 1) applied each time use cases are bound. Implementing OnTorchEnableListener
 * lets the light sensor report lux changes through onLightLuxChanged.
 */
class BarcodeCameraScan @JvmOverloads constructor(
    activity: FragmentActivity,
    ralbeDexPreviewView: RalbeDexPreviewView,
    defaultZoomMultiple: Float = 0.1f
) : CameraScan(), LightSensorListener.OnTorchEnableListener {
    /**
     * Used to post work to the main thread and to finish with a result when no callback is set;
     * calls through it are skipped while it is null.
     */
    private var mActivity: FragmentActivity? = null
    internal lateinit var mContext: Context
    private var mLifecycleOwner: LifecycleOwner
    /**
     * Target resolution for both the Preview and the ImageAnalysis use case; a new value only
     * takes effect on the next bindCameraUseCases.
     */
    private var selectedResolution = Size(1080, 1920)
    private var mPreviewView: PreviewView
    private lateinit var mRalbeDexPreviewView: RalbeDexPreviewView
    /**
     * Completed on the main executor; bindCameraUseCases, stopCamera and release call get() on it,
     * which blocks until the provider is ready.
     */
    private var mCameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    /**
     * Set by bindCameraUseCases; every zoom, focus, torch and exposure method returns or does
     * nothing while it is null.
     */
    private var mCamera: Camera? = null
    private var mCameraConfig: CameraConfig? = null
    private var mImageCapture: ImageCapture? = null
    private var mTargetSize: Size? = null
    /**
     * Preview bitmap taken by captureCurrentBitmap for captureAndScan; updateBoundingBox recycles
     * it after a successful overlay update.
     */
    private var mBitmap: Bitmap? = null
    /**
     * previewToModelTransform maps preview pixels into the 416x416 detector input;
     * modelToPreviewTransform is its inverse and maps detection boxes back onto the preview
     * bitmap. Both are rebuilt on every processed frame.
     */
    private var previewToModelTransform: Matrix? = null
    private var modelToPreviewTransform: Matrix? = null
    private var flashlightView: View? = null
    private var exposureSlider: Slider? = null
    internal var overlayView: OverlayView? = null
    private var overlayRenderer: OverlayRenderer? = null
    /**
     * When set, results go to it; when null, a result finishes the host activity instead.
     */
    private var mOnScanResultCallback: CameraScan.OnScanResultCallback? = null
    /**
     * Reset timer for single-shot mode; each success cancels the previous one and starts a new
     * one.
     */
    private var hideResultCardTimer: CountDownTimer? = null
    private var beepVibrator: BeepVibrator? = null
    /**
     * Kept so release can unregister the same listener that initScanner registered.
     */
    private var mLightSensorListener: LightSensorListener? = null
    /**
     * Stays null if model loading failed, and processFrame then finds no detections on any frame.
     */
    private var detector: TfliteDetector? = null
    /**
     * Detections shown on the overlay: cleared before each detector run, appended to after a
     * successful decode, then handed to the renderer by updateBoundingBox.
     */
    private val recognitions: MutableList<TfliteDetector.DetectionResult> = LinkedList()
    /**
     * Created once in initScanner and used only for QR crops judged far away.
     */
    private var superResolver: Enhancement? = null
    /**
     * Minimum detection confidence; detections below it are dropped before cropping.
     */
    private var confidenceThreshold: Float = 0.5f
    /**
     * When on, onLightLuxChanged switches the torch with the ambient light.
     */
    private var autoFlashlight = false
    private var autoExposure = false
    private var defaultZoomMultiple: Float = 0.1f
    /**
     * Detector label to accept, or "any" for every label; setScanType maps null to "any".
     */
    private var scanType: String? = "any"
    /**
     * Selects ImageAnalysis (true) or ImageCapture (false), read only in bindCameraUseCases, so it
     * must be set before startCamera.
     */
    private var continuousScan: Boolean = true
    /** Whether pinch and double tap zoom, and whether analysed frames are scanned at all. */
    private var touchZoom = true
    private var qrBarcodeDetection = true

    /**
     * Touch-down position and time, and whether the gesture still counts as a tap; handleTouch
     * uses them to tell taps from exposure drags.
     */
    private var touchDownTime: Long = 0
    private var tapDetected = false
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Upper bound of the exposure compensation range and one hundredth of it, set by
     * updateExposureSlider and used as the slider range and step.
     */
    private var exposureUpper: Float = 0f
    private var exposureStep: Float = 0f
    /**
     * Measured preview view size, refreshed on every processed frame and used by
     * evaluateDistanceState as the reference for crop-size percentages.
     */
    private var mPreviewWidth: Int = 0
    private var mPreviewHeight: Int = 0
    private var beepSoundResource: Int? = null
    /**
     * Created in startCamera; a frame that reaches decodeWithOpenCv before then throws because the
     * property is not initialized.
     */
    private lateinit var weChatQRCodeDetector: WeChatQRCode

    /**
     * When true, processFrame skips the licence-expiry check; initScanner sets it from the host
     * package name.
     */
    var demoPackage = false

    /**
     * Single thread for the analyzer, so analyzeImageProxy calls never overlap one another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient()
    /**
     * Keeps one frame in the pipeline: processFrame returns at once while it is false and clears
     * it before detection. It turns true again when no detection passes, the crop fails, the
     * enhancement gives no frame, ML Kit finds nothing, the overlay is updated, the licence has
     * expired, or captureAndScan forces a frame.
     */
    private var frameReady = true
    /**
     * Text shown by showLicenceExpired.
     */
    private var licenceMessage: String = "The RalbeDex SDK licence validation failed. Your licence key has expired!"
    /**
     * Elapsed-day count, as reported by DateUtil.getTrialDaysElapsed, after which processFrame treats the
     * licence as expired when expiryDate is empty.
     */
    private var licenceLimit: Int = 30
    /**
     * Expiry date in MM/dd/yyyy; when non-empty it replaces the elapsed-days check.
     */
    private var expiryDate: String = ""
    private var successCount = 0

    /**
     * Created once per instance; setupGestureDetectors wraps them in detectors attached to the
     * preview's touch listener.
     */
    private val scaleListener = PinchZoomListener()
    private val gestureListener = DoubleTapZoomListener()

    init {
        // Loads the OpenCV native library before any Mat or WeChatQRCode object is created in
        // startCamera or processFrame.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME)
        mActivity = activity
        mLifecycleOwner = activity
        mContext = activity
        this.defaultZoomMultiple = defaultZoomMultiple
        mRalbeDexPreviewView = ralbeDexPreviewView
        mPreviewView = ralbeDexPreviewView.previewView
        // Runs last because it reads mContext and mPreviewView, which are assigned above.
        initScanner()
    }

    /**
     * Must run before any frame is processed, because it creates the QR detector that
     * decodeWithOpenCv uses. Binding happens later, once the provider future completes on the main
     * executor, so mCamera is still null when this returns.
     */
    override fun startCamera() {
        val resManager = PreviewMatrixFactory.instance

        val mPrototxtPath: String = resManager.resolveAsset(mContext, "detect_prototxt").path
        val mCaffePath: String = resManager.resolveAsset(mContext, "detect_caffemodel").path
        val mSrPrototxtPath: String = resManager.resolveAsset(mContext, "sr_prototxt").path
        val mSrCaffePath: String = resManager.resolveAsset(mContext, "sr_caffemodel").path

        weChatQRCodeDetector = WeChatQRCode()

        // Keeps a config given earlier through setCameraConfig and only falls back to a default
        // one when none was set.
        if (mCameraConfig == null) {
            mCameraConfig = CameraConfig()
        }
        mCameraProviderFuture = ProcessCameraProvider.getInstance(mContext)
        mCameraProviderFuture?.addListener({
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(mContext))
    }

    /**
     * Called after binding, once mCamera exists. With a range of -12..12 the slider spans 0..12 in
     * steps of 0.12, so negative compensation values cannot be reached from the slider. With no
     * camera or no exposure support the slider is hidden and disabled.
     */
    private fun updateExposureSlider() {
        // Check if exposure range is available
        val expRange = getExposureRange()

        if (expRange == null) {
            exposureSlider?.visibility = View.GONE
            exposureSlider?.isEnabled = false
        } else {
            // Enable and configure slider
            exposureSlider?.isEnabled = true

            exposureUpper = expRange.upper.toFloat()

            // Dynamic step calculation
            exposureStep = if (exposureUpper > 0) {
                exposureUpper / 100
            } else {
                1f
            }

            // Range configuration (from 0 up to the positive limit)
            exposureSlider?.valueFrom = 0f
            exposureSlider?.valueTo = exposureUpper
        }
    }

    // Steps the exposure slider down (direction = true) or up (direction = false)
    fun stepExposureSlider(direction: Boolean) {
        exposureSlider?.let { slider ->
            if (!autoExposure) {
                slider.visibility = View.VISIBLE
                val currentValue = slider.value

                // Validate current value inside range
                if (currentValue in 0f..exposureUpper) {
                    val newValue = if (direction) currentValue - exposureStep else currentValue + exposureStep
                    // Ensure within bounds before setting
                    val safeValue = if (direction) {
                        if (newValue > 0) newValue else 0f
                    } else {
                        if (newValue < exposureUpper) newValue else exposureUpper
                    }

                    slider.value = safeValue
                    setExposureIndex(newValue.toInt())
                }
            }
        }
    }

    /**
     * Installed as the PreviewView touch listener. Each event goes to the gesture detector first
     * (for double tap), and the scale detector's result is returned. Single-finger events also
     * drive tap-to-focus and drag-to-expose, while multi-finger events reach only the two
     * detectors.
     */
    fun handleTouch(
        gestureDetector: GestureDetector,
        scaleGestureDetector: ScaleGestureDetector,
        v: View,
        event: MotionEvent
    ): Boolean {
        gestureDetector.onTouchEvent(event)
        if (event.pointerCount == 1) {
            // A drag counts as an exposure gesture when it moves more than DELTA_MIN vertically
            // while staying under DELTA_MAX horizontally, both measured from the touch-down point.
            val DELTA_MAX = 80.0f
            val DELTA_MIN = 20.0f

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    tapDetected = true
                    touchDownX = (event.x)
                    touchDownY = (event.y)
                    touchDownTime = System.currentTimeMillis()
                }
                // Lifting the finger hides the slider. A tap stays within 20 px and lifts within
                // 150 ms, and it starts focus and metering at the lift position; for example, down
                // at 1000 ms and up at 1120 ms without moving triggers metering.
                MotionEvent.ACTION_UP -> {
                    exposureSlider?.visibility = View.GONE
                    if (tapDetected && touchDownTime + 150 > System.currentTimeMillis()) {
                        val x = event.x
                        val y = event.y
                        if (mCamera != null) {
                            val factory: MeteringPointFactory = mPreviewView.meteringPointFactory
                            val point: MeteringPoint = factory.createPoint(x, y)
                            val action = FocusMeteringAction.Builder(point).build()
                            mCamera?.cameraControl?.startFocusAndMetering(action)
                            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "StartFocusAndMetering (x,y): $x,$y")
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val DELTA_TH_MOVEMENT = 20.0f
                    // Each move re-checks whether the finger is still within 20 px of the
                    // touch-down point, using Euclidean distance. A shift of (12, 16) is exactly
                    // 20 and already ends the tap.
                    tapDetected =
                        sqrt(
                            (touchDownX - event.x).toDouble()
                                .pow(2.0) + (touchDownY - event.y).toDouble().pow(2.0)
                        )
                            .toFloat() < DELTA_TH_MOVEMENT

                    val deltaY: Float = abs(touchDownY - event.y)
                    val deltaX: Float = abs(touchDownX - event.x)

                    // Because deltas are measured from touch-down and not from the previous event,
                    // every move event past the threshold steps once more. Dragging down lowers
                    // the slider value and dragging up raises it; for example, down at y=500 and a
                    // move to y=530 with 10 px sideways steps down.
                    if (deltaY > DELTA_MIN && deltaX < DELTA_MAX) {
                        if (touchDownY < event.y) {
                            stepExposureSlider(true)
                        } else if (touchDownY > event.y) {
                            stepExposureSlider(false)
                        }
                    }
                }
            }
        }
        return scaleGestureDetector.onTouchEvent(event)
    }

    /**
     * Maps pinch gestures onto the camera zoom ratio, starting from the ratio captured when the
     * gesture begins.
     */
    private inner class PinchZoomListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        var startScale = 0f

        /**
         * Refuses the gesture (returns false) while touch zoom is off or until a camera is bound;
         * otherwise it records the
         * current zoom ratio as startScale.
         */
        override fun onScaleBegin(scaleGestureDetector: ScaleGestureDetector): Boolean {
            if (!touchZoom) return false
            val camera = mCamera ?: return false
            startScale = camera.cameraInfo.zoomState.value!!.zoomRatio
            return true
        }

        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            val camera = mCamera ?: return false
            val savedTouchX = scaleGestureDetector.focusX
            val savedTouchY = scaleGestureDetector.focusY
            val savedScale = scaleGestureDetector.scaleFactor

            // Shrinking pinches (factor below 1) use 0.4 + 0.6 * factor * start, and growing ones
            // use 0.6 * factor * start + 1. With startScale 1, a factor of 1.5 gives 1.9 and a
            // factor of 0.8 gives 0.88.
            var mScale: Float
            if (savedScale < 1) {
                mScale = 0.4f + 0.6f * (savedScale * startScale)
            } else {
                mScale = 0.6f * (savedScale * startScale) + 1.0f
            }

            // The ratio is clamped to the camera's zoom range. Focus and metering at the pinch
            // centre run only when no clamping was needed, with auto-cancel disabled so the
            // metering stays until it is replaced.
            if (mScale > camera.cameraInfo.zoomState.value!!.maxZoomRatio) {
                mScale = camera.cameraInfo.zoomState.value!!.maxZoomRatio
            } else if (mScale < camera.cameraInfo.zoomState.value!!.minZoomRatio) {
                mScale = camera.cameraInfo.zoomState.value!!.minZoomRatio
            } else {
                val meteringPoint =
                    mPreviewView.meteringPointFactory.createPoint(savedTouchX, savedTouchY)
                val meteringAction =
                    FocusMeteringAction.Builder(meteringPoint)
                        .disableAutoCancel()
                        .addPoint(
                            meteringPoint,
                            FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AWB or FocusMeteringAction.FLAG_AE
                        )
                        .build()
                camera.cameraControl.startFocusAndMetering(meteringAction)
            }
            // The clamped ratio is still applied when it hit a bound.
            camera.cameraControl.setZoomRatio(mScale)

            // The superclass returns false, so the detector never treats the event as handled.
            // scaleFactor therefore keeps accumulating from the start of the gesture, which is why
            // it is multiplied by startScale above.
            return super.onScale(scaleGestureDetector)
        }
    }

    private inner class DoubleTapZoomListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Marks the gesture as a tap; handleTouch still applies its own time and distance limits
         * on ACTION_UP.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            tapDetected = true
            return super.onSingleTapUp(e)
        }

        /**
         * Toggles between a small zoom step and the default. Ratios below 0.7 grow by 0.6, so 0.5
         * becomes 1.1, and anything else resets linear zoom to 0 and the ratio to 1.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!touchZoom) return false
            val camera = mCamera ?: return false
            val cameraInfo = camera.cameraInfo
            if (cameraInfo.zoomState.value!!.zoomRatio < 0.7) {
                camera.cameraControl.setZoomRatio(
                    (cameraInfo.zoomState.value!!.zoomRatio + 0.6).toFloat()
                )
            } else {
                camera.cameraControl.setLinearZoom(0f)
                camera.cameraControl.setZoomRatio(1f)
            }
            return true
        }
    }

    companion object {
        private const val TAG: String = "DefaultCameraScan"

        private const val TAG_SCAN: String = "DefaultCameraScanCount"

        private const val LOG_PREFIX: String = "RalbeDexLog: "

        @JvmField
        var ScanStateUnknown = 0
    }

    /**
     * Shows the expired-licence overlay with licenceMessage; processFrame posts this call to the
     * main thread.
     */
    private fun showLicenceExpired() {
        mRalbeDexPreviewView.setExpiredVisibility(true, licenceMessage)
    }

    /**
     * With a callback, converts the result into the callback's ScanResult and takes the barcode
     * format by the enum name of its barcodeFormat value; ScanBarcodeFormat.valueOf throws
     * IllegalArgumentException when no constant has that name. Null results are dropped without
     * counting. Without a callback, the text goes back to the host activity as RESULT_OK and the
     * activity finishes, and there a null result throws because of the !!.
     */
    private fun deliverScanResult(scanResult: ScanResult2?) {
        if (mOnScanResultCallback != null) {
            val result: ScanResult? = scanResult?.let {
                ScanResult(
                    it.text,
                    null,
                    it.numBits,
                    null,
                    ScanBarcodeFormat.valueOf(it.barcodeFormat.name),
                    it.timestamp
                )
            }
            // successCount only counts results that were converted and passed to the callback.
            if (result != null) {
                successCount++
                if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG_SCAN, "SUCCESS " + successCount)
                mOnScanResultCallback?.onScanResultSuccess(result)
            }
        } else if (mActivity != null) {
            val intent = Intent()
            intent.putExtra(CameraScan.SCAN_RESULT, scanResult!!.text)
            mActivity?.setResult(Activity.RESULT_OK, intent)
            mActivity?.finish()
        }
    }

    /**
     * Used after a success in single-shot mode. The overlay is made visible on the main thread,
     * the only one that may touch views.
     */
    @Synchronized
    private fun startResetTimer() {
        // CountDownTimer needs a thread with a Looper, so the swap runs on the main thread, where
        // the new timer replaces and cancels the old one.
        CoroutineScope(Dispatchers.Main).launch {
            hideResultCardTimer?.cancel()
            hideResultCardTimer = ViewHideTimer(this@BarcodeCameraScan)
            hideResultCardTimer?.start()
            overlayView?.visibility = View.VISIBLE
        }
    }

    /**
     * Used after a success in continuous mode. Pushes recognitions to the renderer, posts an
     * overlay redraw, reopens frameReady and recycles any bitmap taken by captureAndScan.
     * Exceptions are printed and swallowed.
     */
    @Synchronized
    private fun updateBoundingBox() {
        try {
            overlayRenderer?.updateBoxes(recognitions)
            mActivity?.runOnUiThread { invalidateOverlay() }
            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Bounding Box Updated")
            // Reopening the gate lets the next analyzer frame in; in single-shot mode
            // startResetTimer runs instead and does not touch frameReady.
            frameReady = true
            mBitmap?.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs once from the constructor and sets up the detector, enhancer, gestures, target size,
     * feedback and light sensor. Only IOException is caught around model loading, so other
     * failures, such as a null file from ModelFileResolver hitting the !!, propagate out of the
     * constructor.
     */
    private fun initScanner() {
        successCount = 0

        overlayRenderer = OverlayRenderer(mContext)

        // Turns off every FeatureFlags-guarded log in this class, including those on the next
        // lines.
        FeatureFlags.enabled = false
        try {
            val activityManager = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val configurationInfo = activityManager.deviceConfigurationInfo
            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "ConfigurationInfo glEsVersion : " + configurationInfo.glEsVersion)
            // The GPU path is requested only when the GLES version, read as a float, is strictly
            // above 3.1: "3.2" gives true, while "3.1" and "3.0" give false.
            val isGpu = configurationInfo.glEsVersion.toFloat() > 3.1
            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "ConfigurationInfo isGpu : $isGpu")
            val assetManager = mContext.assets
            detector = assetManager?.let {
                ModelLoader.load(
                    it,
                    ModelFileResolver.resolveFile(mContext)!!,
                    "file:///android_asset/coco_qr.txt",
                    false,
                    isGpu
                )
            }

            // The enhancer is created once and kept in superResolver for the long-distance QR path
            // in processFrame, which dereferences it with !!.
            if (superResolver == null) {
                val enhancement = Enhancement(true)
                superResolver = enhancement
                enhancement.init(mContext, "SuperResolution", ComputeBackend.CPU, 4)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Classifier could not be initialized")
        }
        setupGestureDetectors()

        val displayMetrics = mContext.resources?.displayMetrics
        val screenWidth = displayMetrics?.widthPixels ?: 480
        val screenHeight = displayMetrics?.heightPixels ?: 640
        // Fits the short screen side into 4:3 when the screen is close to square (ratio above
        // 0.70) and into 16:9 otherwise, dividing before multiplying. A 1080x2340 portrait screen
        // (ratio 0.46) gives 1080/9*16 = 1920, so 1080x1920, and a 1080x1440 screen (0.75) gives
        // 1080x1440.
        mTargetSize = if (screenWidth < screenHeight) {
            if (screenWidth.toFloat() / screenHeight > 0.70)
                Size(screenWidth, screenWidth / 3 * 4)
            else
                Size(screenWidth, screenWidth / 9 * 16)

        } else {
            if (screenHeight.toFloat() / screenWidth > 0.70)
                Size(screenHeight / 3 * 4, screenHeight)
            else
                Size(screenHeight / 9 * 16, screenHeight)
        }
        if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, String.format("DisplayMetrics : %dx%d", screenWidth, screenHeight))
        if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "TargetSize: ${mTargetSize}")
        // Beep and vibration on successful result
        beepVibrator = BeepVibrator(mContext, beepSoundResource)
        val lightSensorListener = LightSensorListener(mContext)
        mLightSensorListener = lightSensorListener
        val sensorManager = lightSensorListener.sensorManager
        val lightSensor = lightSensorListener.lightSensor
        // Registered only when the device has a light sensor, and release unregisters under the
        // same condition. Lux changes then reach onLightLuxChanged through onTorchEnableListener.
        if (sensorManager != null && lightSensor != null) {
            sensorManager.registerListener(
                lightSensorListener,
                lightSensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }
        mLightSensorListener?.onTorchEnableListener = this
        // Compares a nullable package name, so a null activity yields false.
        demoPackage = (mActivity?.packageName.equals("com.ralbedex.demo.barcode"))
        // The trial notifications are checked once a day; a schedule already made is kept.
        WorkManager.getInstance(mContext).enqueueUniquePeriodicWork(
            "RalbeDexTrialCheck",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<MyWorker>(1, TimeUnit.DAYS).build()
        )
    }

    /**
     * {@inheritDoc}
     */
    override fun setCameraConfig(cameraConfig: CameraConfig): CameraScan {
        // Stored for the next bind; startCamera keeps it instead of creating a default.
        mCameraConfig = cameraConfig
        return this
    }

    /**
     * Runs on the main executor after the provider future completes, so get() does not block. It
     * binds the preview plus either an analyzer (continuous mode) or an ImageCapture use case,
     * replacing anything bound before, then applies the default linear zoom and sizes the exposure
     * slider. Any exception is only logged.
     */
    private fun bindCameraUseCases() {
        try {
            val preview = mCameraConfig?.options(
                Preview.Builder()
                    .setTargetResolution(selectedResolution)
            )
            val selector = mCameraConfig?.options(
                CameraSelector.Builder()
            )
            // The PreviewView that shows this preview is also where analyzeImageProxy and
            // captureCurrentBitmap take their bitmaps.
            preview?.setSurfaceProvider(mPreviewView.surfaceProvider)

            val boundCamera: Camera? = if (continuousScan) {
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, and the
                // analyzer also skips frames until frameReady is true again.
                val analyzer = mCameraConfig!!.options(
                    ImageAnalysis.Builder()
                        .setTargetResolution(selectedResolution)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                )

                // The analyzer reads the rendered preview rather than the ImageProxy pixels, so
                // detection sees the view's crop and scale.
                analyzer.setAnalyzer(executor) { analyzeImageProxy(it) }

                // Unbinding first makes a repeated bind replace the earlier use cases instead of
                // adding to them.
                if (mCamera != null) {
                    mCameraProviderFuture!!.get().unbindAll()
                }
                // Without a selector no camera is bound and mCamera becomes null.
                if (selector != null)
                    mCameraProviderFuture?.get()?.bindToLifecycle(
                        mLifecycleOwner,
                        selector,
                        preview,
                        analyzer
                    )
                else null
            } else {
                if (mCamera != null) {
                    mCameraProviderFuture?.get()?.unbindAll()
                }
                // In single-shot mode frames are not analyzed; scanning happens only through
                // captureToScan.
                mImageCapture = ImageCapture.Builder().build()
                if (selector != null)
                    mCameraProviderFuture?.get()?.bindToLifecycle(
                        mLifecycleOwner,
                        selector,
                        preview,
                        mImageCapture
                    )
                else null
            }

            mCamera = boundCamera
            // Applied on every bind, so a rebind resets any zoom the user set to
            // defaultZoomMultiple.
            boundCamera?.cameraControl?.setLinearZoom(defaultZoomMultiple)
            // The exposure range belongs to the newly bound camera, so the slider is set up only
            // after mCamera is assigned.
            updateExposureSlider()
        } catch (e: Exception) {
            Log.v("Exception", e.toString())
        }
    }

    override fun captureToScan() {
        // Delegates to captureAndScan, which blocks the calling thread until the main thread has
        // taken the bitmap.
        captureAndScan()
    }

    /**
     * {@inheritDoc}
     */
    override fun getCamera(): Camera? {
        return mCamera
    }

    /**
     * {@inheritDoc}
     */
    override fun bindFlashlightView(flashlightView: View?): CameraScan {
        this.flashlightView = flashlightView
        // showLightSensor follows whether a torch button is bound; onLightLuxChanged ignores lux
        // changes while none is.
        mLightSensorListener?.showLightSensor = flashlightView != null
        return this
    }

    override fun bindSliderView(slider: Slider?): CameraScan {
        this.exposureSlider = slider
        return this
    }

    /**
     * {@inheritDoc}
     */
    override fun bindOverlayView(overlayView: OverlayView?): CameraScan {
        // The draw callback runs on each overlay redraw and draws the renderer's boxes while
        // holding the renderer lock. processFrame takes the same lock when it updates the model
        // size and rotation.
        this.overlayView = overlayView
        if (overlayView != null) {
            overlayView.addCallback(object : OverlayView.DrawCallback {
                override fun drawCallback(canvas: Canvas?) {
                    overlayRenderer?.let { renderer ->
                        canvas!!
                        synchronized(renderer) { // Ensure synchronized access to the renderer
                            // multiplier is the largest scale that fits the model frame into the
                            // canvas, swapping width and height when rotation mod 180 is 90. A
                            // 1080x1920 model on a 540x960 canvas gives min(960/1920, 540/1080) =
                            // 0.5, so the matrix targets 540x960.
                            val rotated = (renderer.rotation % 180) == 90
                            val multiplier =
                                minOf(
                                    canvas.height / (if (rotated) renderer.modelWidth else renderer.modelHeight).toFloat(),
                                    canvas.width / (if (rotated) renderer.modelHeight else renderer.modelWidth).toFloat()
                                )
                            renderer.matrix =
                                PreviewMatrixFactory.instance.create(
                                    renderer.modelWidth,
                                    renderer.modelHeight,
                                    (multiplier * if (rotated) renderer.modelHeight else renderer.modelWidth).toInt(),
                                    (multiplier * if (rotated) renderer.modelWidth else renderer.modelHeight).toInt(),
                                    renderer.rotation,
                                    false
                                )

                            val offset = 25f
                            // Boxes with decoded corners are drawn as a quadrilateral through
                            // those points, shifted 25 px up and left. Other boxes draw their
                            // rectangle after mapping it through the renderer matrix.
                            // scaleResultPoints sets all four corners together, which the !! on
                            // each corner relies on.
                            renderer.boxes.forEach { box ->
                                val rect = RectF(box.rect)
                                renderer.matrix!!.mapRect(rect)
                                renderer.paint.color = box.color
                                if (box.topLeft != null) {
                                    canvas.drawLine(
                                        box.topLeft!!.x - offset,
                                        box.topLeft!!.y - offset,
                                        box.topRight!!.x - offset,
                                        box.topRight!!.y - offset,
                                        renderer.paint
                                    )
                                    canvas.drawLine(
                                        box.topRight!!.x - offset,
                                        box.topRight!!.y - offset,
                                        box.bottomRight!!.x - offset,
                                        box.bottomRight!!.y - offset,
                                        renderer.paint
                                    )
                                    canvas.drawLine(
                                        box.bottomRight!!.x - offset,
                                        box.bottomRight!!.y - offset,
                                        box.bottomLeft!!.x - offset,
                                        box.bottomLeft!!.y - offset,
                                        renderer.paint
                                    )
                                    canvas.drawLine(
                                        box.bottomLeft!!.x - offset,
                                        box.bottomLeft!!.y - offset,
                                        box.topLeft!!.x - offset,
                                        box.topLeft!!.y - offset,
                                        renderer.paint
                                    )
                                } else {
                                    canvas.drawRoundRect(
                                        rect,
                                        0.0f,
                                        0.0f,
                                        renderer.paint
                                    )
                                }
                            }
                        }
                    }
                }
            })
        }
        return this
    }

    /**
     * {@inheritDoc}
     */
    override fun setAutoFlashlight(autoFlashlight: Boolean): CameraScan {
        this.autoFlashlight = autoFlashlight
        return this
    }

    /**
     * {@inheritDoc}
     */
    override fun setAutoExposure(autoExposure: Boolean): CameraScan {
        // When on, processFrame adjusts exposure compensation from frame brightness and
        // stepExposureSlider does nothing.
        this.autoExposure = autoExposure
        return this
    }

    /**
     * {@inheritDoc}
     */
    override fun setVibrate(vibrate: Boolean): CameraScan {
        beepVibrator?.vibrate = vibrate
        return this
    }

    /**
     * {@inheritDoc}
     */
    override fun setPlayBeep(playBeep: Boolean): CameraScan {
        beepVibrator?.playBeep = playBeep
        return this
    }

    override fun enableTouchZoom(enable: Boolean) {
        touchZoom = enable
    }

    /**
     * {@inheritDoc}
     */
    override fun setQrBarcodeDetection(enable: Boolean): CameraScan {
        qrBarcodeDetection = enable
        return this
    }

    override fun setDebugMode(debugMode: Boolean): CameraScan {
        FeatureFlags.enabled = debugMode
        return this
    }

    override fun setScanType(scanType: String?): CameraScan {
        this.scanType = scanType ?: "any"
        return this
    }

    override fun setDarkLightLux(maxLux: Float): CameraScan {
        // Forwarded to the light sensor listener as its dark-light threshold.
        mLightSensorListener?.darkLightLux = maxLux
        return this
    }

    override fun setBrightLightLux(brightLightLux: Float): CameraScan {
        mLightSensorListener?.brightLightLux = brightLightLux
        return this
    }

    override fun setOnScanResultCallback(callback: CameraScan.OnScanResultCallback): CameraScan {
        mOnScanResultCallback = callback
        return this
    }

    /**
     * {@inheritDoc}
     */
    override fun setCameraResolution(size: Size): CameraScan {
        // Read only when use cases are bound, so it must be set before startCamera.
        selectedResolution = size
        return this
    }

    /**
     * {@inheritDoc}
     */
    override fun setIsContinuousScan(isContinuousScan: Boolean): CameraScan {
        // Read only when use cases are bound, so it must be set before startCamera.
        continuousScan = isContinuousScan
        return this
    }

    /**
     * {@inheritDoc}
     */
    override fun setBeepSoundResource(resourceId: Int): CameraScan {
        beepSoundResource = resourceId
        beepVibrator?.beepSoundResource = resourceId
        return this
    }

    /**
     * Blocks the calling thread until the main thread has copied the preview bitmap. It must
     * therefore not be called on the main thread, where acquire would wait for a runnable that can
     * never run. It then forces frameReady to true, so the captured frame is processed even while
     * another frame is in flight.
     */
    fun captureAndScan() {
        // 创建一个信号量，用于同步主线程和子线程
        val semaphore = Semaphore(0)
        // 在主线程启动捕获任务
        mActivity?.runOnUiThread {
            // 执行截图代码
            captureCurrentBitmap(semaphore)
        }
        // 子线程等待主线程完成截图操作
        try {
            // If acquire is interrupted, the exception is printed and the method continues with
            // whatever mBitmap holds.
            semaphore.acquire()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A PreviewView without a frame yet returns no bitmap, and the call ends here.
        val bitmap = mBitmap ?: return

        frameReady = true
        processFrame(bitmap)
    }

    /**
     * Main-thread half of captureAndScan. The release is what lets the waiting thread go on, so it
     * must run even when no bitmap is available.
     */
    fun captureCurrentBitmap(semaphore: Semaphore) {
        mBitmap = mPreviewView.bitmap
        if (FeatureFlags.enabled) Log.i(LOG_PREFIX + TAG, "Capture Image processed by click capture button")
        semaphore.release()
    }

    /**
     * Sends one analytics event named PASS or FAIL with the scan details. The ID is the current
     * time in milliseconds, so two events in the same millisecond share it.
     */
    fun trackScanEvent(scanEventDetails: ScanEventData, event: String, bitmap: Bitmap) {
        val uniqueId = System.currentTimeMillis().toString()
        val data = mutableMapOf<String, String>()
        data["ID"] = uniqueId
        data["TYPE"] = scanEventDetails.type
        data["LOW_LIGHT"] = if (scanEventDetails.lowLight) "TRUE" else "FALSE"
        data["LONG_DISTANCE"] = if (scanEventDetails.longDistance) "TRUE" else "FALSE"
        data["HEIGHT*WIDTH"] = scanEventDetails.size
        data["DECODER"] = scanEventDetails.decoder

        Analytics.trackEvent(event, data)
        // Only failures are saved, in the background, together with the bitmap that failed.
        if (event == "FAIL") {
            CoroutineScope(Dispatchers.IO).launch {
                SaveBitmapTask(bitmap, this@BarcodeCameraScan, scanEventDetails)
            }
        }
    }

    // Image analyzer callback: grabs the current preview bitmap and processes it
    fun analyzeImageProxy(image: ImageProxy) {
        if (!frameReady || !qrBarcodeDetection) {
            image.close()
            return
        }
        var bitmap: Bitmap? = null
        val semaphore = Semaphore(0)
        mActivity?.runOnUiThread {
            // 执行截图代码
            bitmap = mPreviewView.bitmap
            semaphore.release()
        }

        try {
            semaphore.acquire()

            // A null bitmap, when the preview has no frame yet, skips processing but the image is
            // still closed.
            bitmap?.let { processFrame(it) }
            image.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupGestureDetectors() {
        val scaleGestureDetector = ScaleGestureDetector(mContext, scaleListener)
        val gestureDetector = GestureDetector(mContext, gestureListener)

        // Every touch on the preview goes through handleTouch with the detectors built above.
        mPreviewView.setOnTouchListener { v, event ->
            handleTouch(gestureDetector, scaleGestureDetector, v, event)
        }
    }

    /**
     * Steps used by evaluateDistanceState and passed to decodeWithOpenCv for logging;
     * decodeWithOpenCv returns SUCCESS on a decode.
     */
    enum class ScanState {
        INITIAL, SUCCESS, LONG_DISTANCE, TILT, DAMAGED, FAILED
    }

    /**
     * From INITIAL, a crop counts as long distance when it is small against the measured preview:
     * for qr_code, below 13% of the width or 9% of the height; for other labels, below 64% or 16%.
     * A 120 px wide QR crop on a 1080 px preview is 11.1%, so it is LONG_DISTANCE. Otherwise
     * INITIAL and LONG_DISTANCE move to TILT, TILT and DAMAGED move to FAILED, and other states
     * stay unchanged.
     */
    fun evaluateDistanceState(
        scanState: ScanState,
        bitmap: Bitmap,
        modelName: String
    ): ScanState {
        var scanState = scanState

        when (scanState) {
            ScanState.INITIAL -> {
                // With a preview width of 0 the percentage becomes infinite, so that side never
                // counts as long distance.
                val isLongDistanceImage = if (modelName == "qr_code") {
                    (bitmap.width.toFloat() / mPreviewWidth * 100 < 13) || (bitmap.height.toFloat() / mPreviewHeight * 100 < 9)
                } else {
                    (bitmap.width.toFloat() / mPreviewWidth * 100 < 64) || (bitmap.height.toFloat() / mPreviewHeight * 100 < 16)
                }

                if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "IsLongDistanceImage: $isLongDistanceImage")
                if (isLongDistanceImage) {
                    return ScanState.LONG_DISTANCE
                }
                scanState = ScanState.TILT
            }
            ScanState.LONG_DISTANCE -> {
                scanState = ScanState.TILT
            }
            ScanState.TILT, ScanState.DAMAGED -> {
                scanState = ScanState.FAILED
            }
            else -> {
            }
        }

        return scanState
    }

    /**
     * postInvalidate lets this run from any thread.
     */
    internal fun invalidateOverlay() {
        overlayView?.postInvalidate()
    }

    /**
     * Only crops labelled qr_code are tried with the WeChatQRCode detector; other labels keep a
     * null result and go straight to ML Kit. On success, the result is delivered, feedback plays,
     * corners are mapped onto the detection, and either the overlay updates or the reset timer
     * starts. On failure, a FAIL event is logged and ML Kit gets the same bitmap. Callers ignore
     * the returned state.
     */
    private fun decodeWithOpenCv(bitmap: Bitmap, recognition: TfliteDetector.DetectionResult, scanState: ScanState, isLongDistanceImage: Boolean, cropSize: Int, modelName: String, isLowLightImage: Boolean): ScanState {

        val label = recognition.label
        var scaledResultPoints: MutableList<PointF> = ArrayList()
        val mat = Mat()
        var mScanState = scanState
        Utils.bitmapToMat(bitmap, mat)
        var result: String? = null
        var scanResult: ScanResult2? = null

        if (label == "qr_code") {
            // QrDetectorState holds shared state, and the points list is replaced before each
            // decode so that detectAndDecode fills a fresh one.
            QrDetectorState.points = ArrayList()
            try {
                val texts: List<String> = weChatQRCodeDetector.detectAndDecode(mat, QrDetectorState.points)
                // When several codes are found in the crop, only the first decoded text is used.
                result = if (texts.isNotEmpty()) texts[0] else null

                var isDetected = false
                // A second detector pass fills QrDetectorState.mat, whose row 0 holds the four
                // corners, with channel 0 as x and channel 1 as y. Without that detection the
                // point list stays empty and the box is drawn as a plain rectangle.
                if (texts.isNotEmpty()) {
                    QrDetectorState.mat = Mat()
                    isDetected = QrDetectorState.detector.detect(mat, QrDetectorState.mat)
                }
                if (isDetected) {
                    scaledResultPoints = ArrayList()
                    // Corner points of the detected QR code
                    scaledResultPoints.add(PointF(QrDetectorState.mat[0, 0][0].toFloat(), QrDetectorState.mat[0, 0][1].toFloat()))
                    scaledResultPoints.add(PointF(QrDetectorState.mat[0, 1][0].toFloat(), QrDetectorState.mat[0, 1][1].toFloat()))
                    scaledResultPoints.add(PointF(QrDetectorState.mat[0, 2][0].toFloat(), QrDetectorState.mat[0, 2][1].toFloat()))
                    scaledResultPoints.add(PointF(QrDetectorState.mat[0, 3][0].toFloat(), QrDetectorState.mat[0, 3][1].toFloat()))
                }

                // Built even when no text was decoded; the null text is what selects the ML Kit
                // fallback below.
                scanResult = ScanResult2(result, null, null, BarcodeFormat.QR_CODE, System.currentTimeMillis())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mat.release()

        // DecodeResult carries the corners in crop coordinates for scaleResultPoints.
        val decodeResult = DecodeResult(scanResult, null, isLongDistanceImage, scaledResultPoints, label)
        if (decodeResult.result?.text == null) {
            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Opencv decode failed in mode: " + scanState)

            // The failed attempt is logged under decoder D1 before ML Kit tries the same crop.
            trackScanEvent(ScanEventData(modelName, isLowLightImage, isLongDistanceImage, "${bitmap.height}*${bitmap.width}", "D1"), "FAIL", bitmap)

            detectWithMlKit(bitmap, recognition, isLongDistanceImage, cropSize, modelName, isLowLightImage)
        } else {
            deliverScanResult(decodeResult.result)
            beepVibrator?.playBeepAndVibrate()
            scaleResultPoints(recognition, decodeResult, cropSize)
            recognitions.add(recognition)
            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Opencv decode succeed in mode: " + scanState)
            trackScanEvent(ScanEventData(modelName, isLowLightImage, isLongDistanceImage, "${bitmap.height}*${bitmap.width}", "D1"), "PASS", bitmap)
            if (continuousScan) {
                updateBoundingBox()
            } else {
                startResetTimer()
            }
            mScanState = ScanState.SUCCESS
            // Recycled last, after every call that reads its size.
            bitmap.recycle()
        }
        return mScanState
    }

    /**
     * Pads the crop with 50 white rows at the bottom and hands it to ML Kit, which runs
     * asynchronously; onBarcodeTaskComplete handles the outcome, and frameReady stays false until
     * then. The crop is drawn at (0, 0), so corners ML Kit reports in the padded bitmap are still
     * in crop coordinates.
     */
    private fun detectWithMlKit(bitmap: Bitmap, recognition: TfliteDetector.DetectionResult, isLongDistanceImage: Boolean, cropSize: Int, modelName: String, isLowLightImage: Boolean) {
        val newBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height + 50, Bitmap.Config.ARGB_8888)

        // Draw white background and original image
        val canvas = Canvas(newBitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        // Rotation 0 makes ML Kit read the bitmap as it is stored.
        val image: InputImage = InputImage.fromBitmap(newBitmap, 0)
        barcodeScanner.process(image)
            .addOnCompleteListener { task ->
                onBarcodeTaskComplete(
                    isLongDistanceImage,
                    recognition,
                    cropSize,
                    modelName,
                    isLowLightImage,
                    bitmap,
                    task
                )
            }
    }

    /**
     * Runs when the ML Kit task completes, on the main thread, which is the default for Tasks API
     * listeners without an executor. Only the first barcode is used. A failed task or an empty
     * list logs a FAIL event and reopens frameReady.
     */
    private fun onBarcodeTaskComplete(
        isLongDistanceImage: Boolean,
        recognition: TfliteDetector.DetectionResult,
        cropSize: Int,
        modelName: String,
        isLowLightImage: Boolean,
        bitmap: Bitmap,
        task: Task<List<Barcode>>
    ) {

        if (task.isSuccessful && task.result.size > 0) {
            val barcode = task.result[0]
            val format = barcode.format
            val text = barcode.rawValue

            var barcodeType: BarcodeFormat
            // ML Kit format codes map onto ZXing's BarcodeFormat; every format not listed,
            // including unknown ones, is reported as CODE_128.
            when (format) {
                Barcode.FORMAT_CODE_39 -> barcodeType = BarcodeFormat.CODE_39
                Barcode.FORMAT_CODE_93 -> barcodeType = BarcodeFormat.CODE_93
                Barcode.FORMAT_CODABAR -> barcodeType = BarcodeFormat.CODABAR
                Barcode.FORMAT_DATA_MATRIX -> barcodeType = BarcodeFormat.DATA_MATRIX
                Barcode.FORMAT_EAN_13 -> barcodeType = BarcodeFormat.EAN_13
                Barcode.FORMAT_EAN_8 -> barcodeType = BarcodeFormat.EAN_8
                Barcode.FORMAT_ITF -> barcodeType = BarcodeFormat.ITF
                Barcode.FORMAT_QR_CODE -> barcodeType = BarcodeFormat.QR_CODE
                Barcode.FORMAT_UPC_A -> barcodeType = BarcodeFormat.UPC_A
                Barcode.FORMAT_UPC_E -> barcodeType = BarcodeFormat.UPC_E
                Barcode.FORMAT_PDF417 -> barcodeType = BarcodeFormat.PDF_417
                Barcode.FORMAT_AZTEC -> barcodeType = BarcodeFormat.AZTEC
                else -> barcodeType = BarcodeFormat.CODE_128
            }
            val result = ScanResult2(
                text,
                null,
                null,
                barcodeType,
                System.currentTimeMillis()
            )
            // The result reaches the callback, or finishes the activity, before the overlay is
            // updated.
            deliverScanResult(result)
            beepVibrator?.playBeepAndVibrate()
            val scaledResultPoints: MutableList<PointF> = ArrayList()
            // Long-distance crops were upscaled 2x, so the integer corners are halved back to crop
            // scale with integer division: (240, 101) becomes (120, 50).
            val cornerScale = if (isLongDistanceImage) 2 else 1
            scaledResultPoints.add(
                PointF(
                    Point(
                        barcode.cornerPoints!![0].x / cornerScale,
                        barcode.cornerPoints!![0].y / cornerScale
                    )
                )
            )
            scaledResultPoints.add(
                PointF(
                    Point(
                        barcode.cornerPoints!![1].x / cornerScale,
                        barcode.cornerPoints!![1].y / cornerScale
                    )
                )
            )
            scaledResultPoints.add(
                PointF(
                    Point(
                        barcode.cornerPoints!![2].x / cornerScale,
                        barcode.cornerPoints!![2].y / cornerScale
                    )
                )
            )
            scaledResultPoints.add(
                PointF(
                    Point(
                        barcode.cornerPoints!![3].x / cornerScale,
                        barcode.cornerPoints!![3].y / cornerScale
                    )
                )
            )

            val decodeResult = DecodeResult(
                result,
                null,
                isLongDistanceImage,
                scaledResultPoints,
                recognition.label
            )

            // cropSize is whatever the caller passed: 1 from processFrame, or the OpenCV path's
            // own value when ML Kit is its fallback.
            scaleResultPoints(recognition, decodeResult, cropSize)
            trackScanEvent(
                ScanEventData(
                    modelName,
                    isLowLightImage,
                    isLongDistanceImage,
                    "${bitmap.height}*${bitmap.width}",
                    "D2"
                ), "PASS", bitmap
            )
            // Added after the corners are set, so the overlay draws the quadrilateral.
            recognitions.add(recognition)
            if (continuousScan) {
                updateBoundingBox()
            } else {
                startResetTimer()
            }
            bitmap.recycle()
        } else {
            // The failed ML Kit attempt is logged under decoder D2.
            trackScanEvent(
                ScanEventData(
                    modelName,
                    isLowLightImage,
                    isLongDistanceImage,
                    "${bitmap.height}*${bitmap.width}",
                    "D2"
                ), "FAIL", bitmap
            )
            // Nothing was decoded, so the gate reopens for the next frame.
            frameReady = true
        }
    }

    /**
     * 扫描图像结果处理方法
     */
    fun processFrame(rgbBitmap: Bitmap) {
        if (!frameReady) {
            return
        }

        // The licence is expired when today is after expiryDate, compared at day precision, or,
        // with no expiry date, when more than licenceLimit days have elapsed: with 30, day 30
        // still runs and day 31 stops. An expired licence shows the overlay and drops the frame
        // with frameReady left open.
        if (!demoPackage) {
            var resultDate = false
            if (expiryDate.isNotEmpty()) {
                // Today's date is formatted and parsed back with the same pattern, so both sides
                // compare at midnight in the default time zone.
                val simpleDateFormat = SimpleDateFormat("MM/dd/yyyy")
                val expiryDateAsDate = simpleDateFormat.parse(expiryDate)
                val currentDate = simpleDateFormat.parse(DateUtil.formatDate(System.currentTimeMillis(), "MM/dd/yyyy"))
                resultDate = currentDate.after(expiryDateAsDate)
            } else {
                // The elapsed day count is truncated to Int before the comparison.
                val totalDays = DateUtil.getTrialDaysElapsed(mContext)
                resultDate = totalDays.toInt() > licenceLimit
            }

            if (resultDate) {
                frameReady = true
                mActivity?.runOnUiThread { showLicenceExpired() }
                return
            }
        }

        if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Checking Low Light and image updated - Started")
        // Synchronized on this instance, like the setup block in the coroutine and
        // updateBoundingBox, so frame preparation does not interleave with them.
        val result = synchronized(this@BarcodeCameraScan) {
            var adjustedBitmap = rgbBitmap

            var totalBrightness = 0L
            var pixelCount = 0

            // Average brightness is the integer mean over all R, G and B values, from 0 to 255. A
            // frame that is all (60, 60, 60) gives 180/3 = 60, which counts as low light.
            val pixels = IntArray(rgbBitmap.width * rgbBitmap.height)
            rgbBitmap.getPixels(pixels, 0, rgbBitmap.width, 0, 0, rgbBitmap.width, rgbBitmap.height)
            for (pixel in pixels) {
                totalBrightness += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)
                pixelCount++
            }
            val averageBrightness = (totalBrightness / (pixelCount * 3)).toInt()  // Average brightness per channel (R, G, B)

            val isLowLightImage = averageBrightness < 80

            val expRange = getExposureRange()
            val camera = mCamera

            // Auto exposure moves between fixed targets: below 40 it uses the upper bound, and
            // from 41 to 79 it uses half of it. From 81 to 179 it resets a negative index to 0,
            // and above 200 it drops from 0 to the lower bound or from the upper bound back to 0.
            // Exactly 40, exactly 80 and 180 to 200 change nothing. With a range of -12..12 at
            // index 0, brightness 60 sets index 6.
            if (autoExposure && expRange != null && camera != null) {
                val exposure = camera.cameraInfo.exposureState.exposureCompensationIndex

                if (FeatureFlags.enabled) Log.v(LOG_PREFIX + "setAutoExposureValue", "Brightness: $averageBrightness EXPOSURE: $exposure")
                val upper = expRange.upper
                if (averageBrightness < 40 && (upper != exposure)) {
                    setExposureIndex(upper)
                } else if (averageBrightness > 40 && averageBrightness < 80 && (upper / 2 != exposure)) {
                    setExposureIndex(upper / 2)
                } else if (averageBrightness > 80 && averageBrightness < 180 && (exposure != 0) && (exposure < 0)) {
                    setExposureIndex(0)
                } else {
                    val lower = expRange.lower
                    if (averageBrightness > 200 && (lower != exposure) && exposure == 0) {
                        setExposureIndex(lower)
                    } else if (averageBrightness > 200 && (upper == exposure)) {
                        setExposureIndex(0)
                    }
                }
            }
            // Dark frames go through a gamma lookup table with exponent 0.4, which lifts shadows
            // most: input 64 becomes about 146, while 0 and 255 stay fixed. The corrected RGB_565
            // copy replaces the frame for detection and cropping.
            if (isLowLightImage) {
                val brightFactor = 100 - averageBrightness.toFloat()
                // Contrast scale depends on the brightness
                val contrastScale = if (averageBrightness < 50) {
                    2f
                } else {
                    1.5f
                }
                val src = Mat()
                val dst = Mat()

                Utils.bitmapToMat(adjustedBitmap, src)
                // Gamma lookup table brightening the dark frame
                val lookUpTable = Mat(1, 256, CvType.CV_8U)
                val lookUpTableData = ByteArray((lookUpTable.total() * lookUpTable.channels()).toInt())
                val factor = 0.4
                for (i in 0..255) {
                    // Values above 127 become negative bytes, which CV_8U reads back as 128 to
                    // 255.
                    lookUpTableData[i] = (Math.pow(i / 255.0, factor) * 255.0).toInt().toByte()
                }
                lookUpTable.put(0, 0, lookUpTableData)
                Core.LUT(src, lookUpTable, dst)
                adjustedBitmap =
                    Bitmap.createBitmap(
                        dst.size().width.toInt(),
                        dst.size().height.toInt(),
                        Bitmap.Config.RGB_565
                    )
                Utils.matToBitmap(dst, adjustedBitmap)
                src.release()
                dst.release()
                lookUpTable.release()
                if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Adjusted Brightness : $brightFactor Contrast : $contrastScale")
            }
            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Is Low light Image : $isLowLightImage Brightness : $averageBrightness")

            // Carries the possibly corrected bitmap and the low-light flag out of the synchronized
            // block.
            LowLightImage(adjustedBitmap, isLowLightImage)
        }
        if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Checking Low Light and image updated - Completed")

        val isLowLightImage = result.isLowLight

        // Cleared only after the synchronous part, so a frame rejected by the licence check leaves
        // the gate open.
        frameReady = false

        // Everything below runs on an IO coroutine, and the caller (the analyzer or
        // captureAndScan) returns as soon as it is launched.
        mLifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.IO) {
            synchronized(this@BarcodeCameraScan) {
                mLifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.IO) {
                    OverlayRedrawTask(this@BarcodeCameraScan)
                }

                // The preview size and orientation are re-read on every frame. rotation holds the
                // Configuration orientation constant, not a degree value.
                mPreviewWidth = mPreviewView.measuredWidth
                mPreviewHeight = mPreviewView.measuredHeight
                if (FeatureFlags.enabled) Log.i(LOG_PREFIX + TAG, String.format("PreviewMetrics: %dx%d", mPreviewWidth, mPreviewHeight))
                val rotation = mContext.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT

                previewToModelTransform = PreviewMatrixFactory.instance.create(
                    mPreviewWidth,
                    mPreviewHeight,
                    TfliteDetector.INPUT_SIZE,
                    TfliteDetector.INPUT_SIZE,
                    rotation,
                    false
                )

                modelToPreviewTransform = Matrix()
                // The inverse maps detector output from 416x416 space back into preview pixels. If
                // the forward matrix cannot be inverted, modelToPreviewTransform keeps the
                // identity it was created with.
                previewToModelTransform?.invert(modelToPreviewTransform)

                // Renderer fields are written under the renderer's own lock, which the overlay
                // draw callback also holds while drawing.
                overlayRenderer?.let { renderer ->
                    synchronized(renderer) {
                        renderer.modelWidth = mPreviewWidth
                        renderer.modelHeight = mPreviewHeight
                        renderer.rotation = rotation
                    }
                }
            }

            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "image resize to 416 - Started")
            // Scales the whole frame to 416x416 without keeping its aspect ratio: a 1080x1920
            // frame is scaled by 416/1080 horizontally and 416/1920 vertically.
            val modelInput = synchronized(ImageResizer) {
                val size = TfliteDetector.INPUT_SIZE
                val height = result.bitmap.height
                val width = result.bitmap.width
                val resized = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val sourceMatrix = Matrix()
                // Scaling is skipped when the frame is already 416x416.
                if (width != size || height != size) {
                    sourceMatrix.postScale(size.toFloat() / width, size.toFloat() / height)
                }
                Canvas(resized).drawBitmap(result.bitmap, sourceMatrix, null)
                resized
            }
            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "image resize to 416 - Completed")

            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "416 image to model - Started")
            val acceptedDetections = ArrayList<TfliteDetector.DetectionResult>()
            // The detector runs on the 416x416 bitmap under the instance lock. recognitions is
            // cleared first so the overlay shows only this frame's successes. A detection is kept
            // when its confidence is at least confidenceThreshold and its label equals scanType or
            // scanType is "any".
            synchronized(this@BarcodeCameraScan) {
                if (detector != null) {
                    val results = detector!!.detect(modelInput)

                    if (FeatureFlags.enabled) Log.d(LOG_PREFIX + TAG, "TFLite Model results Size: ${results.size} Result:  $results")
                    recognitions.clear()

                    if (results.isEmpty()) {
                        modelInput.recycle()
                    } else {
                        for (detection in results) {
                            val confidence: Float = detection.confidence
                            val type = scanType ?: ""
                            val passesScanType = detection.label == type || type == "any"
                            if (confidence >= confidenceThreshold && passesScanType) {
                                acceptedDetections.add(detection)
                            }
                        }
                    }
                }
            }
            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "416 image to model - Completed")

            // Only the first accepted detection, in detector order, is cropped and decoded; the
            // other detections of the frame are ignored.
            if (acceptedDetections.size >= 1) {

                val recognition = acceptedDetections[0]
                // mapRect changes recognition.location in place, so from here on it is in preview
                // pixels, which the crop and scaleResultPoints expect.
                modelToPreviewTransform?.mapRect(recognition.location)
                if (FeatureFlags.enabled) Log.i(LOG_PREFIX + TAG, "Result Location: $recognition.location")

                // When the padded origin stays positive, the crop is padded 25 px on the left and
                // top and 50 px in total on each axis: location (100, 200) with size 300x300 gives
                // a crop at (75, 175) sized 350x350. A crop that runs past the bitmap makes
                // createBitmap throw, which yields null and reopens frameReady.
                val actualRect = recognition.location
                // Pad the crop by 25px on each side where possible
                var startX = (actualRect.left - 25)
                if (startX <= 0) startX = actualRect.left
                var startY = (actualRect.top - 25)
                if (startY <= 0) startY = actualRect.top

                var cropImg: Bitmap? = null
                // The padded size is used whenever both origins end up positive, even when one of
                // them fell back to the unpadded edge; otherwise the exact detection rectangle is
                // cut.
                if (startX > 0 && startY > 0) {
                    cropImg = try {
                        Bitmap.createBitmap(
                            result.bitmap, startX.toInt(), startY.toInt(),
                            actualRect.width().toInt() + 50,
                            actualRect.height().toInt() + 50
                        )
                    } catch (e: Exception) {
                        null
                    }

                } else {
                    // A negative left or top also makes createBitmap throw, which ends as null.
                    cropImg = try {
                        Bitmap.createBitmap(
                            result.bitmap,
                            actualRect.left.toInt(), actualRect.top.toInt(),
                            actualRect.width().toInt(),
                            actualRect.height().toInt()
                        )
                    } catch (e: Exception) {
                        null
                    }
                }

                if (cropImg != null) {
                    // QR crops judged far away are upscaled 2x, passed through the
                    // super-resolution enhancer and darkened with a gamma curve before OpenCV
                    // decoding; near QR crops go to OpenCV as they are. Other labels go to ML Kit,
                    // upscaled 2x when far away.
                    if (recognition.label == "qr_code") {

                        // Starting from INITIAL, this returns LONG_DISTANCE or TILT, and only
                        // LONG_DISTANCE changes the path.
                        val distanceState = evaluateDistanceState(ScanState.INITIAL, cropImg, recognition.label)

                        if (distanceState == ScanState.LONG_DISTANCE) {
                            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Is Long Distance Image : true")

                            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Super Resolution & Gamma Correction applied - Started")
                            val enhancement = superResolver
                            var batchResult: EnhancementResult
                            try {
                                val scaled = SuperResolutionHelper.upscale(cropImg, 2.0)
                                // The upscaled image is shrunk when it is large: newScale is the
                                // square root of the pixel count integer-divided by 8388608, and
                                // at least 1. A 4000x3000 image (12,000,000 px) gives 1 and is
                                // kept, while 6000x4000 gives sqrt(2), about 4243x2828.
                                val newScale = max(sqrt((scaled.width * scaled.height / 8388608).toDouble()), 1.0)
                                val resizedInput = Bitmap.createScaledBitmap(
                                    scaled, (scaled.width / newScale).toInt(),
                                    (scaled.height / newScale).toInt(), false
                                )
                                batchResult = enhancement!!.process(arrayOf(resizedInput), 0)
                            } catch (e: OutOfMemoryError) {
                                e.printStackTrace()
                                batchResult = EnhancementResult(ArrayList(), arrayOf<String>(), 0L, 0L)
                            }

                            enhancement!!.process(arrayOf(SuperResolutionHelper.placeholder), 0)

                            // The first bitmap of the first enhanced frame serves as the zoomed
                            // crop. With none (the enhancement ran out of memory) the gate
                            // reopens for the next frame.
                            val enhancedFrame = batchResult.frames?.getOrNull(0)
                            if (enhancedFrame == null) {
                                frameReady = true
                                return@launch
                            }
                            val zoomBitmap = enhancedFrame.bitmaps[0]

                            val bmOut = Bitmap.createBitmap(zoomBitmap.width, zoomBitmap.height, zoomBitmap.config!!)
                            val width = zoomBitmap.width
                            val height = zoomBitmap.height

                            val lookUpTableRed = IntArray(256)
                            val lookUpTableGreen = IntArray(256)
                            val lookUpTableBlue = IntArray(256)

                            // Gamma 1/0.6 darkens midtones to restore contrast: 128 maps to about
                            // 81, while 0 and 255 stay fixed. The three tables are identical, so
                            // every channel gets the same curve.
                            val gamma = 1.6666666666666667
                            val correctionFactor = 255.0

                            for (i in 0..255) {
                                lookUpTableRed[i] = kotlin.math.min(255, (correctionFactor * (i / 255.0).pow(gamma) + 0.5).toInt())
                                lookUpTableGreen[i] = kotlin.math.min(255, (correctionFactor * (i / 255.0).pow(gamma) + 0.5).toInt())
                                lookUpTableBlue[i] = kotlin.math.min(255, (correctionFactor * (i / 255.0).pow(gamma) + 0.5).toInt())
                            }

                            // Applies the curve pixel by pixel with getPixel and setPixel while
                            // keeping alpha, so the cost grows with the enhanced image's area.
                            for (x in 0 until width) {
                                for (y in 0 until height) {
                                    val pixel = zoomBitmap.getPixel(x, y)

                                    // Apply the gamma correction using the lookup tables
                                    val alpha = Color.alpha(pixel)
                                    val red = lookUpTableRed[Color.red(pixel)]
                                    val green = lookUpTableGreen[Color.green(pixel)]
                                    val blue = lookUpTableBlue[Color.blue(pixel)]

                                    bmOut.setPixel(x, y, Color.argb(alpha, red, green, blue))
                                }
                            }

                            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Super Resolution & Gamma Correction applied")

                            // The enhanced source is recycled once bmOut holds the corrected
                            // pixels.
                            zoomBitmap.recycle()

                            // Corner scale 2 matches the 2.0 factor of
                            // SuperResolutionHelper.upscale.
                            decodeWithOpenCv(
                                bmOut,
                                recognition,
                                ScanState.LONG_DISTANCE,
                                true,
                                2,
                                recognition.label,
                                isLowLightImage
                            )
                        } else {

                            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "Is Long Distance Image : false")

                            // Near QR crops are decoded at their own scale, so the corner scale is
                            // 1.
                            decodeWithOpenCv(
                                cropImg,
                                recognition,
                                ScanState.INITIAL,
                                false,
                                1,
                                recognition.label,
                                isLowLightImage
                            )

                        }

                    } else {
                        val state = evaluateDistanceState(ScanState.INITIAL, cropImg, recognition.label)

                        if (state == ScanState.LONG_DISTANCE) {
                            // Far non-QR crops are upscaled 2x and flagged as long distance, so
                            // onBarcodeTaskComplete halves the corners and scaleResultPoints gets
                            // scale 1.
                            detectWithMlKit(
                                SuperResolutionHelper.upscale(cropImg, 2.0),
                                recognition,
                                true,
                                1,
                                recognition.label,
                                isLowLightImage
                            )
                        } else {
                            detectWithMlKit(cropImg, recognition, false, 1, recognition.label, isLowLightImage)
                        }
                    }
                } else {
                    // The crop failed, so the gate reopens for the next frame.
                    frameReady = true
                }
            } else {
                // No detection passed the filters, so the gate reopens for the next frame.
                frameReady = true
            }
        }
    }

    /**
     * Turns decoded corners, measured in the crop bitmap, into preview coordinates by dividing by
     * cropScale and adding the detection's top-left. A point (200, 100) with cropScale 2 and a
     * location at left 75, top 175 becomes (175, 225). Four points are required when any are
     * present; an empty list leaves the corners untouched.
     */
    private fun scaleResultPoints(
        recognition: TfliteDetector.DetectionResult,
        decodeResult: DecodeResult,
        cropScale: Int
    ): TfliteDetector.DetectionResult {
        if (decodeResult.points.size > 0) {
            // Map the decoded corner points from crop coordinates back onto the detection location
            recognition.topLeft = PointF(
                recognition.location.left + decodeResult.points[0].x.div(cropScale),
                recognition.location.top + decodeResult.points[0].y.div(cropScale)
            )
            recognition.topRight = PointF(
                recognition.location.left + decodeResult.points[1].x.div(cropScale),
                recognition.location.top + decodeResult.points[1].y.div(cropScale)
            )
            recognition.bottomRight = PointF(
                recognition.location.left + decodeResult.points[2].x.div(cropScale),
                recognition.location.top + decodeResult.points[2].y.div(cropScale)
            )
            recognition.bottomLeft = PointF(
                recognition.location.left + decodeResult.points[3].x.div(cropScale),
                recognition.location.top + decodeResult.points[3].y.div(cropScale)
            )
        }
        return recognition
    }

    /**
     * {@inheritDoc}
     */
    override fun stopCamera() {
        try {
            mCameraProviderFuture?.get()?.unbindAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun release() {
        flashlightView = null
        if (mLightSensorListener != null) {
            val sensorManager = mLightSensorListener!!.sensorManager
            val lightSensor = mLightSensorListener!!.lightSensor
            if (sensorManager != null && lightSensor != null) {
                // unregisterListener with only the listener removes it from every sensor it was
                // registered for.
                sensorManager.unregisterListener(mLightSensorListener)
            }
        }

        beepVibrator?.close()
        try {
            mCameraProviderFuture?.get()?.unbindAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        executor.shutdown()
        barcodeScanner.close()
    }

    override fun isTorchEnabled(): Boolean {
        // False while no camera is bound or before the torch state has a value.
        return mCamera != null && mCamera!!.cameraInfo?.torchState?.getValue() ==
                TorchState.ON
    }

    override fun hasFlashUnit(): Boolean {
        return mCamera != null && mCamera!!.cameraInfo?.hasFlashUnit() ?: false
    }

    override fun enableTorch(torch: Boolean) {
        // Only a camera with a flash unit gets the request; otherwise the call does nothing.
        if (mCamera != null && mCamera!!.cameraInfo?.hasFlashUnit() ?: false) {
            mCamera?.cameraControl?.enableTorch(torch)
        }
    }

    /**
     * Steps the zoom ratio by 0.1 and refuses the step rather than clamping: at 9.95 with a
     * maximum of 10.0, the step to 10.05 is skipped.
     */
    override fun zoomIn() {
        if (mCamera != null) {
            val ratio = mCamera!!.cameraInfo.zoomState.value!!.zoomRatio + 0.1f
            if (ratio <= mCamera!!.cameraInfo.zoomState.value!!.maxZoomRatio) {
                mCamera!!.cameraControl.setZoomRatio(ratio)
            }
        }
    }

    /**
     * Mirrors zoomIn: a step that would go below the minimum ratio is skipped.
     */
    override fun zoomOut() {
        if (mCamera != null) {
            val ratio = mCamera!!.cameraInfo.zoomState.value!!.zoomRatio - 0.1f
            if (ratio >= mCamera!!.cameraInfo.zoomState.value!!.minZoomRatio) {
                mCamera!!.cameraControl.setZoomRatio(ratio)
            }
        }
    }

    /**
     * Clamps into the current zoom range; with no zoom state both bounds are 0, so the ratio sent
     * is 0.
     */
    override fun zoomTo(ratio: Float) {
        if (mCamera == null) return
        val zoomState: ZoomState? = mCamera?.cameraInfo?.zoomState?.value
        val maxRatio = zoomState?.maxZoomRatio ?: 0F
        val minRatio = zoomState?.minZoomRatio ?: 0F
        mCamera?.cameraControl?.setZoomRatio(ratio.coerceAtMost(maxRatio).coerceAtLeast(minRatio))
    }

    /**
     * Steps linear zoom by 0.1 and refuses steps past 1; with no zoom state the value sent is 0.
     */
    override fun lineZoomIn() {
        if (mCamera == null) return
        val zoomState: ZoomState? = mCamera?.cameraInfo?.zoomState?.value
        val zoom: Float = if (zoomState != null) zoomState.linearZoom + 0.1f else 0f
        if (zoom <= 1f && mCamera != null) {
            mCamera?.cameraControl?.setLinearZoom(zoom)
        }
    }

    /**
     * Steps linear zoom down by 0.1 and refuses steps below 0; with no zoom state the value sent
     * is 0.
     */
    override fun lineZoomOut() {
        if (mCamera == null) return
        val zoomState: ZoomState? = mCamera?.cameraInfo?.zoomState?.value
        val zoom: Float = if (zoomState != null) zoomState.linearZoom - 0.1f else 0f
        if (zoom >= 0f && mCamera != null) {
            mCamera?.cameraControl?.setLinearZoom(zoom)
        }
    }

    override fun lineZoomTo(@FloatRange(from = 0.0, to = 1.0) linearZoom: Float) {
        if (mCamera != null) {
            // Passed to CameraX unchanged; the 0..1 range is only annotated.
            mCamera?.cameraControl?.setLinearZoom(linearZoom)
        }
    }

    override fun updateConfidenceValue(confidence: Float): CameraScan {
        // Applies from the next detector run.
        this.confidenceThreshold = confidence
        return this
    }

    /**
     * Ignored while no torch button is bound. In the dark, automatic mode turns the torch on and
     * marks the button, while manual mode only reveals the button with the current torch state. In
     * bright light only automatic mode acts, turning the torch off, and the button is never hidden
     * here.
     */
    override fun onLightLuxChanged(isDark: Boolean, lightLux: Float) {
        if (flashlightView == null) {
            return
        }
        if (isDark) {
            if (autoFlashlight) {
                if (!isTorchEnabled()) {
                    enableTorch(true)
                    flashlightView?.isSelected = true
                }
            } else {
                if (flashlightView!!.visibility != View.VISIBLE) {
                    flashlightView?.visibility = View.VISIBLE
                    flashlightView?.isSelected = isTorchEnabled()
                }
            }
        } else {
            // In bright light the outer test passes whenever automatic mode is on, and the torch
            // is switched off only in that mode; a manually shown button keeps its state.
            if ((flashlightView!!.visibility == View.VISIBLE && !isTorchEnabled()) || autoFlashlight) {
                if (autoFlashlight && isTorchEnabled()) {
                    enableTorch(false)
                    flashlightView?.isSelected = false
                }
            }
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun setExposureIndex(index: Int) {
        val camera = mCamera
        if (camera != null && camera.cameraInfo.exposureState.exposureCompensationIndex != index) {
            camera.cameraControl?.setExposureCompensationIndex(index)
            if (FeatureFlags.enabled) Log.v(LOG_PREFIX + TAG, "EXPOSURE: $index")
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun getExposureRange(): Range<Int>? {
        return if (mCamera == null) {
            null
        } else {
            if (mCamera!!.cameraInfo?.exposureState?.isExposureCompensationSupported ?: false) {
                mCamera!!.cameraInfo?.exposureState?.exposureCompensationRange
            } else {
                null
            }
        }
    }
}
