package net.lantenex.pixl.pixl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.robolectric.Robolectric;

/**
 * What the host does for the tests: launching the app with a photo, the user's fingers, letting
 * the background work finish, and comparing what is shown.
 */
public final class Host {

    /**
     * Launches MainActivity as Android does and answers its image picker with the photo file.
     */
    public static MainActivity open(File photo) {
        // setup runs create, start and resume, so onCreate has already started the picker.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A file URI is answered as the picked photo, which onActivityResult opens through the
        // content resolver.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Runs whatever the activity posted while handling the result.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static MainActivity open(Bitmap photo) throws IOException {
        // PNG at 100 is lossless, so the opened photo matches the bitmap pixel for pixel.
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return open(file);
    }

    /**
     * Lets the app's background threads end and the main looper run what they posted.
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("background work did not end");
            }
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("Thread-")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A photo of random colours, so that every filter changes it everywhere.
     */
    public static Bitmap noise(int width, int height) {
        // The fixed seed gives the same photo on every run.
        Random random = new Random(1);
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Alpha is forced opaque, so colours compare without blending.
                photo.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        return photo;
    }

    /**
     * One finger down at the first of the given photo points (x, y pairs), moving through the
     * others and lifted at the last.
     */
    public static void stroke(ScaleImage view, float... points) {
        // One pass more than there are pairs, so the last point is repeated as the UP. For
        // example, 100, 100, 220, 100 gives DOWN at 100,100, MOVE at 220,100 and UP at 220,100. A
        // single pair gives DOWN and UP at the same point.
        for (int i = 0; i <= points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(view, action, points[Math.min(i, points.length - 2)], points[Math.min(i + 1, points.length - 1)]);
        }
    }

    public static void touch(ScaleImage view, int action, float x, float y) {
        float[] at = {x, y};
        // Photo pixels to view pixels, the opposite of the mapping ScaleImage applies to touches.
        view.getImageMatrix().mapPoints(at);
        press(view, action, at[0], at[1]);
    }

    /**
     * A finger's action at x, y in the view's own pixels.
     */
    public static void press(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * What the image view shows, in photo pixels.
     */
    public static Bitmap shown(ScaleImage view) {
        Drawable drawable = view.getDrawable();
        // Drawn at the drawable's own size, so every layer is combined as shown whatever the zoom.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Each colour channel of actual is within the given distance of expected's.
     */
    public static void assertNear(int expected, int actual, int within) {
        String message = Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual);
        assertEquals(message, Color.red(expected), Color.red(actual), within);
        assertEquals(message, Color.green(expected), Color.green(actual), within);
        assertEquals(message, Color.blue(expected), Color.blue(actual), within);
    }
}
