/*
 * Each ScanResult carries one of these thirteen formats as its barcodeFormat.
 */
package com.ralbedex.scanner.model

/** 扫码结果的码制，与ZXing的BarcodeFormat同名 */
enum class ScanBarcodeFormat {
    QR_CODE,
    CODE_39,
    CODE_93,
    CODE_128,
    CODABAR,
    DATA_MATRIX,
    EAN_13,
    EAN_8,
    ITF,
    UPC_A,
    UPC_E,
    PDF_417,
    AZTEC
}
