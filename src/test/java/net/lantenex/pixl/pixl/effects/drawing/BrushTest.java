package net.lantenex.pixl.pixl.effects.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;

import net.lantenex.pixl.pixl.Host;
import net.lantenex.pixl.pixl.MainActivity;
import net.lantenex.pixl.pixl.R;
import net.lantenex.pixl.pixl.ScaleImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrushTest {

    private final Bitmap photo = Host.noise(320, 200);

    /**
     * Opens the tool from the home menu, strokes across the middle and taps done: the photo must
     * change along the stroke and only there, and be saved as main_1.png.
     */
    private void paintsAlongTheStroke(int tool, int maxAlpha) throws Exception {
        MainActivity activity = Host.open(photo);
        ScaleImage image = activity.findViewById(R.id.mScaleImage);
        activity.findViewById(tool).performClick();
        Host.settle();
        assertEquals(maxAlpha, ((LayerDrawable) image.getDrawable()).getDrawable(1).getAlpha());
        Host.stroke(image, 100, 100, 160, 100, 220, 100);
        Host.settle();
        activity.findViewById(R.id.mDoneButton).performClick();
        Host.settle();
        Bitmap edited = Host.shown(image);
        for (int x = 110; x < 210; x += 10) {
            assertNotEquals("x=" + x, photo.getPixel(x, 100), edited.getPixel(x, 100));
        }
        for (int x = 0; x < 320; x += 10) {
            assertEquals(photo.getPixel(x, 60), edited.getPixel(x, 60));
            assertEquals(photo.getPixel(x, 140), edited.getPixel(x, 140));
            assertEquals(photo.getPixel(x % 80, 100), edited.getPixel(x % 80, 100));
        }
        assertTrue(activity.getFileStreamPath("main_1.png").exists());
        assertFalse(activity.getFileStreamPath("tool_1.jpg").exists());
    }

    @Test
    public void details() throws Exception {
        paintsAlongTheStroke(R.id.details, 220);
    }

    @Test
    public void sharpen() throws Exception {
        paintsAlongTheStroke(R.id.sharpen, 255);
    }

    @Test
    public void smooth() throws Exception {
        paintsAlongTheStroke(R.id.smooth, 255);
    }

    @Test
    public void whiten() throws Exception {
        paintsAlongTheStroke(R.id.whiten, 220);
    }
}
