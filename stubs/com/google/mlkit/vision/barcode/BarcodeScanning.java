// Stand-in for ML Kit barcode scanning: its decoder is Android native code that can't load on the
// JVM; this one hands on to ZXing, on a background thread, and completes a play-services Task.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes the image's pixels with ZXing on one shared daemon thread and completes a play-services
 * Task with what it finds. Unlike ML Kit, whose scanner reports every barcode it detects in an
 * image, this one gives at most one, and an image with none gives an empty list.
 */
public class BarcodeScanning {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BarcodeScanning");
        thread.setDaemon(true);
        return thread;
    });

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return BarcodeScanning::process;
    }

    private static Task<List<Barcode>> process(InputImage image) {
        int width;
        int height;
        int[] pixels;
        try {
            // The pixels are read here, so the caller may recycle the bitmap once process returns.
            Bitmap bitmap = image.getBitmapInternal();
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        EXECUTOR.execute(() -> {
            try {
                source.setResult(decode(pixels, width, height));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private static List<Barcode> decode(int[] pixels, int width, int height) {
        LuminanceSource luminance = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result = null;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(luminance)), hints);
        } catch (ReaderException e) {
            try {
                result = new MultiFormatReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(luminance)), hints);
            } catch (ReaderException again) {
                return Collections.emptyList();
            }
        }
        List<Barcode> barcodes = new ArrayList<>();
        barcodes.add(new Barcode(format(result.getBarcodeFormat()), result.getText(), corners(result, width, height)));
        return barcodes;
    }

    /** The axis-aligned box around ZXing's result points, or the whole image when it gives none. */
    private static Point[] corners(Result result, int width, int height) {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        ResultPoint[] points = result.getResultPoints();
        if (points != null) {
            for (ResultPoint point : points) {
                if (point == null) {
                    continue;
                }
                left = Math.min(left, point.getX());
                top = Math.min(top, point.getY());
                right = Math.max(right, point.getX());
                bottom = Math.max(bottom, point.getY());
            }
        }
        if (left > right) {
            left = 0;
            top = 0;
            right = width - 1;
            bottom = height - 1;
        }
        int l = Math.round(left);
        int t = Math.round(top);
        int r = Math.round(right);
        int b = Math.round(bottom);
        // ML Kit gives the code's own corners, which turn with a tilted code. These are the
        // corners of an upright box instead.
        return new Point[] {new Point(l, t), new Point(r, t), new Point(r, b), new Point(l, b)};
    }

    private static int format(BarcodeFormat format) {
        switch (format) {
            case CODE_128:
                return Barcode.FORMAT_CODE_128;
            case CODE_39:
                return Barcode.FORMAT_CODE_39;
            case CODE_93:
                return Barcode.FORMAT_CODE_93;
            case CODABAR:
                return Barcode.FORMAT_CODABAR;
            case DATA_MATRIX:
                return Barcode.FORMAT_DATA_MATRIX;
            case EAN_13:
                return Barcode.FORMAT_EAN_13;
            case EAN_8:
                return Barcode.FORMAT_EAN_8;
            case ITF:
                return Barcode.FORMAT_ITF;
            case QR_CODE:
                return Barcode.FORMAT_QR_CODE;
            case UPC_A:
                return Barcode.FORMAT_UPC_A;
            case UPC_E:
                return Barcode.FORMAT_UPC_E;
            case PDF_417:
                return Barcode.FORMAT_PDF417;
            case AZTEC:
                return Barcode.FORMAT_AZTEC;
            default:
                return Barcode.FORMAT_UNKNOWN;
        }
    }
}
