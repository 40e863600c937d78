package net.lantenex.pixl.pixl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this host (not a test): Robolectric launches MainActivity, the image picker is
 * answered with the photo given as -Dphoto, and what the window shows is written to a PNG.
 * Run: mvn test -Dtest=Start -Dphoto=my.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dphoto the File constructor gets null and throws.
        MainActivity activity = Host.open(new File(System.getProperty("photo")));
        View window = activity.getWindow().getDecorView();
        // The size is that of the decor view after Robolectric's layout.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // -Dscreen picks the output file. The default is target/screen.png.
        File out = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out);
    }
}
