/*
 * Builds the CameraScan used for scanning, which is always a BarcodeCameraScan bound to the given
 * activity and preview view; the second overload also passes setPreZoom to its constructor.
 */
package com.ralbedex

import androidx.fragment.app.FragmentActivity
import app.scan.camera.BarcodeCameraScan
import com.ralbedex.scanner.CameraScan
import com.ralbedex.scanner.RalbeDexPreviewView

object RalbeDexFactory {

    /** 创建扫码实现对象 */
    fun createScanSession(
        appContext: FragmentActivity,
        previewView: RalbeDexPreviewView,
    ): CameraScan {
        return BarcodeCameraScan(appContext, previewView)
    }

    fun createScanSession(
        appContext: FragmentActivity,
        previewView: RalbeDexPreviewView,
        setPreZoom: Float
    ): CameraScan {
        return BarcodeCameraScan(appContext, previewView, setPreZoom)
    }
}
