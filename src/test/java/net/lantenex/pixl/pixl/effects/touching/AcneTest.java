/*
 * Robolectric tests of the Acne touch tool, run on a generated 320x200 skin-coloured photo with
 * small dark spots drawn on it. Each test first calls open(), which builds the photo, starts the
 * activity through Host and taps the acne button. Touches then go to the ScaleImage through
 * Host.touch or Host.stroke, and results are read back through Host.shown or from files the
 * activity writes.
 */
package net.lantenex.pixl.pixl.effects.touching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.lantenex.pixl.pixl.Host;
import net.lantenex.pixl.pixl.MainActivity;
import net.lantenex.pixl.pixl.R;
import net.lantenex.pixl.pixl.ScaleImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcneTest {
    /**
     * Checks with Host.assertNear compare against these two colours, with a tolerance of 16.
     */
    private static final int SKIN = 0xffe0ac90;
    private static final int SPOT = 0xff5a3020;

    private MainActivity activity;
    private ScaleImage image;
    private Bitmap photo;

    /**
     * Opens Acne on a skin-coloured photo with small dark spots at the given x, y pairs.
     */
    private void open(float... spots) throws Exception {
        photo = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(SKIN);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(SPOT);
        for (int i = 0; i < spots.length; i += 2) {
            // Spots must come in x, y pairs, because an odd count makes spots[i + 1] run past the
            // array. Each spot is a filled circle of radius 5.
            new Canvas(photo).drawCircle(spots[i], spots[i + 1], 5, paint);
        }
        activity = Host.open(photo);
        image = activity.findViewById(R.id.mScaleImage);
        activity.findViewById(R.id.acne).performClick();
    }

    private void click(View view) throws Exception {
        view.performClick();
        Host.settle();
    }

    @Test
    public void liftingTheFingerRemovesTheSpotAndDoneSavesIt() throws Exception {
        open(160, 100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuAcne).getVisibility());
        ViewGroup page = activity.findViewById(R.id.page);
        // The preview is taken to be the page's last child, and layer 0 of its drawable holds the
        // magnified circle.
        ImageView preview = (ImageView) page.getChildAt(page.getChildCount() - 1);
        Bitmap circle = ((BitmapDrawable) ((LayerDrawable) preview.getDrawable()).getDrawable(0)).getBitmap();

        Host.touch(image, MotionEvent.ACTION_DOWN, 130, 100);
        assertEquals(View.GONE, preview.getVisibility());
        // The preview stays hidden on ACTION_DOWN and shows only after 50 ms of main-looper time.
        // The finger is at x=130, 30 px left of the spot, so the circle's centre shows skin and
        // its corner is transparent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(View.VISIBLE, preview.getVisibility());
        int middle = circle.getWidth() / 2;
        Host.assertNear(SKIN, circle.getPixel(middle, middle), 16);
        assertEquals(Color.TRANSPARENT, circle.getPixel(0, 0));
        Host.touch(image, MotionEvent.ACTION_MOVE, 160, 100);
        // After the finger moves onto the spot at x=160, the centre shows the spot, so the preview
        // follows the finger.
        Host.assertNear(SPOT, circle.getPixel(middle, middle), 16);
        Host.touch(image, MotionEvent.ACTION_UP, 160, 100);
        assertEquals(View.GONE, preview.getVisibility());
        // Every other pixel from x=150 to 170 is sampled, which covers the spot's span of 155 to
        // 165 plus a margin.
        for (int x = 150; x <= 170; x += 2) {
            Host.assertNear(SKIN, Host.shown(image).getPixel(x, 100), 16);
        }

        click(activity.findViewById(R.id.mDoneButton));
        Host.assertNear(SKIN, Host.shown(image).getPixel(160, 100), 16);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuHome).getVisibility());
        assertTrue(activity.getFileStreamPath("main_1.png").exists());
    }

    @Test
    public void undoAndRedoGiveTheSameImagesPastTenRemovals() throws Exception {
        float[] spots = new float[32];
        for (int i = 0; i < 16; i++) {
            // With x = 85 + (i % 8) * 21, x runs from 85 to 232 in steps of 21, wider than a spot.
            // There are two rows, at y=85 and y=115.
            spots[i * 2] = 85 + i % 8 * 21;
            spots[i * 2 + 1] = i < 8 ? 85 : 115;
        }
        open(spots);
        List<Bitmap> states = new ArrayList<>();
        states.add(Host.shown(image));
        for (int i = 0; i < 16; i++) {
            Host.stroke(image, spots[i * 2], spots[i * 2 + 1]);
            if (i == 9) {
                // Undo and redo while the checkpoint tool_2.png is still being written.
                activity.mUndoButton.performClick();
                activity.mRedoButton.performClick();
            }
            Host.settle();
            states.add(Host.shown(image));
            // Each removal must change the image, so all 17 states differ.
            assertFalse(states.get(i + 1).sameAs(states.get(i)));
        }
        Bitmap checkpoint = BitmapFactory.decodeFile(activity.getFileStreamPath("tool_2.png").getPath());
        // Index 0 is the untouched photo, so index 10 is the image after the tenth removal.
        assertTrue(checkpoint != null && checkpoint.sameAs(states.get(10)));
        for (int count = 15; count >= 0; count--) {
            click(activity.mUndoButton);
            assertTrue("undo to " + count, Host.shown(image).sameAs(states.get(count)));
        }
        for (int count = 1; count <= 16; count++) {
            click(activity.mRedoButton);
            assertTrue("redo to " + count, Host.shown(image).sameAs(states.get(count)));
        }
        // Cancel must bring back the original photo and leave neither tool_1.png nor tool_3.png
        // behind.
        click(activity.findViewById(R.id.mCancelButton));
        assertTrue(Host.shown(image).sameAs(photo));
        assertFalse(activity.getFileStreamPath("tool_1.png").exists());
        assertFalse(activity.getFileStreamPath("tool_3.png").exists());
    }

    @Test
    public void aTouchNearTheEdgeRemovesNothing() throws Exception {
        open(60, 100);
        // The only spot lies 60 px from the left edge, and a stroke there must leave the photo
        // unchanged.
        Host.stroke(image, 60, 100);
        assertTrue(Host.shown(image).sameAs(photo));
    }
}
