/*
 * Checks the trial notification worker across day counts, then smaller pieces: PaintPair's paints,
 * ScanResult2's bit count and text, and the preview's expiry message.
 */
package com.ralbedex

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.work.testing.TestWorkerBuilder
import app.scan.result.ScanResult2
import app.ui.paint.PaintPair
import com.google.zxing.BarcodeFormat
import com.ralbedex.scanner.MyWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

class TrialAndPiecesTest : ScanTestBase() {

    @Test
    fun myWorkerPostsTheTrialNotifications() {
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        // Sets the start date if given, clears notifications, runs the worker directly and returns
        // the first notification's text, or null.
        val notice = { days: Long? ->
            if (days != null) trialStartedDaysAgo(days)
            manager.cancelAll()
            TestWorkerBuilder.from(activity, MyWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()
            shadowOf(manager).allNotifications.firstOrNull()?.extras?.getString(Notification.EXTRA_TEXT)
        }
        // With no start stored there is no notice, but the worker records a start.
        assertNull(notice(null))
        assertTrue(activity.getSharedPreferences("ralbedex_trial", Context.MODE_PRIVATE).contains("trial_start"))
        // Day 28 gives nothing; days 29, 30 and 31 give warning, last-day and expired texts.
        assertNull(notice(28))
        assertTrue(notice(29)!!.contains("next two days"))
        assertTrue(notice(30)!!.contains("expire Today"))
        assertTrue(notice(31)!!.contains("has expired"))
    }

    @Test
    fun paintPairScanResult2AndTheExpiredMessage() {
        val pair = PaintPair(Color.argb(80, 255, 0, 0), Color.BLUE, 24f)
        // The fill must come out opaque although the colour's alpha is 80.
        assertEquals(255, pair.fillPaint.alpha)
        assertEquals(3f, pair.strokePaint.strokeWidth, 0f)
        assertEquals(Paint.Style.FILL_AND_STROKE, pair.strokePaint.style)

        val result = ScanResult2("text", byteArrayOf(1, 2, 3), null, BarcodeFormat.QR_CODE, 5L)
        // Three bytes of raw data give 3 × 8 = 24 bits.
        assertEquals(24, result.numBits)
        assertEquals("text", result.toString())

        val message = activity.previewView.getChildAt(1) as TextView
        activity.previewView.setExpiredVisibility(true, "expired!")
        assertEquals(View.VISIBLE, message.visibility)
        activity.previewView.setExpiredVisibility(false, "other")
        assertEquals(View.GONE, message.visibility)
        // Hiding keeps the text set when it was last shown.
        assertEquals("expired!", message.text.toString())
    }
}
