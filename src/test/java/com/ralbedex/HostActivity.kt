/*
 * Builds a scan screen in code: a preview, an overlay, a slider and a torch button stacked in one
 * FrameLayout, added in that order so each later view draws above the earlier ones.
 */
package com.ralbedex

import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.slider.Slider
import com.ralbedex.scanner.RalbeDexPreviewView
import com.ralbedex.scanner.tensorflow.view.OverlayView

/** A host app's scan screen: preview, overlay, exposure slider and torch button. */
class HostActivity : FragmentActivity() {
    lateinit var previewView: RalbeDexPreviewView
    lateinit var overlayView: OverlayView
    lateinit var slider: Slider
    lateinit var torchButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        // The Material theme must be in place before super.onCreate and before the Slider is
        // built, since Material widgets check for a Material Components theme.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        previewView = RalbeDexPreviewView(this, null)
        overlayView = OverlayView(this, null)
        slider = Slider(this)
        torchButton = Button(this).apply { text = "Torch" }
        setContentView(FrameLayout(this).apply {
            addView(previewView)
            addView(overlayView)
            addView(slider)
            addView(torchButton)
        })
    }
}
