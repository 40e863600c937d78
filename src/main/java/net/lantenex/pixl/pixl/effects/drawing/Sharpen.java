/*
 * Builds a sharpened copy of the given bitmap and hands the original and that copy to GeneralClass
 * together with the draw, erase and menu layouts. The constructor shows the loading view, logs the
 * open event and sets the tool name, then posts createEffect to the loading view so it runs after
 * the constructor returns. createEffect convolves the image on a worker thread and posts
 * GeneralClass creation back through the Handler. Back presses reach GeneralClass only after that
 * has happened.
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
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Sharpen implements MainActivity.BackPressed {
    private Bitmap mOriginalBitmap, effect;
    private MainActivity mActivity;
    private ScaleImage mScaleImage;
    /**
     * Bound to the looper of the thread that constructs this object; the worker uses it to get
     * back off its own thread before GeneralClass is built.
     */
    private Handler handler = new Handler();
    private GeneralClass mGeneralClass;
    private LinearLayout mSharpenDraw, mSharpenErase, mSharpenMenu;

    public Sharpen(Bitmap bitmap, final MainActivity activity, ScaleImage scaleImage) {
        mOriginalBitmap = bitmap;
        mActivity = activity;
        mScaleImage = scaleImage;
        mSharpenDraw = activity.findViewById(R.id.mSharpenDraw);
        mSharpenErase = mActivity.findViewById(R.id.mSharpenErase);
        mSharpenMenu = mActivity.findViewById(R.id.menuSharpen);
        mActivity.mLoading.setVisibility(View.VISIBLE);
        mActivity.sendEvent("Sharpen - open");
        TextView nameOfTool = mActivity.findViewById(R.id.nameOfTool);
        nameOfTool.setText(mActivity.getResources().getString(R.string.sharpen));
        mActivity.mLoading.post(new Runnable() {
            @Override
            public void run() {
                createEffect();
            }
        });
    }

    private void createEffect() {
        // Allocated at the original's size so matToBitmap can fill it; the sizes must match or the
        // conversion fails.
        effect = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Mat src = new Mat();
                Utils.bitmapToMat(mOriginalBitmap, src);
                Mat dst = src.clone();
                // Mat.ones only fixes the 3x3 float shape; every cell is overwritten by the loop
                // below.
                Mat sharpeningKernel = Mat.ones(3, 3, CvType.CV_32F);
                // Weights sum to 1, so flat areas keep their brightness while edges are boosted: a
                // flat 100 gives 5*100-4*100=100, but 120 among neighbours of 100 gives
                // 600-400=200.
                double[] valuesSharpeningKernel = {
                        0, -1,  0,
                        -1,  5, -1,
                        0, -1,  0
                };
                for(int i = 0; i < 3; i++) {
                    for(int j = 0; j < 3; j++) {
                        // Row-major index, e.g. i=1, j=1 reads index 4, the centre 5.
                        sharpeningKernel.put(i, j, new double[]{valuesSharpeningKernel[i*3+j]});
                    }
                }
                // Depth -1 keeps the source's 8-bit depth, so results saturate to 0..255; a
                // computed 300 becomes 255 and a negative value 0.
                Imgproc.filter2D(src, dst, -1, sharpeningKernel);
                Utils.matToBitmap(dst, effect);
                src.release();
                dst.release();
                // An interrupted worker skips the hand-off, so GeneralClass is never created and
                // back presses stay no-ops.
                if(!Thread.currentThread().isInterrupted()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mGeneralClass = new GeneralClass(mOriginalBitmap, effect, mActivity, mScaleImage, 255,
                                    mSharpenDraw, mSharpenErase, mSharpenMenu);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // mGeneralClass stays null until the worker's posted runnable runs, so presses during
        // loading do nothing.
        if(mGeneralClass != null) {
            mGeneralClass.onBackPressed();
        }
    }
}
