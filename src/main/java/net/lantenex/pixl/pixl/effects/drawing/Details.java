/*
 * Builds a sharpened copy of the picture and then hands both images to GeneralClass, which lets
 * the user brush that effect onto the photo. The constructor shows the loading view and defers
 * createEffect with a post. createEffect fills effect on a worker thread with OpenCV, then posts
 * back through handler to create GeneralClass with an alpha cap of 220. Until that post runs,
 * mGeneralClass is null.
 */
package net.lantenex.pixl.pixl.effects.drawing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lantenex.pixl.pixl.MainActivity;
import net.lantenex.pixl.pixl.R;
import net.lantenex.pixl.pixl.ScaleImage;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Details implements MainActivity.BackPressed {

    ScaleImage mScaleImage;
    Bitmap mOriginalBitmap, effect;
    MainActivity mActivity;
    /**
     * Created with the object, so it posts to the looper of the thread that constructed Details;
     * GeneralClass is built there because it changes views.
     */
    private Handler handler = new Handler();
    GeneralClass mGeneralClass;
    LinearLayout mDetailsDraw, mDetailsErase, mDetailsMenu;

    public Details(Bitmap original, MainActivity activity, ScaleImage imageView) {
        this.mOriginalBitmap = original;
        this.mActivity = activity;
        this.mScaleImage = imageView;
        mDetailsDraw = activity.findViewById(R.id.mDetailsDraw);
        mDetailsErase = activity.findViewById(R.id.mDetailsErase);
        mDetailsMenu = activity.findViewById(R.id.menuDetails);
        mActivity.mLoading.setVisibility(View.VISIBLE);

        TextView nameOfTool = activity.findViewById(R.id.nameOfTool);
        nameOfTool.setText(mActivity.getResources().getString(R.string.details));

        // Posted rather than called, so the loading view's change to visible is handled before the
        // effect work begins.
        mActivity.mLoading.post(this::createEffect);
    }

    private void createEffect() {
        // A mutable ARGB_8888 copy with the original's size, used as the target of matToBitmap
        // below.
        effect = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        new Thread(() -> {
            // Unsharp mask: original sharpened by subtracting a blurred copy
            Mat original = new Mat();
            Mat blurred = new Mat();
            Utils.bitmapToMat(mOriginalBitmap, original);
            Imgproc.GaussianBlur(original, blurred, new Size(15, 15), 10);
            // Per channel the result is 2.5*original - 1.5*blurred, saturated to 0..255: a value
            // of 100 with a blurred value of 80 becomes 250 - 120 = 130, while an opaque alpha of
            // 255 stays 255.
            Core.addWeighted(original, 2.5, blurred, -1.5, 0, original);
            Utils.matToBitmap(original, effect);
            original.release();
            blurred.release();

            // The tool is only built if the worker was not interrupted during the filtering.
            if (!Thread.currentThread().isInterrupted()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 220 caps the alpha of the painted effect layer; see MAX_ALPHA in
                        // GeneralClass.
                        mGeneralClass = new GeneralClass(mOriginalBitmap, effect, mActivity, mScaleImage, 220, mDetailsDraw, mDetailsErase, mDetailsMenu);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back presses before the effect is ready are ignored.
        if (mGeneralClass != null) {
            mGeneralClass.onBackPressed();
        }
    }
}
