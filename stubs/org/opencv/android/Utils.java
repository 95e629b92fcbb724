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

    /** Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat into a bitmap of its size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        if (bmp.getWidth() != width || bmp.getHeight() != height) {
            throw new IllegalArgumentException("Bitmap is " + bmp.getWidth() + "x" + bmp.getHeight()
                    + " but Mat is " + width + "x" + height);
        }
        int type = mat.type();
        int channels;
        if (type == CvType.CV_8UC1) {
            channels = 1;
        } else if (type == CvType.CV_8UC3) {
            channels = 3;
        } else if (type == CvType.CV_8UC4) {
            channels = 4;
        } else {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4, not "
                    + CvType.typeToString(type));
        }
        Mat source = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[width * height * channels];
        source.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r;
            int g;
            int b;
            int a = 255;
            if (channels == 1) {
                r = data[i] & 0xFF;
                g = r;
                b = r;
            } else {
                r = data[i * channels] & 0xFF;
                g = data[i * channels + 1] & 0xFF;
                b = data[i * channels + 2] & 0xFF;
                if (channels == 4) {
                    a = data[i * channels + 3] & 0xFF;
                }
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
