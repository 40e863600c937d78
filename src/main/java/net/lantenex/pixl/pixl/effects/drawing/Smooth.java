/*
 * Produces an edge-preserving smoothed copy of the given bitmap and hands the original and that
 * copy to GeneralClass with the draw, erase and menu layouts. The constructor shows the loading
 * view and sets the tool name, then posts createEffect to the loading view so the work starts
 * afterwards. createEffect filters on a worker thread, then uses the Handler to create
 * GeneralClass off that thread. Back presses are forwarded only once GeneralClass exists.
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
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Smooth implements MainActivity.BackPressed {
    private Bitmap mOriginalBitmap, effect;
    private MainActivity mActivity;
    private ScaleImage mScaleImage;
    private Handler handler = new Handler();
    private GeneralClass mGeneralClass;
    private LinearLayout mSmoothDraw, mSmoothErase, mSmoothMenu;

    public Smooth(Bitmap bitmap, final MainActivity activity, ScaleImage scaleImage) {
        mOriginalBitmap = bitmap;
        mActivity = activity;
        mScaleImage = scaleImage;
        mSmoothDraw = activity.findViewById(R.id.mSmoothDraw);
        mSmoothErase = mActivity.findViewById(R.id.mSmoothErase);
        mSmoothMenu = mActivity.findViewById(R.id.menuSmooth);
        mActivity.mLoading.setVisibility(View.VISIBLE);
        TextView nameOfTool = mActivity.findViewById(R.id.nameOfTool);
        nameOfTool.setText(mActivity.getResources().getString(R.string.smooth));
        mActivity.mLoading.post(new Runnable() {
            @Override
            public void run() {
                createEffect();
            }
        });
    }

    private void createEffect() {
        // Same size as the original, which matToBitmap requires when it writes the result back.
        effect = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Mat src = new Mat();
                Utils.bitmapToMat(mOriginalBitmap, src);
                // bilateralFilter works on a 3-channel image, so drop alpha first
                Imgproc.cvtColor(src, src, Imgproc.COLOR_RGBA2RGB);
                // bilateralFilter cannot write in place, so dst must be a separate Mat.
                Mat dst = src.clone();
                // Diameter 15 with colour and space sigmas of 50: neighbours with very different
                // colours get little weight, so edges stay sharp while flat areas blur.
                Imgproc.bilateralFilter(src, dst, 15,50,50);
                // Adds the alpha channel back as opaque so the 4-channel Mat matches the ARGB_8888
                // target.
                Imgproc.cvtColor(dst, dst, Imgproc.COLOR_RGB2RGBA);
                Utils.matToBitmap(dst, effect);
                src.release();
                dst.release();
                // When interrupted, the result is discarded and mGeneralClass stays null.
                if(!Thread.currentThread().isInterrupted()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mGeneralClass = new GeneralClass(mOriginalBitmap, effect, mActivity, mScaleImage, 255,
                                    mSmoothDraw, mSmoothErase, mSmoothMenu);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Null until the worker finishes, so presses before then are ignored.
        if(mGeneralClass != null) {
            mGeneralClass.onBackPressed();
        }
    }
}
