/*
 * Drives whole scan sessions against image files put in front of the camera, then checks what
 * comes out: results, overlay outlines, tones, vibration, logs, WorkManager jobs and analytics
 * events. Each test calls frames(), and sets camera.frameMillis where timing matters, before
 * session(), because the camera's frame device reads both properties only when the camera binds.
 * Each frame stays for camera.frameMillis (1000 ms unless set) and the last one stays for good, so
 * a single frame is analysed again and again. idleUntil then polls while running the main looper.
 */
package com.ralbedex

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.scan.camera.ViewHideTimer
import com.google.zxing.BarcodeFormat
import com.obs.taskupload.worker.BackgroundWorker
import com.ralbedex.scanner.CameraScan
import com.ralbedex.scanner.model.ScanBarcodeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToneGenerator
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.analytics.channel.AnalyticsListener
import com.microsoft.appcenter.analytics.ingestion.models.EventLog
import com.microsoft.appcenter.ingestion.models.Log
import com.microsoft.appcenter.ingestion.models.properties.StringTypedProperty
import server.UploadServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.time.Duration

class ScanJobsTest : ScanTestBase() {
    /**
     * A 400-pixel QR code reading "hello qr" centred in the default 1080×1920 frame, built on
     * first use.
     */
    private val qr by lazy { codeFrame(BarcodeFormat.QR_CODE, "hello qr", 400) }

