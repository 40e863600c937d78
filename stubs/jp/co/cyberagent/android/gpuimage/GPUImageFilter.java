// Stand-in for GPUImage's filter type (see GPUImage): a filter maps the image's ARGB pixels, row
// by row, to new ones on the CPU.
package jp.co.cyberagent.android.gpuimage;

public abstract class GPUImageFilter {
    abstract int[] apply(int[] pixels, int width, int height);
}
