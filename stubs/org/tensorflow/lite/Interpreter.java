// Stand-in for the TensorFlow Lite Interpreter: the runtime is served only with Android native code.
// It does not read the model; it finds QR codes and 1D barcodes with OpenCV (loaded by the caller)
// and writes them out the way the project's detector model does.
package org.tensorflow.lite;

import org.opencv.barcode.BarcodeDetector;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.QRCodeDetector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Interpreter {

    static final int QR_CODE = 0;
    static final int BARCODE = 1;
    private static final int PAD = 32;
    private static final int MAX_QR_ROUNDS = 4;
    /** Width over height of the QR shapes searched for: square, then wide (as from portrait frames), then tall. */
    private static final double[] STRETCHES = {1, 16 / 9.0, 4 / 3.0, 9 / 16.0, 3 / 4.0};

    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
    }

    /**
     * inputs[0]: direct native-order ByteBuffer of float32 [1][S][S][3], RGB in 0..1, rows top to
     * bottom. outputs.get(0): float[1][N][4] boxes (centerX, centerY, width, height) in input
     * pixels; outputs.get(1): float[1][N][2] scores, class 0 qr_code, class 1 barcode.
     */
    public synchronized void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (closed) {
            throw new IllegalStateException("Interpreter has been closed");
        }
        ByteBuffer input = ((ByteBuffer) inputs[0]).duplicate();
        input.order(ByteOrder.nativeOrder());
        input.rewind();
        int size = (int) Math.round(Math.sqrt(input.capacity() / 12.0));
        FloatBuffer floats = input.asFloatBuffer();
        byte[] rgb = new byte[size * size * 3];
        for (int i = 0; i < rgb.length; i++) {
            float value = floats.get(i) * 255f + 0.5f;
            rgb[i] = (byte) Math.max(0, Math.min(255, (int) value));
        }
        Mat image = new Mat(size, size, CvType.CV_8UC3);
        image.put(0, 0, rgb);

        float[][] boxes = ((float[][][]) outputs.get(0))[0];
        float[][] scores = ((float[][][]) outputs.get(1))[0];
        for (float[] box : boxes) {
            Arrays.fill(box, 0f);
        }
        for (float[] score : scores) {
            Arrays.fill(score, 0f);
        }
        List<float[]> found = findCodes(image);
        for (int i = 0; i < found.size() && i < boxes.length && i < scores.length; i++) {
            float[] code = found.get(i);
            boxes[i][0] = (code[0] + code[2]) / 2f;
            boxes[i][1] = (code[1] + code[3]) / 2f;
            boxes[i][2] = code[2] - code[0];
            boxes[i][3] = code[3] - code[1];
            scores[i][(int) code[4]] = 0.95f;
            scores[i][1 - (int) code[4]] = 0.05f;
        }
    }

    public synchronized void close() {
        closed = true;
    }

    /**
     * Finds the codes in an 8-bit RGB image: each as {left, top, right, bottom, class}, in image
     * pixels, QR codes first. A 1D box that overlaps a QR box is left out.
     */
    static List<float[]> findCodes(Mat rgb) {
        Mat gray = new Mat();
        Imgproc.cvtColor(rgb, gray, Imgproc.COLOR_RGB2GRAY);
        int width = gray.cols();
        int height = gray.rows();
        // Both detectors want a quiet zone: a white border, and a slight blur for the 1D one.
        Mat padded = new Mat();
        Core.copyMakeBorder(gray, padded, PAD, PAD, PAD, PAD, Core.BORDER_CONSTANT, new Scalar(255));

        List<float[]> codes = new ArrayList<>();
        QRCodeDetector qrDetector = new QRCodeDetector();
        // Small QR codes (under about 80 px) are only found once the image is enlarged, and codes
        // squeezed by a non-square frame's resize only once one axis is stretched back (16:9 and
        // 4:3 frames, either way up). Codes found are painted white and the search goes on, as
        // detect sees at most one at a time and detectMulti does not always see them all.
        for (int tries = 0; tries < 3 * STRETCHES.length && codes.isEmpty(); tries++) {
            int scale = tries / STRETCHES.length + 1;
            double scaleX = scale * Math.min(1, 1 / STRETCHES[tries % STRETCHES.length]);
            double scaleY = scale * Math.max(1, 1 / STRETCHES[tries % STRETCHES.length]);
            Mat scaled = new Mat();
            Imgproc.resize(padded, scaled, new Size(0, 0), scaleX, scaleY, Imgproc.INTER_LINEAR);
            for (int round = 0; round < MAX_QR_ROUNDS; round++) {
                Mat points = new Mat();
                List<float[]> quads = qrDetector.detectMulti(scaled, points) ? squareQuads(points) : new ArrayList<>();
                if (quads.isEmpty() && qrDetector.detect(scaled, points)) {
                    quads = squareQuads(points);
                }
                if (quads.isEmpty()) {
                    break;
                }
                for (float[] quad : quads) {
                    addBox(codes, quad, scaleX, scaleY, QR_CODE, width, height);
                    MatOfPoint polygon = new MatOfPoint(
                            new Point(quad[0], quad[1]), new Point(quad[2], quad[3]),
                            new Point(quad[4], quad[5]), new Point(quad[6], quad[7]));
                    Imgproc.fillConvexPoly(scaled, polygon, new Scalar(255));
                }
            }
        }
        int qrCount = codes.size();

        Mat blurred = new Mat();
        Imgproc.GaussianBlur(padded, blurred, new Size(0, 0), 1.0);
        Mat points = new Mat();
        if (new BarcodeDetector().detect(blurred, points)) {
            List<float[]> barcodes = new ArrayList<>();
            for (float[] quad : quads(points)) {
                addBox(barcodes, quad, 1, 1, BARCODE, width, height);
            }
            for (float[] barcode : barcodes) {
                boolean overlaps = false;
                for (int i = 0; i < codes.size() && !overlaps; i++) {
                    // Against QR boxes, any overlap; against kept 1D boxes, a mostly shared area.
                    float shared = intersection(barcode, codes.get(i));
                    overlaps = i < qrCount ? shared > 0 : shared > 0.5f * Math.min(area(barcode), area(codes.get(i)));
                }
                if (!overlaps) {
                    codes.add(barcode);
                }
            }
        }
        return codes;
    }

    /** A detector's corner points, four (x, y) pairs per code. */
    private static List<float[]> quads(Mat points) {
        List<float[]> quads = new ArrayList<>();
        Mat asFloat = new Mat();
        points.convertTo(asFloat, CvType.CV_32F);
        float[] values = new float[(int) (asFloat.total() * asFloat.channels())];
        if (values.length > 0) {
            asFloat.reshape(1, 1).get(0, 0, values);
        }
        for (int start = 0; start + 8 <= values.length; start += 8) {
            quads.add(Arrays.copyOfRange(values, start, start + 8));
        }
        return quads;
    }

    /** The QR quadrilaterals close enough to a square, as stretched by a 416x416 resize of a frame; the others are false finds. */
    private static List<float[]> squareQuads(Mat points) {
        List<float[]> square = new ArrayList<>();
        for (float[] quad : quads(points)) {
            float shortest = Float.MAX_VALUE;
            float longest = 0;
            for (int i = 0; i < 8; i += 2) {
                float side = (float) Math.hypot(quad[(i + 2) % 8] - quad[i], quad[(i + 3) % 8] - quad[i + 1]);
                shortest = Math.min(shortest, side);
                longest = Math.max(longest, side);
            }
            float[] box = bounds(quad);
            float aspect = (box[2] - box[0]) / Math.max(1f, box[3] - box[1]);
            if (shortest >= 0.3f * longest && aspect >= 0.33f && aspect <= 3f) {
                square.add(quad);
            }
        }
        return square;
    }

    /** {left, top, right, bottom} around a quadrilateral. */
    private static float[] bounds(float[] quad) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < 8; i += 2) {
            box[0] = Math.min(box[0], quad[i]);
            box[1] = Math.min(box[1], quad[i + 1]);
            box[2] = Math.max(box[2], quad[i]);
            box[3] = Math.max(box[3], quad[i + 1]);
        }
        return box;
    }

    /** Adds the box around a quadrilateral, scaled back and moved out of the padding. */
    private static void addBox(List<float[]> codes, float[] quad, double scaleX, double scaleY, int kind, int width, int height) {
        float[] box = bounds(quad);
        float left = (float) Math.max(0, box[0] / scaleX - PAD);
        float top = (float) Math.max(0, box[1] / scaleY - PAD);
        float right = (float) Math.min(width, box[2] / scaleX - PAD);
        float bottom = (float) Math.min(height, box[3] / scaleY - PAD);
        if (right - left >= 4 && bottom - top >= 4) {
            codes.add(new float[] {left, top, right, bottom, kind});
        }
    }

    private static float intersection(float[] a, float[] b) {
        float w = Math.min(a[2], b[2]) - Math.max(a[0], b[0]);
        float h = Math.min(a[3], b[3]) - Math.max(a[1], b[1]);
        return w > 0 && h > 0 ? w * h : 0;
    }

    private static float area(float[] box) {
        return (box[2] - box[0]) * (box[3] - box[1]);
    }

    public static class Options {

        private int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }
}