    @Test
    fun sessionsBindWithTheirZoomAndScheduleTheTrialCheckOnce() {
        // With no zoom given the session binds at linear zoom 0.1; the second session passes 0.5
        // and must keep it.
        assertEquals(0.1f, session().getCamera()!!.cameraInfo.zoomState.value!!.linearZoom, 0.001f)
        assertEquals(0.5f, session(0.5f).getCamera()!!.cameraInfo.zoomState.value!!.linearZoom, 0.001f)
        // Two sessions have started, yet the trial check is held under one unique work name, so
        // exactly one entry is expected.
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("RalbeDexTrialCheck").get().size)
    }

    @Test
    fun qrScanOnTrialDay30DeliversBeepsAndOutlinesTheCode() {
        trialStartedDaysAgo(30)
        frames(qr)
        val scan = session {
            setOnScanResultCallback(callback)
            setPlayBeep(true)
            setVibrate(true)
            setDebugMode(true)
            bindOverlayView(activity.overlayView)
        }
        assertTrue(idleUntil { results.isNotEmpty() })
        assertEquals("hello qr", results[0].text)
        assertEquals(ScanBarcodeFormat.QR_CODE, results[0].barcodeFormat)
        assertTrue(idleUntil { ShadowToneGenerator.getPlayedTones().isNotEmpty() })
        assertTrue(idleUntil { shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds == 200L })
        assertFalse(ShadowLog.getLogsForTag("RalbeDexLog: DefaultCameraScan").isEmpty())
        // The expected outline box of the code in overlay pixels, as left, top, right, bottom.
        assertTrue(idleUntil { overlayOutlines(403, 823, 676, 1096) })

        // With a sound resource set, later results play it (this one is no sound) instead of the tone.
        scan.setBeepSoundResource(com.ralbedex.demo.R.drawable.notification_tile_bg)
        val seen = results.size
        // After one more result, the 300 ms pause (the inner call never succeeds, so its negation
        // always holds) lets a pending tone be recorded before the count is taken.
        assertTrue(idleUntil { results.size > seen } && !idleUntil(300) { false })
        val tones = ShadowToneGenerator.getPlayedTones().size
        // Two further results must then arrive without adding a single tone.
        assertTrue(idleUntil { results.size > seen + 2 })
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun otherCodesDecodeThroughMlKitWithTheirFormats() {
        // Each frame stays 3000 ms, so the EAN-13 frame is analysed for three seconds before the
        // CODE_128 frame replaces it and stays.
        System.setProperty("camera.frameMillis", "3000")
        frames(codeFrame(BarcodeFormat.EAN_13, "5901234123457", 600, 300), codeFrame(BarcodeFormat.CODE_128, "RALBEDEX-128", 600, 300))
        session { setOnScanResultCallback(callback) }
        assertTrue(idleUntil { results.map { it.barcodeFormat }.toSet().size == 2 })
        assertEquals(
            mapOf("5901234123457" to ScanBarcodeFormat.EAN_13, "RALBEDEX-128" to ScanBarcodeFormat.CODE_128),
            results.associate { it.text to it.barcodeFormat }
        )
    }

    @Test
    fun singleShotScansOnCaptureAndTheTimerHidesTheOverlay() {
        frames(qr)
        val scan = session {
            setOnScanResultCallback(callback)
            setIsContinuousScan(false)
            bindOverlayView(activity.overlayView)
        }
        // Hidden before capture, so seeing it VISIBLE later shows the result made it visible.
        activity.overlayView.visibility = View.GONE
        assertTrue(idleUntil { activity.previewView.previewView.bitmap != null })
        // Capture runs on its own thread so this thread can keep idling the main looper that
        // delivers the result.
        Thread { scan.captureToScan() }.start()
        assertTrue(idleUntil { results.isNotEmpty() && activity.overlayView.visibility == View.VISIBLE })
        // Moves the main looper's clock on by the timer's show time so the hide timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewHideTimer.SHOW_MILLIS))
        assertEquals(View.GONE, activity.overlayView.visibility)
        assertEquals(1, results.size)
    }

    @Test
    fun withoutCallbackTheHostFinishesWithTheText() {
        frames(qr)
        session()
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("hello qr", shadowOf(activity).resultIntent.getStringExtra(CameraScan.SCAN_RESULT))
    }

    @Test
    fun scanTypeKeepsOnlyItsLabel() {
        // At 2000 ms per frame the QR code is shown for two seconds, then the EAN-13 frame takes
        // over and stays.
        System.setProperty("camera.frameMillis", "2000")
        frames(qr, codeFrame(BarcodeFormat.EAN_13, "5901234123457", 600, 300))
        session {
            setOnScanResultCallback(callback)
            setScanType("barcode")
        }
        assertTrue(idleUntil { results.isNotEmpty() })
        // The QR code seen in the first two seconds must never be reported under the "barcode"
        // scan type.
        assertTrue(results.all { it.barcodeFormat == ScanBarcodeFormat.EAN_13 })
    }

    @Test
    fun confidenceThresholdAndDetectionSwitchStopScans() {
        frames(qr)
        val scan = session {
            setOnScanResultCallback(callback)
            updateConfidenceValue(0.99f)
        }
        assertFalse(idleUntil(2000) { results.isNotEmpty() })
        // With detection off, even the lower 0.9 threshold set after a two-second wait must give
        // nothing; switching detection back on then lets the same frame through.
        scan.setQrBarcodeDetection(false)
        idleUntil(2000) { false }
        scan.updateConfidenceValue(0.9f)
        assertFalse(idleUntil(2000) { results.isNotEmpty() })
        scan.setQrBarcodeDetection(true)
        assertTrue(idleUntil { results.isNotEmpty() })
    }

    @Test
    fun darkFrameIsBrightenedDecodedAndRaisesExposure() {
        // Ink of rgb 5 on rgb 35 leaves very little contrast, so the frame must be brightened
        // before it decodes.
        frames(codeFrame(BarcodeFormat.QR_CODE, "dark qr", 400, background = Color.rgb(35, 35, 35), ink = Color.rgb(5, 5, 5)))
        val scan = session {
            setOnScanResultCallback(callback)
            setAutoExposure(true)
        }
        assertTrue(idleUntil { results.isNotEmpty() })
        assertEquals("dark qr", results[0].text)
        // Auto exposure is expected to push the index to 12, the top of the camera's -12..12
        // range.
        assertEquals(12, scan.getCamera()!!.cameraInfo.exposureState.exposureCompensationIndex)
    }

    @Test
    @Config(qualifiers = "w600dp-h600dp-xxhdpi")
    fun smallQrTakesTheLongDistancePathAndKeepsItsCorners() {
        // At xxhdpi, 3 pixels per dp, the 600 dp screen is 1800 pixels a side, as large as this
        // frame; the 232-pixel code spans under 13% of its width.
        frames(codeFrame(BarcodeFormat.QR_CODE, "far", 232, frameWidth = 1800, frameHeight = 1800))
        session {
            setOnScanResultCallback(callback)
            bindOverlayView(activity.overlayView)
            setDebugMode(true)
        }
        assertTrue(idleUntil { results.isNotEmpty() })
        assertEquals("far", results[0].text)
        assertTrue(idleUntil { overlayOutlines(816, 816, 984, 984) })
    }

    @Test
    fun scanEventsGoToAppCenterAnalytics() {
        val events = CopyOnWriteArrayList<EventLog>()
        // The SDK's own hook on sent events, which it keeps protected.
        val setListener = Analytics::class.java.getDeclaredMethod("setListener", AnalyticsListener::class.java)
        // setListener is protected and static, so it is made accessible and invoked with a null
        // receiver.
        setListener.isAccessible = true
        setListener.invoke(null, object : AnalyticsListener {
            override fun onBeforeSending(log: Log) {
                if (log is EventLog) events.add(log)
            }

            override fun onSendingFailed(log: Log, e: Exception) {
            }

            override fun onSendingSucceeded(log: Log) {
            }
        })
        // Nothing listens there: the events are seen on their way out and go nowhere.
        AppCenter.setLogUrl("https://127.0.0.1:9")
        AppCenter.start(activity.application, "00000000-0000-0000-0000-000000000000", Analytics::class.java)
        frames(qr)
        session { setOnScanResultCallback(callback) }
        // Reads the event's string property named DECODER, or null when the event has none.
        val decoder = { event: EventLog -> event.typedProperties.filterIsInstance<StringTypedProperty>().find { it.name == "DECODER" }?.value }
        assertTrue(idleUntil { events.any { it.name == "PASS" && decoder(it) == "D1" } })
    }

    @Test
    fun expiredTrialDropsFramesAndShowsTheMessage() {
        trialStartedDaysAgo(31)
        frames(qr)
        session { setOnScanResultCallback(callback) }
        // The expiry message is the preview view's second child.
        val message = activity.previewView.getChildAt(1) as TextView
        assertTrue(idleUntil { message.visibility == View.VISIBLE })
        assertTrue(message.text.contains("expired"))
        assertFalse(idleUntil(1000) { results.isNotEmpty() })
    }

    @Test
    fun unreadableCodeIsUploadedToTheServerAndTheGateReopens() {
        val folder = File(activity.cacheDir, "uploads")
        // Port 0 lets the server take any free port; the port it got is read back for the base
        // URL.
        val server = UploadServer.start(0, folder.toPath())
        System.setProperty("upload.baseUrl", "http://127.0.0.1:${server.address.port}")
        try {
            val damaged = codeFrame(BarcodeFormat.QR_CODE, "https://example.com/ralbedex/damaged", 400)
            // Whitens a 120×120 block at (480, 930); a 400-pixel code placed at (340, 760)
            // contains it wholly, so the code cannot be read.
            damaged.setPixels(IntArray(120 * 120) { Color.WHITE }, 0, 120, 480, 930, 120, 120)
            frames(damaged)
            session { setOnScanResultCallback(callback) }
            val stored = File(folder, "com.ralbedex.demo/qr_code")
            assertTrue(idleUntil { (stored.list()?.size ?: 0) >= 3 })
            assertTrue(results.isEmpty())
            val work = WorkManager.getInstance(activity)
            val uploads = { work.getWorkInfosByTag(BackgroundWorker::class.java.name).get() }
            // Upload jobs are tagged with the worker's class name; one must succeed with output
            // naming qr_code.
            assertTrue(idleUntil { uploads().any { it.state == WorkInfo.State.SUCCEEDED && it.outputData.getString("uploadsuccess")?.contains("qr_code") == true } })
            // A frame whose file is gone is not reported as uploaded.
            val missing = OneTimeWorkRequestBuilder<BackgroundWorker>()
                .setInputData(workDataOf("imgPath" to File(folder, "gone.png").path, "userId" to "host", "useCase" to "qr_code")).build()
            work.enqueue(missing)
            assertTrue(idleUntil { work.getWorkInfoById(missing.id).get()!!.state == WorkInfo.State.FAILED })
        } finally {
            server.stop(0)
            // Puts back a fixed local base URL rather than clearing the property.
            System.setProperty("upload.baseUrl", "http://127.0.0.1:8501")
        }
    }

    @Test
    fun stopCameraEndsScanning() {
        frames(qr)
        val scan = session { setOnScanResultCallback(callback) }
        assertTrue(idleUntil { results.isNotEmpty() })
        scan.stopCamera()
        // Two seconds let frames already handed to the analyzer finish before counting; the next
        // 1.5 s must add none.
        idleUntil(2000) { false }
        val count = results.size
        idleUntil(1500) { false }
        assertEquals(count, results.size)
    }
}
