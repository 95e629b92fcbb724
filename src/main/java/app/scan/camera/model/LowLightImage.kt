package app.scan.camera.model

import android.graphics.Bitmap

/** A frame, gamma-brightened when it was dark, and whether it was. */
data class LowLightImage(val bitmap: Bitmap, val isLowLight: Boolean)
