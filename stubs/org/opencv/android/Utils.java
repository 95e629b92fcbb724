// Stand-in for the Android part of OpenCV (org.opencv.android.Utils): Debian's OpenCV jar has no
// Android classes, so this converts between Bitmap and Mat in Java, through getPixels/setPixels.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Fills mat with the bitmap as CV_8UC4, channels R, G, B, A. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            data[i * 4] = (byte) (argb >> 16);
            data[i * 4 + 1] = (byte) (argb >> 8);
            data[i * 4 + 2] = (byte) argb;
            data[i * 4 + 3] = (byte) (argb >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /** Writes a CV_8UC4 (RGBA) mat into a bitmap of its size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        byte[] data = new byte[width * height * 4];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (data[i * 4 + 3] & 0xFF) << 24 | (data[i * 4] & 0xFF) << 16
                    | (data[i * 4 + 1] & 0xFF) << 8 | (data[i * 4 + 2] & 0xFF);
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
