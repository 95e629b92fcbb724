/*
 * Robolectric tests of a scan session's camera controls: zoom limits, the torch under calls and
 * the light sensor, touch gestures on the preview, automatic exposure from frame brightness, and
 * the distance state chosen from a crop's size. Each test builds a session with session(), drives
 * it with sensor events, touch events or grey frames, and reads the outcome back from the camera's
 * info or the bound views.
 */
package com.ralbedex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.scan.camera.BarcodeCameraScan
import app.scan.camera.BarcodeCameraScan.ScanState
import com.ralbedex.scanner.CameraScan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

class CameraControlsTest : ScanTestBase() {
    /**
     * These read the camera's current state; the !! fails the test at once when no camera is bound
     * or no zoom state has been posted.
     */
    private fun CameraScan.ratio() = getCamera()!!.cameraInfo.zoomState.value!!.zoomRatio
    private fun CameraScan.linear() = getCamera()!!.cameraInfo.zoomState.value!!.linearZoom
    private fun CameraScan.exposure() = getCamera()!!.cameraInfo.exposureState.exposureCompensationIndex

    /** Hands the session a plain grey frame once the one before it has gone through. */
    private fun BarcodeCameraScan.feed(gray: Int, width: Int = 108, height: Int = 192) {
        // frameReady is private, so it is read by reflection. Waiting for it before and after
        // processFrame means the session has taken this frame and finished with it before the
        // caller asserts.
        val ready = BarcodeCameraScan::class.java.getDeclaredField("frameReady").apply { isAccessible = true }
        assertTrue(idleUntil { ready.getBoolean(this) })
        processFrame(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(gray, gray, gray)) })
        assertTrue(idleUntil { ready.getBoolean(this) })
    }

    private fun touch(time: Long, action: Int, vararg ys: Float): MotionEvent {
        // Every pointer sits at x 540 with its own id counting from 0, and only the y values
        // differ, so all gestures here move vertically.
        val properties = Array(ys.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(ys.size) { MotionEvent.PointerCoords().apply { x = 540f; y = ys[it] } }
        return MotionEvent.obtain(time, time, action, ys.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun zoomStepsAreRefusedPastTheLimits() {
        val scan = session()
        // Steps are 0.1. A step that would leave the range, as 8.05 above 8 or 0.95 below the
        // minimum, is refused and the ratio is left as it was, while zoomTo clamps 20 down to 8.
        scan.zoomTo(7.95f)
        scan.zoomIn()
        assertEquals(7.95f, scan.ratio(), 0.001f)
        scan.zoomOut()
        assertEquals(7.85f, scan.ratio(), 0.001f)
        scan.zoomTo(20f)
        assertEquals(8f, scan.ratio(), 0.001f)
        scan.zoomTo(1.05f)
        scan.zoomOut()
        assertEquals(1.05f, scan.ratio(), 0.001f)
        scan.lineZoomTo(0.95f)
        scan.lineZoomIn()
        assertEquals(0.95f, scan.linear(), 0.001f)
        scan.lineZoomOut()
        assertEquals(0.85f, scan.linear(), 0.001f)
        scan.lineZoomTo(0.05f)
        scan.lineZoomOut()
        assertEquals(0.05f, scan.linear(), 0.001f)
    }

    @Test
    fun torchFollowsCallsAndTheLightSensorInAutoAndManualMode() {
        val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensorManager).addSensor(light)
        val scan = session {
            setDarkLightLux(30f)
            // Readings at or below 30 lux count as dark and those at or above 200 as bright, so a
            // reading of 150 changes nothing.
            setBrightLightLux(200f)
        }
        val lux = { value: Float ->
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(value)).build())
        }
        assertTrue(scan.hasFlashUnit())
        scan.enableTorch(true)
        assertTrue(scan.isTorchEnabled())
        scan.enableTorch(false)
        scan.setAutoFlashlight(true)
        // In auto mode with no flashlight view bound yet, the dark reading leaves the torch off.
        lux(10f)
        assertFalse(scan.isTorchEnabled())

        scan.bindFlashlightView(activity.torchButton)
        // Once the button is bound, a dark reading turns the torch on and marks the button
        // selected.
        lux(20f)
        assertTrue(scan.isTorchEnabled() && activity.torchButton.isSelected)
        lux(150f)
        assertTrue(scan.isTorchEnabled())
        lux(250f)
        assertFalse(scan.isTorchEnabled() || activity.torchButton.isSelected)

        scan.setAutoFlashlight(false)
        activity.torchButton.visibility = View.GONE
        // In manual mode a dark reading no longer turns on the torch, but it makes the hidden
        // button visible again.
        lux(20f)
        assertFalse(scan.isTorchEnabled())
        assertEquals(View.VISIBLE, activity.torchButton.visibility)
        scan.release()
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
    }

    @Test
    fun tapFocusesDragStepsExposureAndPinchAndDoubleTapZoom() {
        val scan = session { bindSliderView(activity.slider) }
        val control = scan.getCamera()!!.cameraControl
        val view = activity.previewView.previewView
        val t = SystemClock.uptimeMillis()
        // A tap at (540, 480) on the 1080 x 1920 preview meters at 540 / 1080 = 0.5 and 480 / 1920
        // = 0.25.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 480f))
        view.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_UP, 480f))
        val focus = control.lastFocusMeteringAction!!
        assertEquals(0.5f, focus.meteringPoints[0].x, 0.01f)
        assertEquals(0.25f, focus.meteringPoints[0].y, 0.01f)

        view.dispatchTouchEvent(touch(t + 1000, MotionEvent.ACTION_DOWN, 1000f))
        // A 100 px upward drag steps the exposure and is not taken as a tap, so the focus action
        // remains the same object.
        repeat(10) { view.dispatchTouchEvent(touch(t + 1010 + it, MotionEvent.ACTION_MOVE, 900f)) }
        view.dispatchTouchEvent(touch(t + 1030, MotionEvent.ACTION_UP, 900f))
        assertEquals(1.2f, activity.slider.value, 0.01f)
        assertEquals(1, scan.exposure())
        assertSame(focus, control.lastFocusMeteringAction)

        val pinch = { time: Long ->
            view.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, 660f))
            view.dispatchTouchEvent(touch(time + 10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 660f, 1260f))
            for (step in 1..5) view.dispatchTouchEvent(touch(time + 10 + step * 10, MotionEvent.ACTION_MOVE, 660f - step * 60f, 1260f + step * 60f))
            view.dispatchTouchEvent(touch(time + 70, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 360f, 1560f))
            view.dispatchTouchEvent(touch(time + 80, MotionEvent.ACTION_UP, 360f))
        }
        val doubleTap = { time: Long ->
            for (start in listOf(time, time + 100)) {
                view.dispatchTouchEvent(touch(start, MotionEvent.ACTION_DOWN, 960f))
                view.dispatchTouchEvent(touch(start + 20, MotionEvent.ACTION_UP, 960f))
            }
        }
        pinch(t + 2000)
        assertTrue(scan.ratio() > 2f)
        doubleTap(t + 3000)
        assertEquals(1f, scan.ratio(), 0.001f)

        // With touch zoom off, neither gesture changes the ratio, whether it starts at 1 or at 3.
        scan.enableTouchZoom(false)
        pinch(t + 4000)
        assertEquals(1f, scan.ratio(), 0.001f)
        scan.zoomTo(3f)
        doubleTap(t + 5000)
        assertEquals(3f, scan.ratio(), 0.001f)
    }

    @Test
    fun autoExposureFollowsTheBrightnessBands() {
        val scan = session { setAutoExposure(true) } as BarcodeCameraScan
        // Each pair is a grey level fed as one frame and the exposure index expected after it: 30
        // jumps to 12, each 220 steps down by 12, 100 returns to 0, and once the index is 6, both
        // 40 and 190 leave it there.
        val steps = listOf(30 to 12, 220 to 0, 220 to -12, 100 to 0, 60 to 6, 40 to 6, 190 to 6)
        for ((gray, index) in steps) {
            scan.feed(gray)
            assertEquals("brightness $gray", index, scan.exposure())
        }
        // Four million pixels at 220 sum past Int's range: still bright, so 6 stays (dark would give 12).
        scan.feed(220, 2000, 2000)
        assertEquals(6, scan.exposure())
    }

    @Test
    fun distanceStateFollowsCropSizeAgainstThePreview() {
        val scan = session() as BarcodeCameraScan
        val crop = { width: Int, height: Int -> Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }
        // These cases run before any frame is fed; the size-dependent ones below run only after
        // one 108 x 192 frame has gone through.
        assertEquals(ScanState.TILT, scan.evaluateDistanceState(ScanState.INITIAL, crop(10, 10), "qr_code"))
        assertEquals(ScanState.TILT, scan.evaluateDistanceState(ScanState.LONG_DISTANCE, crop(10, 10), "qr_code"))
        assertEquals(ScanState.FAILED, scan.evaluateDistanceState(ScanState.DAMAGED, crop(10, 10), "qr_code"))
        assertEquals(ScanState.SUCCESS, scan.evaluateDistanceState(ScanState.SUCCESS, crop(10, 10), "qr_code"))
        scan.feed(200)
        // For qr_code a tall 130 x 400 crop is judged long distance and a squarer 150 x 180 crop
        // is judged tilt; barcode is judged on wider crops.
        assertEquals(ScanState.LONG_DISTANCE, scan.evaluateDistanceState(ScanState.INITIAL, crop(130, 400), "qr_code"))
        assertEquals(ScanState.TILT, scan.evaluateDistanceState(ScanState.INITIAL, crop(150, 180), "qr_code"))
        assertEquals(ScanState.LONG_DISTANCE, scan.evaluateDistanceState(ScanState.INITIAL, crop(680, 400), "barcode"))
        assertEquals(ScanState.TILT, scan.evaluateDistanceState(ScanState.INITIAL, crop(700, 320), "barcode"))
    }
}
