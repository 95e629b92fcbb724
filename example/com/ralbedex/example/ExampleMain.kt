package com.ralbedex.example

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The example's launcher, doing the host's part: it starts ExampleActivity under Robolectric on a
 * phone-sized display (see robolectric.properties), initialises WorkManager as a host app's merged
 * manifest would, points the camera stand-in at the images in -Dexample.frames, runs the main
 * looper until each image has been in front of the camera, and prints a summary. Run it with
 * mvn -q test -Dtest=ExampleMain -Dexample.frames=example/frames/qr.png,example/frames/ean13.png
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {

    @Test
    fun run() {
        val frames = System.getProperty("example.frames", "").split(",").filter { it.isNotBlank() }
        System.setProperty("camera.frames", frames.joinToString(",") { File(it).absolutePath })
        System.setProperty("camera.frameMillis", FRAME_MILLIS.toString())
        WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())

        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val end = System.currentTimeMillis() + frames.size * FRAME_MILLIS + 2000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val read = controller.get().results.size
        controller.pause().stop().destroy()
        println("Scanned ${frames.size} images, read $read codes")
    }

    companion object {
        private const val FRAME_MILLIS = 3000L
    }
}
