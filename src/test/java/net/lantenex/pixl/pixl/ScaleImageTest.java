/*
 * Checks that a two-finger pinch zooms ScaleImage and that the tools follow the zoom. With acne
 * open, the pinch leaves the photo untouched but a later touch changes it; with whiten, the brush
 * is narrower in photo pixels by the zoom. Events are built by hand with MotionEvent.obtain so
 * that two pointers can be sent.
 */
package net.lantenex.pixl.pixl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleImageTest {

    /**
     * Two fingers around the middle of the view moving apart.
     */
    private static void pinch(ScaleImage view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // The second action is a pointer down for the finger at index 1, with its index shifted
        // into the action's pointer bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT};
        for (int step = 0; step < 14; step++) {
            int action = step < 2 ? actions[step] : step < 12 ? MotionEvent.ACTION_MOVE
                    : step == 12 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_UP;
            // The first and last events carry only finger 0; the others carry both fingers.
            int fingers = step == 0 || step == 13 ? 1 : 2;
            // Half the gap between the fingers: 90 for the first two events, then 6 more each step
            // up to 150 at step 11, so the span grows from 180 to 300 pixels.
            float half = 90 + 6 * Math.min(Math.max(step - 1, 0), 10);
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
            for (int i = 0; i < fingers; i++) {
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = i;
                properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = i == 0 ? x - half : x + half;
                coords[i].y = y;
            }
            // Events are 20 ms apart, all in the same gesture that started at time.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Rows of the brush layer that the stroke along row y painted at least half opaque in column x.
     */
    private static int strokeWidth(ScaleImage view, int x) {
        Bitmap strokes = ((BitmapDrawable) ((LayerDrawable) view.getDrawable()).getDrawable(1)).getBitmap();
        int rows = 0;
        for (int y = 0; y < strokes.getHeight(); y++) {
            rows += Color.alpha(strokes.getPixel(x, y)) >= 128 ? 1 : 0;
        }
        return rows;
    }

    @Test
    public void pinchZoomsAndTheAcneRadiusAndTheBrushFollow() throws Exception {
        Bitmap photo = Host.noise(320, 200);
        MainActivity activity = Host.open(photo);
        ScaleImage image = activity.findViewById(R.id.mScaleImage);
        activity.findViewById(R.id.acne).performClick();
        pinch(image);
        Host.settle();
        // The pinch ended the first finger's touch without removing anything.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mBottomUtils).getVisibility());
        assertTrue(Host.shown(image).sameAs(photo));
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        float zoom = values[Matrix.MSCALE_X] / image.getCalculatedMinScale();
        // The span grew by 300 / 180, about 1.67; the test only needs a zoom above 1.3.
        assertTrue(zoom > 1.3f);
        // At the fit, the radius (40) keeps a touch at x = 70 from removing anything.
        Host.stroke(image, 70, 100);
        assertFalse(Host.shown(image).sameAs(photo));

        activity.findViewById(R.id.mCancelButton).performClick();
        // ScaleImage refits only when the drawable's size changes, so the pinch's zoom is expected
        // to carry over to whiten.
        activity.findViewById(R.id.whiten).performClick();
        Host.settle();
        Host.stroke(image, 100, 100, 220, 100);
        // The brush is expected to span 320 / 20 = 16 photo rows at the fit and to shrink with the
        // zoom; at zoom 1.5 that is about 10.7 rows, give or take 2.
        assertEquals(320 / 20f / zoom, strokeWidth(image, 160), 2);
    }
}
