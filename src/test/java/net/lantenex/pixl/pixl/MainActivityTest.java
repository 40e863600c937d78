package net.lantenex.pixl.pixl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThePickedPhotoWithTheHomeMenu() throws Exception {
        Bitmap photo = Host.noise(320, 200);
        MainActivity activity = Host.open(photo);
        ScaleImage image = activity.findViewById(R.id.mScaleImage);
        assertTrue(Host.shown(image).sameAs(photo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuHome).getVisibility());
        assertTrue(activity.getFileStreamPath("main_0.png").exists());
    }
}
