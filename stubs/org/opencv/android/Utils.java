// Stand-in for OpenCV's Android glue, whose native library loads only on Android. It converts
// between Bitmap and the served org.opencv.core.Mat itself: a bitmap becomes a CV_8UC4 Mat in RGBA
// order; a four-channel Mat goes back as RGBA, a one-channel (gray) Mat as opaque gray.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels gives unpremultiplied colours, whereas OpenCV's bitmapToMat copies
        // premultiplied bytes, so translucent pixels differ.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            data[i * 4] = (byte) Color.red(pixels[i]);
            data[i * 4 + 1] = (byte) Color.green(pixels[i]);
            data[i * 4 + 2] = (byte) Color.blue(pixels[i]);
            data[i * 4 + 3] = (byte) Color.alpha(pixels[i]);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int at = i * channels;
            if (channels == 1) {
                int gray = data[at] & 0xff;
                pixels[i] = Color.argb(255, gray, gray, gray);
            } else {
                pixels[i] = Color.argb(data[at + 3] & 0xff, data[at] & 0xff, data[at + 1] & 0xff, data[at + 2] & 0xff);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
