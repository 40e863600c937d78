/*
 * Checks the four drawing tools on a 320 by 200 noise photo: each paints an effect layer where the
 * finger strokes, and the shared buttons then act on the strokes. Layer 1 of the shown
 * LayerDrawable holds the painted effect, and layer 2 holds the mask flashed on switching to
 * erase. Undo and redo step through the strokes, the slider sets layer 1's alpha, done saves
 * main_1.png, and cancel restores the photo, the home menu and the activity's listeners.
 */
package net.lantenex.pixl.pixl.effects.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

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
    private MainActivity activity;
    private ScaleImage image;

    private void open(int tool) throws Exception {
        activity = Host.open(photo);
        image = activity.findViewById(R.id.mScaleImage);
        activity.findViewById(tool).performClick();
        // Settles so the tool's effect has finished loading before the test touches it.
        Host.settle();
    }

    private Drawable layer(int index) {
        return ((LayerDrawable) image.getDrawable()).getDrawable(index);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /**
     * Opens the tool from the home menu, strokes across the middle and taps done: the photo must
     * change along the stroke and only there, and be saved as main_1.png.
     */
    private void paintsAlongTheStroke(int tool, int maxAlpha) throws Exception {
        open(tool);
        // Layer 1 starts at the tool's full strength: 220 for details and whiten, 255 for sharpen
        // and smooth.
        assertEquals(maxAlpha, layer(1).getAlpha());
        Host.stroke(image, 100, 100, 160, 100, 220, 100);
        Host.settle();
        click(R.id.mDoneButton);
        Bitmap edited = Host.shown(image);
        // Columns 110 to 200 lie inside the stroke's ends, so every one of them must change.
        for (int x = 110; x < 210; x += 10) {
            assertNotEquals(photo.getPixel(x, 100), edited.getPixel(x, 100));
        }
        // Rows 60 and 140, 40 pixels off the stroke, and columns 0 to 70 of row 100, at least 30
        // pixels before the stroke's start, must stay exactly as in the photo.
        for (int x = 0; x < 320; x += 10) {
            assertEquals(photo.getPixel(x, 60), edited.getPixel(x, 60));
            assertEquals(photo.getPixel(x, 140), edited.getPixel(x, 140));
            assertEquals(photo.getPixel(x % 80, 100), edited.getPixel(x % 80, 100));
        }
        // Done wrote the edit as the next history file.
        assertTrue(activity.getFileStreamPath("main_1.png").exists());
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

    @Test
    public void switchingFlashesThePaintedAreaAndEraseBringsThePhotoBack() throws Exception {
        open(R.id.whiten);
        Host.stroke(image, 100, 100, 220, 100);
        // Switching to erase selects its button and flashes the painted area in red at alpha 70.
        click(R.id.mWhitenErase);
        assertTrue(activity.findViewById(R.id.mWhitenErase).isSelected());
        assertEquals(70, layer(2).getAlpha());
        Bitmap mask = ((BitmapDrawable) layer(2)).getBitmap();
        assertEquals(Color.RED, mask.getPixel(160, 100));
        assertEquals(Color.TRANSPARENT, mask.getPixel(160, 60));
        // Advancing the main looper's clock by one second runs the fade, after which the mask is
        // invisible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, layer(2).getAlpha());

        // Erasing over the same path restores the photo's exact pixels along it.
        Host.stroke(image, 100, 100, 220, 100);
        Bitmap shown = Host.shown(image);
        for (int x = 100; x <= 220; x += 10) {
            assertEquals(photo.getPixel(x, 100), shown.getPixel(x, 100));
        }
    }

    @Test
    public void sliderSetsTheStrengthAndBeforeHidesTheStrokes() throws Exception {
        open(R.id.whiten);
        Host.stroke(image, 100, 100, 220, 100);
        int before = photo.getPixel(160, 100);
        int full = Host.shown(image).getPixel(160, 100);
        SeekBar slider = activity.findViewById(R.id.mSeekBar);
        // The middle of the track between the paddings, where a tap sets progress 50.
        float middle = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 2f;
        Host.press(slider, MotionEvent.ACTION_DOWN, middle, slider.getHeight() / 2f);
        Host.press(slider, MotionEvent.ACTION_UP, middle, slider.getHeight() / 2f);
        assertEquals(50, slider.getProgress());
        // Half of the full 220 alpha: 220 x 50 / 100 = 110.
        assertEquals(110, layer(1).getAlpha());
        // Layer 1 at alpha 110 instead of 220 blends half as far from the photo, so each channel
        // lands midway between before and full, give or take 2 for rounding.
        int half = Color.rgb((Color.red(before) + Color.red(full)) / 2, (Color.green(before) + Color.green(full)) / 2,
                (Color.blue(before) + Color.blue(full)) / 2);
        Host.assertNear(half, Host.shown(image).getPixel(160, 100), 2);

        Host.press(activity.mBefore, MotionEvent.ACTION_DOWN, 0, 0);
        // Holding before shows the photo itself, without the strokes.
        assertEquals(photo.getPixel(160, 100), Host.shown(image).getPixel(160, 100));
        Host.press(activity.mBefore, MotionEvent.ACTION_UP, 0, 0);
        Host.assertNear(half, Host.shown(image).getPixel(160, 100), 2);

        click(R.id.mDoneButton);
        // Done keeps the strength the slider set.
        Host.assertNear(half, Host.shown(image).getPixel(160, 100), 2);
    }

    @Test
    public void undoAndRedoWalkTheStrokes() throws Exception {
        open(R.id.whiten);
        Host.stroke(image, 100, 60, 220, 60);
        int first = Host.shown(image).getPixel(160, 60);
        Host.stroke(image, 100, 140, 220, 140);
        int second = Host.shown(image).getPixel(160, 140);
        Host.settle();

        // Inside the tool, the shared undo and redo buttons step through strokes rather than
        // main_N.png files.
        click(R.id.mUndoButton);
        // One undo removes only the second stroke: row 140 is the photo again, and row 60 still
        // shows the first stroke.
        Host.assertNear(first, Host.shown(image).getPixel(160, 60), 2);
        assertEquals(photo.getPixel(160, 140), Host.shown(image).getPixel(160, 140));
        click(R.id.mUndoButton);
        assertEquals(photo.getPixel(160, 60), Host.shown(image).getPixel(160, 60));
        click(R.id.mRedoButton);
        click(R.id.mRedoButton);
        Host.assertNear(first, Host.shown(image).getPixel(160, 60), 2);
        Host.assertNear(second, Host.shown(image).getPixel(160, 140), 2);
    }

    @Test
    public void cancelLeavesThePhotoAndHandsTheButtonsBack() throws Exception {
        open(R.id.whiten);
        Host.stroke(image, 100, 100, 220, 100);
        Host.settle();
        click(R.id.mCancelButton);
        assertTrue(Host.shown(image).sameAs(photo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuHome).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menuWhiten).getVisibility());
        // The tool has handed each shared button back to the activity's own listeners.
        for (View button : new View[]{activity.mUndoButton, activity.mRedoButton, activity.mShare, activity.mBack}) {
            assertSame(activity, shadowOf(button).getOnClickListener());
        }
        assertSame(activity, shadowOf(activity.mBefore).getOnTouchListener());
        // Neither a tool file nor a new history file remains after cancel.
        assertFalse(activity.getFileStreamPath("tool_1.jpg").exists());
        assertFalse(activity.getFileStreamPath("main_1.png").exists());
    }
}
