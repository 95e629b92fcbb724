/*
 * Sets up the scan screen, builds a scan session from RalbeDexFactory and configures it in one
 * chain before starting it in onCreate, then releases it in onDestroy. The result callback turns
 * each success into a format and text line and stores it in results. The launcher reads the size
 * of results as the number of codes read.
 */
package com.ralbedex.example

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.slider.Slider
import com.ralbedex.RalbeDexFactory
import com.ralbedex.scanner.CameraScan
import com.ralbedex.scanner.RalbeDexPreviewView
import com.ralbedex.scanner.model.ScanResult
import com.ralbedex.scanner.tensorflow.view.OverlayView

/**
 * A host app's scan screen, built in code: the preview with an overlay over it, an exposure
 * slider and a torch button. It scans continuously and prints each result once.
 */
class ExampleActivity : FragmentActivity() {
    private lateinit var scan: CameraScan
    /**
     * Keeps insertion order and refuses duplicates, so a code seen in many frames counts once.
     */
    val results = LinkedHashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        val previewView = RalbeDexPreviewView(this, null)
        val overlayView = OverlayView(this, null)
        val slider = Slider(this)
        val torchButton = Button(this).apply {
            text = "Torch"
            visibility = View.GONE
            // The click reads scan when it runs, not here: the field is assigned further down in
            // onCreate, before any click can arrive.
            setOnClickListener { scan.enableTorch(!scan.isTorchEnabled()) }
        }
        setContentView(FrameLayout(this).apply {
            addView(previewView)
            addView(overlayView)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the slider spans the bottom edge and
            // the torch button sits at the top right.
            addView(slider, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            addView(torchButton, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        })

        scan = RalbeDexFactory.createScanSession(this, previewView)
            .bindOverlayView(overlayView)
            .bindSliderView(slider)
            .bindFlashlightView(torchButton)
            .setPlayBeep(true)
            .setVibrate(true)
            .setOnScanResultCallback(object : CameraScan.OnScanResultCallback {
                override fun onScanResultSuccess(result: ScanResult) {
                    val line = "${result.barcodeFormat}: ${result.text}"
                    // add returns false for a line already held, so each format and text pair is
                    // printed only the first time.
                    if (results.add(line)) println(line)
                }

                override fun onScanResultFailure(error: String) {
                    println("Scan failed: $error")
                }
            })
        scan.startCamera()
    }

    override fun onDestroy() {
        // The session is released before the activity's own teardown.
        scan.release()
        super.onDestroy()
    }
}
