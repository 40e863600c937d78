package net.lantenex.pixl.pixl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class CapturePhotoUtils {

    public interface PhotoLoadResponse {
        /**
         * Both ids come back exactly as given, so the caller can tell which request this answer
         * belongs to and where to fall back to.
         */
        void loadResponse(Bitmap bitmap, int requisiteId, int currentId);
    }

    /**
     * Decodes the app-private file as a mutable bitmap off the main thread, then hands it, or null
     * when it can't be read, to response on the main thread together with requisiteId and
     * currentId.
     */
    public static void getBitmapFromDisk(final int requisiteId, final int currentId, final String fileName, final PhotoLoadResponse response, final Context context) {
        // Built before the thread starts, on the main looper, so the response always runs on the
        // main thread whichever thread calls this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The returned bitmap can be drawn on or changed in place by whoever receives it.
                opt.inMutable = true;
                try (FileInputStream stream = context.openFileInput(fileName)) {
                    bitmap = BitmapFactory.decodeStream(stream, null, opt);
                } catch (IOException e) {
                    Log.d("My", "Error (load Bitmap): " + e.getMessage());
                }
                // The anonymous Runnable can only capture a final local, and bitmap is reassigned
                // above.
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        response.loadResponse(result, requisiteId, currentId);
                    }
                });
            }
        }).start();
    }
}
