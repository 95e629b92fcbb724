package com.ralbedex.scanner.model

import com.google.zxing.ResultPoint

/** 扫码结果：文本、码制与时间戳 */
class ScanResult(
    val text: String?,
    rawBytes: ByteArray?,
    val numBits: Int,
    resultPoints: Array<ResultPoint>?,
    val barcodeFormat: ScanBarcodeFormat,
    val timestamp: Long
)
