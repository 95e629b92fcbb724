package app.scan.result;

/**
 * A point of a decoded code, as the element type of ScanResult2's result points.
 */
public final class ResultPoint {
}
