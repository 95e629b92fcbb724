package app.scan.result;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;

/**
 * Holds the text, bit count, barcode format and timestamp of one scan as public final fields, and
 * its toString returns only the text.
 */
public final class ScanResult2 {

    public final String text;
    public final int numBits;
    public final BarcodeFormat barcodeFormat;
    public final long timestamp;

    public ScanResult2(
            String text,
            byte[] rawBytes,
            ResultPoint[] resultPoints,
            BarcodeFormat barcodeFormat,
            long timestamp) {

         // The bit count defaults to eight per raw byte, so 3 bytes give 24 and a null array gives
         // 0.
         this(text, rawBytes, rawBytes == null ? 0 : 8 * rawBytes.length, resultPoints, barcodeFormat, timestamp);
    }

    public ScanResult2(
            String text,
            byte[] rawBytes,
            int numBits,
            ResultPoint[] resultPoints,
            BarcodeFormat barcodeFormat,
            long timestamp) {

        this.text = text;
        // The bit count is stored as given, with no check against any byte array length.
        this.numBits = numBits;
        this.barcodeFormat = barcodeFormat;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return text;
    }
}
