package app.scan.result;

/**
 * The barcode formats a scan result can carry.
 */
public enum BarcodeType {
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
