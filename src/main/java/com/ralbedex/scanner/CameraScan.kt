package com.ralbedex.scanner

import android.util.Size
import android.view.View
import androidx.camera.core.CameraSelector
import com.google.android.material.slider.Slider
import com.ralbedex.scanner.model.ScanResult
import com.ralbedex.scanner.tensorflow.view.OverlayView

/** 相机扫码接口，约定了相机扫码的基础功能，如闪光灯、缩放、分析图像等  */
abstract class CameraScan : ICameraScan {
    /**
     * 设置自定义相机配置CameraConfig
     *
     * @param cameraConfig 相机配置实现接口，传空抛出异常
     */
    abstract fun setCameraConfig(cameraConfig: CameraConfig): CameraScan

    /**
     * 设置用于扫码区域提示的View
     *
     * @param v 扫码区域提示View
     */
    abstract fun bindOverlayView(v: OverlayView?): CameraScan

    abstract fun bindSliderView(v: Slider?): CameraScan

    /**
     * 绑定手电筒,绑定后可通过[.enableTorch]控制手电筒的开关
     *
     * @param v 点击触发手电筒开关的View
     * @return [CameraScan]
     */
    abstract fun bindFlashlightView(v: View?): CameraScan

    /**
     * 是否需要震动
     */
    abstract fun setVibrate(vibrate: Boolean): CameraScan

    /**
     * 分析到二维码之后是否需要播放"哔哔"声音
     */
    abstract fun setPlayBeep(playBeep: Boolean): CameraScan

    /**
     * 设置播放"哔哔"声音的资源id
     */
    abstract fun setBeepSoundResource(beepSoundResource: Int): CameraScan

    /**
     * 是否根据环境光亮度自动开启或者关闭手电筒
     */
    abstract fun setAutoFlashlight(autoFlash: Boolean): CameraScan

    /**
     * 是否自动调节曝光
     */
    abstract fun setAutoExposure(autoExposure: Boolean): CameraScan

    /**
     * 设置光线暗的阈值
     *
     * @param lightLux 阈值
     * @return [CameraScan]
     */
    abstract fun setDarkLightLux(lightLux: Float): CameraScan

    /**
     * 设置光线亮的阈值
     *
     * @param lightLux 阈值
     * @return [CameraScan]
     */
    abstract fun setBrightLightLux(lightLux: Float): CameraScan

    abstract fun setScanType(type: String?): CameraScan

    /**
     * 是否连续识别
     *
     * @param isContinuousScan true 连续识别，false 不连续识别
     */
    abstract fun setIsContinuousScan(isContinuousScan: Boolean): CameraScan

    /**
     * 拍一张当前场景画面并识别
     */
    abstract fun captureToScan()

    abstract fun updateConfidenceValue(confidence: Float): CameraScan

    abstract fun enableTouchZoom(enableTouchZoom: Boolean)

    /**
     * 是否开启识别监听
     *
     * @param isQrBarcodeDetection true开启，false关闭
     */
    abstract fun setQrBarcodeDetection(isQrBarcodeDetection: Boolean): CameraScan

    abstract fun setDebugMode(enableDebug: Boolean): CameraScan

    /**
     * 设置扫码结果回调
     *
     * @param callback [OnScanResultCallback]
     * @return [CameraScan]
     */
    abstract fun setOnScanResultCallback(callback: OnScanResultCallback): CameraScan

    /** 设置相机预览分辨率  */
    abstract fun setCameraResolution(size: Size): CameraScan

    /** 扫码回调接口  */
    interface OnScanResultCallback {
        /**
         * 返回分析结果
         *
         * @param result [ScanResult]
         */
        fun onScanResultSuccess(result: ScanResult)

        fun onScanResultFailure(error: String)
    }

    companion object {
        /** 保存扫码结果Key  */
        var SCAN_RESULT = "SCAN_RESULT"

        /** 前置摄像头  */
        var LENS_FACING_FRONT = CameraSelector.LENS_FACING_FRONT

        /** 后置摄像头  */
        var LENS_FACING_BACK = CameraSelector.LENS_FACING_BACK
    }
}
