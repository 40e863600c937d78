/*
 * Whitens the given bitmap through a colour lookup table on the GPU and hands the original and the
 * result to GeneralClass with the draw, erase and menu layouts. The constructor shows the loading
 * view and sets the tool name, then posts createEffect to the loading view. createEffect runs
 * GPUImage on a worker thread and posts GeneralClass creation back through the Handler. Back
 * presses are forwarded only after that.
 */
package net.lantenex.pixl.pixl.effects.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

import net.lantenex.pixl.pixl.MainActivity;
import net.lantenex.pixl.pixl.R;
import net.lantenex.pixl.pixl.ScaleImage;

public class Whiten implements MainActivity.BackPressed {
    private Bitmap mOriginalBitmap, effect;
    private MainActivity mActivity;
    private ScaleImage mScaleImage;
    private GeneralClass mGeneralClass;
    private Handler handler = new Handler();
    private LinearLayout mWhitenDraw, mWhitenErase, mWhitenMenu;


    public Whiten(Bitmap bitmap, final MainActivity activity, ScaleImage scaleImage) {
        mOriginalBitmap = bitmap;
        mActivity = activity;
        mScaleImage = scaleImage;
        mWhitenDraw = activity.findViewById(R.id.mWhitenDraw);
        mWhitenErase = mActivity.findViewById(R.id.mWhitenErase);
        mWhitenMenu = mActivity.findViewById(R.id.menuWhiten);
        mActivity.mLoading.setVisibility(View.VISIBLE);
        TextView nameOfTool = mActivity.findViewById(R.id.nameOfTool);
        nameOfTool.setText(mActivity.getResources().getString(R.string.whiten));
        mActivity.mLoading.post(new Runnable() {
            @Override
            public void run() {
                createEffect();
            }
        });
    }

    private void createEffect() {
        effect = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                GPUImage gpuImage = new GPUImage(mActivity);
                gpuImage.setImage(effect);
                GPUImageLookupFilter lookup = new GPUImageLookupFilter();
                // The lookup filter maps each pixel's colour through the whiten_lut image, which
                // is decoded again on every call.
                lookup.setBitmap(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.whiten_lut));
                gpuImage.setFilter(lookup);
                // effect is reassigned on the worker and read later by the posted runnable, which
                // is why the post comes after this line.
                effect = gpuImage.getBitmapWithFilterApplied();
                if(!Thread.currentThread().isInterrupted()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike Sharpen and Smooth, this passes 220 rather than 255 to
                            // GeneralClass.
                            mGeneralClass = new GeneralClass(mOriginalBitmap, effect, mActivity, mScaleImage, 220,
                                    mWhitenDraw, mWhitenErase, mWhitenMenu);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Stays null until the filtered bitmap has been handed off, so earlier presses do nothing.
        if(mGeneralClass != null) {
            mGeneralClass.onBackPressed();
        }
    }
}
