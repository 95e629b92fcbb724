/*
 * Gives each scan test a fresh host activity with a synchronous test WorkManager, writes frames as
 * PNG files named in camera.frames, opens sessions on the host's preview and polls with idleUntil
 * while running the main looper. The frame properties are read when the camera binds, so frames()
 * goes before session(); teardown unbinds the camera and clears them.
 */
package com.ralbedex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.ralbedex.scanner.CameraScan
import com.ralbedex.scanner.model.ScanResult
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** A host activity with WorkManager initialised, frames for the camera stand-in, and a session. */
@RunWith(RobolectricTestRunner::class)
abstract class ScanTestBase {
    lateinit var activity: HostActivity
    /**
     * A copy-on-write list lets the test thread read while callbacks add results; failures are not
     * recorded.
     */
    val results = CopyOnWriteArrayList<ScanResult>()
    val callback = object : CameraScan.OnScanResultCallback {
        override fun onScanResultSuccess(result: ScanResult) {
            results.add(result)
        }

        override fun onScanResultFailure(error: String) {
        }
    }

    @Before
    fun setUpHost() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // Set up before the activity is built because sessions schedule work; the synchronous
        // executor runs that work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    @After
    fun tearDownHost() {
        ProcessCameraProvider.getInstance(activity).get().unbindAll()
        System.clearProperty("camera.frames")
        System.clearProperty("camera.frameMillis")
    }

    /** Records the trial as begun the given number of days ago. */
    fun trialStartedDaysAgo(days: Long) {
        // The extra 60000 ms puts the start a minute past the whole-day mark; 30 days gives
        // 2,592,060,000 ms before now.
        activity.getSharedPreferences("ralbedex_trial", Context.MODE_PRIVATE).edit()
            .putLong("trial_start", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - 60000).commit()
    }

    /** Puts the given frames in front of the camera stand-in. */
    fun frames(vararg bitmaps: Bitmap) {
        val dir = File(activity.cacheDir, "frames").apply { mkdirs() }
        // Files are named frame0.png, frame1.png and so on and joined with commas; a later call
        // overwrites both files and list.
        System.setProperty("camera.frames", bitmaps.mapIndexed { i, bitmap ->
            File(dir, "frame$i.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
        }.joinToString(","))
    }

    /** A screen-sized frame with a code of the given size in its centre. */
    fun codeFrame(format: BarcodeFormat, text: String, width: Int, height: Int = width,
                  background: Int = Color.WHITE, ink: Int = Color.BLACK, frameWidth: Int = 1080, frameHeight: Int = 1920): Bitmap {
        val frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
        frame.eraseColor(background)
        val matrix = MultiFormatWriter().encode(text, format, width, height)
        // For a 400-pixel code in the default frame, x0 = (1080 - 400) / 2 = 340 and y0 = (1920 -
        // 400) / 2 = 760.
        val x0 = (frameWidth - matrix.width) / 2
        val y0 = (frameHeight - matrix.height) / 2
        // Pixel i maps to x = i % width and y = i / width, row by row.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) ink else background
        }
        frame.setPixels(pixels, 0, matrix.width, x0, y0, matrix.width, matrix.height)
        return frame
    }

    fun session(preZoom: Float? = null, configure: CameraScan.() -> Unit = {}): CameraScan {
        val scan = if (preZoom == null) RalbeDexFactory.createScanSession(activity, activity.previewView)
        else RalbeDexFactory.createScanSession(activity, activity.previewView, preZoom)
        // Settings go in before startCamera; the wait for a bound camera ignores its timeout
        // result.
        scan.configure()
        scan.startCamera()
        idleUntil { scan.getCamera() != null }
        return scan
    }

    /** Whether the overlay, drawn now, outlines (left, top, right, bottom) in its first colour and leaves the inside clear. */
    fun overlayOutlines(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        val drawn = Bitmap.createBitmap(activity.overlayView.width, activity.overlayView.height, Bitmap.Config.ARGB_8888)
        activity.overlayView.draw(Canvas(drawn))
        // A side counts when exact GREEN lies within 8 pixels of the point, across it vertically
        // or horizontally; all four edge midpoints must hit and the centre must miss. Points
        // nearer than 8 pixels to the view's border make getPixel throw.
        val green = { x: Int, y: Int -> (-8..8).any { drawn.getPixel(x, y + it) == Color.GREEN || drawn.getPixel(x + it, y) == Color.GREEN } }
        return green((left + right) / 2, top) && green(left, (top + bottom) / 2) && green(right, (top + bottom) / 2) &&
            green((left + right) / 2, bottom) && !green((left + right) / 2, (top + bottom) / 2)
    }

    /** Runs the main looper until the condition holds; false when it did not within the time. */
    fun idleUntil(millis: Long = 20000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            // The deadline is checked only after the condition fails, so a condition already true
            // returns at once.
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return true
    }
}
