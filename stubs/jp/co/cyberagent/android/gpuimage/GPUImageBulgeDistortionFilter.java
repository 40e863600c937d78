// Stand-in for GPUImage's bulge filter (see GPUImage). Inside a circle in the middle of the image,
// of radius a fraction of its width, each pixel samples along the line from the centre, more
// strongly the nearer the centre: a positive scale magnifies the middle, a negative one draws the
// surroundings in over it. Outside the circle nothing moves.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBulgeDistortionFilter extends GPUImageFilter {
    private float radius = 0.25f;
    private float scale = 0.5f;

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    int[] apply(int[] pixels, int width, int height) {
        int[] result = pixels.clone();
        float centerX = width / 2f;
        float centerY = height / 2f;
        float radiusPixels = radius * width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = x + 0.5f - centerX;
                float dy = y + 0.5f - centerY;
                double distance = Math.hypot(dx, dy);
                if (distance < radiusPixels) {
                    double stretch = 1 - scale * (1 - distance / radiusPixels);
                    stretch *= stretch;
                    int sourceX = clamp((int) (centerX + dx * stretch), width);
                    int sourceY = clamp((int) (centerY + dy * stretch), height);
                    result[y * width + x] = pixels[sourceY * width + sourceX];
                }
            }
        }
        return result;
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }
}
