// Stand-in for GPUImage's lookup filter (see GPUImage). The table is a 512x512 image of 8x8 tiles
// of 64x64: a colour's blue level picks the tile, red the column and green the row in it, and the
// two tiles nearest the exact blue level are blended. Alpha is kept.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GPUImageLookupFilter extends GPUImageFilter {
    private final int[] table = new int[512 * 512];

    public void setBitmap(Bitmap bitmap) {
        // A table smaller than 512x512 makes getPixels throw here; GPUImage takes any bitmap as
        // the table.
        bitmap.getPixels(table, 0, 512, 0, 0, 512, 512);
    }

    @Override
    int[] apply(int[] pixels, int width, int height) {
        int[] result = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            float blue = Color.blue(color) * 63 / 255f;
            int lowTile = (int) blue;
            int highTile = Math.min(lowTile + 1, 63);
            float weight = blue - lowTile;
            int column = Math.round(Color.red(color) * 63 / 255f);
            int row = Math.round(Color.green(color) * 63 / 255f);
            int low = entry(lowTile, column, row);
            int high = entry(highTile, column, row);
            result[i] = Color.argb(Color.alpha(color),
                    blend(Color.red(low), Color.red(high), weight),
                    blend(Color.green(low), Color.green(high), weight),
                    blend(Color.blue(low), Color.blue(high), weight));
        }
        return result;
    }

    private int entry(int tile, int column, int row) {
        return table[(tile / 8 * 64 + row) * 512 + tile % 8 * 64 + column];
    }

    private static int blend(int low, int high, float weight) {
        return Math.round(low + (high - low) * weight);
    }
}
