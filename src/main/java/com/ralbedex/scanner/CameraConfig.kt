/*
 * Turns CameraX builders into built Preview, CameraSelector and ImageAnalysis objects; each
 * overload only calls build(), so callers get exactly the settings they put on the builder.
 */
package com.ralbedex.scanner

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview

/**
 * CameraX相关参数配置
 *
 */
class CameraConfig {

    fun options(builder: Preview.Builder): Preview {
        return builder.build()
    }

    fun options(builder: CameraSelector.Builder): CameraSelector {
        return builder.build()
    }

    fun options(builder: ImageAnalysis.Builder): ImageAnalysis {
        return builder.build()
    }

}
