// Stand-in for ML Kit's BarcodeScanner: the real ML Kit decoder is Android native code that can't
// load on the JVM; BarcodeScanning.getClient() gives one that hands on to ZXing.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {

    Task<List<Barcode>> process(InputImage image);

    /** Frees the client's detector; the ZXing clients share one thread and hold nothing of their own. */
    default void close() {
    }
}
