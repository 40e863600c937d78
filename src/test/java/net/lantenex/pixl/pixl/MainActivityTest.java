/*
 * Drives MainActivity through Host as a user would: it opens a 320 by 200 noise photo, whitens
 * along a stroke, and checks undo, redo, before, share and back against the pixels shown and the
 * files saved. Each test opens its own activity. Host.settle follows each click that starts
 * background work, so the result is on screen before the asserts.
 */
package net.lantenex.pixl.pixl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The noise is seeded, so every test starts from the same pixels and edit() gives the same
     * picture each time it runs on them.
     */
    private final Bitmap photo = Host.noise(320, 200);
    private MainActivity activity;
    private ScaleImage image;

    private void open() throws Exception {
        activity = Host.open(photo);
        image = activity.findViewById(R.id.mScaleImage);
    }

    /**
     * Whitens a stroke across the photo and returns what is shown after done.
     */
    private Bitmap edit() throws Exception {
        activity.findViewById(R.id.whiten).performClick();
        // The first settle lets the tool's effect finish loading before the stroke; the second
        // waits for the save after done.
        Host.settle();
        // Stroke points are photo pixels; Host maps them through the image matrix to view pixels.
        Host.stroke(image, 100, 100, 220, 100);
        activity.findViewById(R.id.mDoneButton).performClick();
        Host.settle();
        return Host.shown(image);
    }

    private void click(View view) throws Exception {
        view.performClick();
        Host.settle();
    }

    @Test
    public void startShowsThePickedPhotoWithTheHomeMenu() throws Exception {
        open();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationClass);
        // PNG is lossless, so both the shown picture and main_0.png must equal the photo pixel for
        // pixel.
        assertTrue(Host.shown(image).sameAs(photo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuHome).getVisibility());
        assertTrue(BitmapFactory.decodeFile(activity.getFileStreamPath("main_0.png").getPath()).sameAs(photo));
    }

    @Test
    public void undoAndRedoWalkTheSavedEdits() throws Exception {
        open();
        Bitmap edited = edit();
        assertFalse(edited.sameAs(photo));
        // One undo goes back to main_0.png, and redo brings main_1.png back.
        click(activity.mUndoButton);
        assertTrue(Host.shown(image).sameAs(photo));
        click(activity.mRedoButton);
        assertTrue(Host.shown(image).sameAs(edited));
        click(activity.mUndoButton);
        // The next tool starts from the photo that undo brought back.
        Bitmap again = edit();
        assertTrue(again.sameAs(edited));
        // After the undo, the second edit takes index 1 again instead of adding a 2.
        assertEquals(1, activity.mIdLast);
    }

    @Test
    public void beforeShowsThePhotoAsOpened() throws Exception {
        open();
        Bitmap edited = edit();
        // The before button reads only the action, so the press point doesn't matter.
        Host.press(activity.mBefore, MotionEvent.ACTION_DOWN, 0, 0);
        assertTrue(Host.shown(image).sameAs(photo));
        Host.press(activity.mBefore, MotionEvent.ACTION_UP, 0, 0);
        assertTrue(Host.shown(image).sameAs(edited));
    }

    @Test
    public void shareAddsThePhotoToTheGalleryAndOpensAChooser() throws Exception {
        open();
        // The test expects insertImage to create row 1 under the external images table; the stream
        // registered there collects what is written for the picture.
        Uri inserted = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(inserted, gallery);
        click(activity.mShare);
        Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        // Only the width is compared, as a check that the whole picture was written.
        assertEquals(320, saved.getWidth());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // createChooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(inserted, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backLeavesTheAppClosesAToolAndWaitsForOneLoading() throws Exception {
        open();
        // There is no settle here, so the details effect is still loading and isBlocked is set:
        // the back and the acne click that follow are ignored.
        activity.findViewById(R.id.details).performClick();
        activity.onBackPressed();
        activity.findViewById(R.id.acne).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.menuAcne).getVisibility());
        Host.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuDetails).getVisibility());
        assertFalse(activity.isFinishing());

        // A stroke in the tool and then back: the tool closes without applying the stroke, and the
        // home menu returns.
        Host.stroke(image, 100, 100, 220, 100);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuHome).getVisibility());
        assertTrue(Host.shown(image).sameAs(photo));
        assertFalse(activity.isFinishing());

        // From the home menu, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
