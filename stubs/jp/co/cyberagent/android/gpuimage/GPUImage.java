// Stand-in for GPUImage, which renders its filters through OpenGL ES and a JNI library that this
// host can't run. It applies the set filter on the CPU and returns a new ARGB_8888 bitmap.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private Bitmap image;
    private GPUImageFilter filter;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // With no filter set this throws; GPUImage itself starts with a pass-through filter.
        result.setPixels(filter.apply(pixels, width, height), 0, width, 0, 0, width, height);
        return result;
    }

    public void deleteImage() {
        image = null;
    }
}
