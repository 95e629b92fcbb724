package com.ralbedex.scanner

import androidx.annotation.FloatRange
import androidx.camera.core.Camera

interface ICameraScan {
    /** 启动相机  */
    fun startCamera()

    /** 获取CameraX中的camera对象  */
    fun getCamera(): Camera?

    /**
     * 是否开启或关闭手电筒
     *
     * @param torch true 开启 false 关闭
     */
    fun enableTorch(torch: Boolean)

    /** 手电筒当前开启状态  */
    fun isTorchEnabled(): Boolean

    /** 是否有闪光灯  */
    fun hasFlashUnit(): Boolean

    /** 放大相机的焦距  */
    fun zoomIn()

    /** 缩小相机的焦距  */
    fun zoomOut()

    /**
     * 设置相机的焦距
     *
     * @param ratio 0f - 1f 范围内
     */
    fun zoomTo(@FloatRange(from = 0.0, to = 1.0) ratio: Float)

    /** 放大相机的线性缩放  */
    fun lineZoomIn()

    /** 缩小相机的线性缩放  */
    fun lineZoomOut()

    /**
     * 设置相机的线性缩放
     *
     * @param linearZoom 0f - 1f 范围内
     */
    fun lineZoomTo(@FloatRange(from = 0.0, to = 1.0) linearZoom: Float)

    /** 停止相机预览  */
    fun stopCamera()

    /** 释放相机 */
    fun release()
}
