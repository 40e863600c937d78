/*
 * Removes skin spots from a photo by hand. Each finger lift pinches a square around the tap with a
 * GPUImage bulge filter, then covers it with a masked copy of the nearby skin patch that best
 * matches in grayscale. While the finger is down, a magnifier shows the area under it. Every tap
 * is kept in a history list with a counter, so undo and redo work: every fifth tap the current
 * image is kept in memory and written to a numbered PNG, and undo rebuilds from the latest of
 * these plus a replay of the later taps. Done draws the result onto the bitmap passed in, saves it
 * as the next main PNG and hands the buttons, listeners and views back to the activity.
 */
package net.lantenex.pixl.pixl.effects.touching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;

import net.lantenex.pixl.pixl.CapturePhotoUtils;
import net.lantenex.pixl.pixl.MainActivity;
import net.lantenex.pixl.pixl.R;
import net.lantenex.pixl.pixl.ScaleImage;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Active from construction until close; while active it receives back presses, the undo, redo,
 * cancel and done clicks, image touches from ScaleImage and bitmaps loaded from disk.
 */
public class Acne implements MainActivity.BackPressed, View.OnClickListener, ScaleImage.TouchInterface, CapturePhotoUtils.PhotoLoadResponse {

    private MainActivity mActivity;
    private ScaleImage mScaleImage;

    //Sub views
    private FrameLayout mCancelButton, mDoneButton;
    private ConstraintLayout mBottomUtils;
    private ConstraintLayout mParent;

    // Preview
    private ImageView mPreview;
    /**
     * Side length in pixels of the square magnifier view.
     */
    private int mPreviewSize;
    /**
     * Set in onCreate to half the inner width of the magnifier circle, then divided by mMinScale
     * in createPreview; touch divides it again by the current scale to get the spot radius in
     * bitmap pixels, e.g. 200 px size and 20 px padding give 80, a min scale of 0.5 gives 160, and
     * a zoom of 2 gives a radius of 80.
     */
    private int mPreviewCircleRadius;
    /**
     * Colour painted over the magnifier's mask shape before each new crop is drawn.
     */
    private int mPreviewBG;
    /**
     * Draws into the mask layer bitmap of the magnifier, so showPreview changes that layer in
     * place.
     */
    private Canvas mPreviewCanvas;

    // Bitmaps
    private Bitmap mOriginalBitmap, mCurrentBitmap;
    /**
     * State at the checkpoint before mLastBitmap; null while a replacement is being loaded from
     * disk after an undo.
     */
    private Bitmap mPreLastBitmap;
    /**
     * State after the most recent fifth tap (5, 10, 15…); before the fifth tap it is a blank
     * transparent bitmap the size of the original.
     */
    private Bitmap mLastBitmap;

    // Canvas
    private Canvas mCanvas;

    // Paints
    private Paint mPaint;
    /**
     * Plain paint for straight copies onto mCanvas and mOriginalBitmap.
     */
    private Paint mSimplePaint;

    // Effects
    private GPUImage mGpuImage;
    private GPUImageBulgeDistortionFilter mBulgeFilter;
    /**
     * Shape that limits where the copied skin patch shows; scaled to each spot's size in
     * removeAcne.
     */
    private Bitmap mMaskBitmap;

    // Views
    private TextView mMenuAcne;

    /**
     * Smallest zoom ScaleImage allows; used for the magnifier radius and its magnification.
     */
    private float mMinScale;

    /**
     * True only between ACTION_DOWN and ACTION_UP, so a delayed or late showPreview call after the
     * lift draws nothing.
     */
    private boolean isTouching;

    /**
     * Every applied tap in order; entries from index mCountOfRemovedAcne on are the ones redo can
     * replay.
     */
    private List<AcneHistory> mAcneHistory = new ArrayList<>();
    /**
     * Number of taps currently applied; set to -1 by close so a bitmap that loads late is ignored.
     */
    private int mCountOfRemovedAcne;

    private Handler handler = new Handler();
    private Runnable showPreviewRunnable;

    /**
     * Layer 0 holds the magnified crop inside the mask shape; layer 1 is the foreground drawn
     * above it.
     */
    private BitmapDrawable[] mPreviewLayers = new BitmapDrawable[2];

    /**
     * The tool takes over the screen right away, so a new instance is all it takes to open it.
     */
    public Acne(Bitmap bitmap, MainActivity activity, ScaleImage scaleImage) {
        mOriginalBitmap = bitmap;
        mActivity = activity;
        mScaleImage = scaleImage;

        onCreate();
    }

    private void onCreate() {
        mActivity.sendEvent("Acne - open");
        mActivity.sendEvent("Tool - open");

        // Find views
        mBottomUtils = mActivity.findViewById(R.id.mBottomUtils);
        mCancelButton = mActivity.findViewById(R.id.mCancelButton);
        mDoneButton = mActivity.findViewById(R.id.mDoneButton);
        mParent = mActivity.findViewById(R.id.page);
        mMenuAcne = mActivity.findViewById(R.id.menuAcne);

        // Prepare preview
        mPreviewSize = mActivity.getResources().getDimensionPixelSize(R.dimen.acne_preview);
        // Inner circle radius: size minus padding on both sides, halved, e.g. (200 − 2·20) / 2 =
        // 80.
        mPreviewCircleRadius = (mPreviewSize - mActivity.getResources().getDimensionPixelSize(R.dimen.acne_preview_circle_padding) * 2) / 2;

        // Prepare minScale
        mMinScale = mScaleImage.getCalculatedMinScale();

        // Get colors
        mPreviewBG = mActivity.getResources().getColor(R.color.imageBG);

        // Create preview
        createPreview();

        // Initialize utils
        mGpuImage = new GPUImage(mActivity);
        mBulgeFilter = new GPUImageBulgeDistortionFilter();
        mBulgeFilter.setRadius(.25f);
        // Radius 0.25 and scale −1.5 stay fixed for every spot; removeAcne only swaps the input
        // image.
        mBulgeFilter.setScale(-1.5f);

        // Initialize paint
        mPaint = new Paint();
        // SRC_IN keeps the source only where the target already has alpha; both the magnifier and
        // the spot mask rely on this.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        mSimplePaint = new Paint();

        // Initialize mask
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Asked for mutable so later steps can draw on it; removeAcne still checks the scaled
        // copy.
        opt.inMutable = true;
        mMaskBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.acne_mask, opt);

        // Initialize bitmaps
        mCurrentBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        mLastBitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mPreLastBitmap = mLastBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Initialize canvas
        mCanvas = new Canvas(mCurrentBitmap);

        TextView nameOfTool = mActivity.findViewById(R.id.nameOfTool);
        nameOfTool.setText(mActivity.getResources().getString(R.string.acne));

        // All of these listeners go back to the activity in close.
        mScaleImage.setOnTouchInterface(this);

        mActivity.mUndoButton.setOnClickListener(this);
        mActivity.mRedoButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);

        // Holding the before button shows the unedited bitmap; releasing or cancelling shows the
        // edited one again.
        mActivity.mBefore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mScaleImage.setImageBitmap(mOriginalBitmap);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mScaleImage.setImageBitmap(mCurrentBitmap);
                        break;
                }

                return true;
            }
        });

        mMenuAcne.setVisibility(View.VISIBLE);

        mScaleImage.setImageBitmap(mCurrentBitmap);

        // Share and back do nothing while the tool is open.
        mActivity.mShare.setOnClickListener(null);
        mActivity.mBack.setOnClickListener(null);

        mActivity.mTopUtils.setVisibility(View.GONE);
        mActivity.findViewById(R.id.menuHome).setVisibility(View.GONE);
        mActivity.findViewById(R.id.saveCloseContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Builds the hidden magnifier in the top-left corner of the page as two stacked layers: the
     * mask shape, which showPreview fills with image content, and a foreground overlay.
     */
    private void createPreview() {
        // Create preview image
        ConstraintLayout.LayoutParams previewLayoutParams = new ConstraintLayout.LayoutParams(mPreviewSize, mPreviewSize);
        previewLayoutParams.leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.marimea3);
        previewLayoutParams.topMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.marimea3);
        previewLayoutParams.leftToLeft = mParent.getId();
        previewLayoutParams.topToTop = mParent.getId();
        mPreview = new ImageView(mActivity);
        mParent.addView(mPreview, previewLayoutParams);

        mPreview.setVisibility(View.GONE);

        // Prepare mask
        Drawable mask = mActivity.getResources().getDrawable(R.drawable.acne_preview_mask);
        Drawable foreground = mActivity.getResources().getDrawable(R.drawable.acne_preview_foreground);

        // Converts the circle radius from screen pixels into bitmap pixels at minimum zoom; needs
        // mMinScale already set.
        mPreviewCircleRadius = (int) (mPreviewCircleRadius / mMinScale);

        Bitmap maskBitmap = Bitmap.createBitmap(mPreviewSize, mPreviewSize, Bitmap.Config.ARGB_8888);
        // The canvas is kept after this method, so later drawing with the SRC_IN paint lands only
        // on the opaque pixels of the mask shape.
        mPreviewCanvas = new Canvas(maskBitmap);
        mask.setBounds(0, 0, mPreviewCanvas.getWidth(), mPreviewCanvas.getHeight());
        mask.draw(mPreviewCanvas);

        Bitmap foregroundBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(foregroundBitmap);
        foreground.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        foreground.draw(canvas);

        mPreviewLayers[0] = new BitmapDrawable(mActivity.getResources(), maskBitmap);
        mPreviewLayers[1] = new BitmapDrawable(mActivity.getResources(), foregroundBitmap);

        // LayerDrawable draws the layers in array order, so the foreground sits on top of the
        // magnified crop.
        LayerDrawable finalDrawable = new LayerDrawable(mPreviewLayers);
        mPreview.setImageDrawable(finalDrawable);
    }

    //---------------------------------------------------------------------------------------
    //Close
    //---------------------------------------------------------------------------------------

    private void close(boolean hasChanges) {
        // Deletes every checkpoint file that could exist, tool_0 up to tool_(size/5); with 12 taps
        // that is tool_0 to tool_2.
        for (int i = 0; i <= mAcneHistory.size() / 5; i++) {
            mActivity.deleteFile("tool_" + i + ".png");
        }

        // Marks the tool closed so loadResponse drops any bitmap that arrives later.
        mCountOfRemovedAcne = -1;

        if (hasChanges) {
            mActivity.sendEvent("Tool - V");
            mActivity.sendEvent("Acne - V");
        } else {
            mActivity.sendEvent("Tool - X");
            mActivity.sendEvent("Acne - X");
        }

        // Recycle bitmaps
        mCurrentBitmap.recycle();
        // The magnifier bitmaps are freed here; the view that shows them is removed below.
        mPreviewLayers[0].getBitmap().recycle();
        mPreviewLayers[1].getBitmap().recycle();

        // Recycle utils
        mGpuImage.deleteImage();

        // Recycle bitmaps
        mLastBitmap.recycle();
        // mPreLastBitmap may be null while a disk load is still pending.
        if (mPreLastBitmap != null)
            mPreLastBitmap.recycle();
        mMaskBitmap.recycle();

        mAcneHistory.clear();

        // Remove views
        mParent.removeView(mPreview);

        // Remove listeners
        mScaleImage.setOnTouchInterface(null);
        // Gives every borrowed listener back to the activity.
        mActivity.mUndoButton.setOnClickListener(mActivity);
        mActivity.mRedoButton.setOnClickListener(mActivity);
        mCancelButton.setOnClickListener(null);
        mDoneButton.setOnClickListener(null);
        mActivity.mShare.setOnClickListener(mActivity);
        mActivity.mBack.setOnClickListener(mActivity);
        mActivity.mBefore.setOnTouchListener(mActivity);

        // After save this bitmap holds the edited result; after cancel it is unchanged.
        mScaleImage.setImageBitmap(mOriginalBitmap);

        mActivity.mTopUtils.setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.saveCloseContainer).setVisibility(View.GONE);
        mActivity.findViewById(R.id.menuHome).setVisibility(View.VISIBLE);

        mMenuAcne.setVisibility(View.GONE);
    }

    //---------------------------------------------------------------------------------------
    //Listeners
    //---------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        close(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mUndoButton:
                // Undo runs only while at least one tap is applied.
                if (mCountOfRemovedAcne != 0) {
                    mActivity.sendEvent("Tool - Back");
                    mActivity.sendEvent("Acne - Back");
                    undo();
                }
                break;
            case R.id.mRedoButton:
                // Redo replays the next stored tap with the radius it had when first applied, so
                // later zoom changes do not affect it.
                if (mCountOfRemovedAcne < mAcneHistory.size()) {
                    mActivity.sendEvent("Tool - Forward");
                    mActivity.sendEvent("Acne - Forward");
                    AcneHistory acneHistory = mAcneHistory.get(mCountOfRemovedAcne);
                    removeAcne(acneHistory.x, acneHistory.y, acneHistory.size);
                    mCountOfRemovedAcne++;
                    // Keeps the same every-fifth-tap checkpoints as a new tap, but writes no file,
                    // since the file from the first time is still there.
                    if (mCountOfRemovedAcne % 5 == 0) {
                        if (mPreLastBitmap != null)
                            mPreLastBitmap.recycle();
                        mPreLastBitmap = mLastBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        mLastBitmap.recycle();
                        mLastBitmap = mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    mScaleImage.invalidate();
                }
                break;
            case R.id.mCancelButton:
                close(false);
                break;
            case R.id.mDoneButton:
                save();
                break;
        }
    }

    private void save() {
        // Takes the next history id; any main files past it belong to states that are now
        // discarded and are deleted.
        mActivity.mIdCurrent++;

        if (mActivity.mIdCurrent <= mActivity.mIdLast)
            for (int i = mActivity.mIdCurrent; i <= mActivity.mIdLast; i++)
                mActivity.deleteFile("main_" + i + ".png");

        mActivity.mIdLast = mActivity.mIdCurrent;
        mActivity.mIdRequisite = mActivity.mIdCurrent;

        // Canvas needs a mutable bitmap, so the bitmap passed in must be mutable; the result is
        // drawn straight into it.
        Canvas canvas = new Canvas(mOriginalBitmap);

        canvas.drawBitmap(mCurrentBitmap, 0, 0, mSimplePaint);

        final String currentName = "main_" + mActivity.mIdCurrent + ".png";

        // The PNG is written off the main thread; close runs at once but does not recycle
        // mOriginalBitmap, so the thread can still read it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream fileOutputStream = mActivity.openFileOutput(currentName, Context.MODE_PRIVATE)) {
                    mOriginalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } catch (Exception e) {
                    Log.d("My", "Error (save Bitmap): " + e.getMessage());
                }
            }
        }).start();

        close(true);
    }

    @Override
    public void touch(int event, final float x, final float y, final float scale) {
        switch (event) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;

                // The runnable keeps the coordinates of the down event.
                showPreviewRunnable = new Runnable() {
                    @Override
                    public void run() {
                        showPreview(x, y, scale);
                    }
                };

                mBottomUtils.setVisibility(View.INVISIBLE);

                // The preview appears after 50 ms unless the finger lifts first.
                handler.postDelayed(showPreviewRunnable, 50);
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(showPreviewRunnable);
                mBottomUtils.setVisibility(View.VISIBLE);
                // An x of −1 or a lift without a matching down changes nothing.
                if (x != -1 && isTouching) {
                    // Spot radius in bitmap pixels at the current zoom, e.g. 160 / 2 = 80.
                    int circleRadius = (int) (mPreviewCircleRadius / scale);
                    // removeAcne crops a 4r square centred on the tap, so the tap needs 2r of room
                    // on every side; with r = 20, a tap at x = 30 is rejected because 30 − 40 < 0.
                    if (x - circleRadius * 2 < 0 || x + circleRadius * 2 > mCurrentBitmap.getWidth() || y - circleRadius * 2 < 0 || y + circleRadius * 2 > mCurrentBitmap.getHeight()) {
                        mPreview.setVisibility(View.GONE);
                        break;
                    }
                    removeAcne(x, y, circleRadius);
                    // Deletes checkpoint files made by the redo tail; with 7 applied and 12 stored
                    // this deletes tool_2.
                    for (int i = (mCountOfRemovedAcne / 5) + 1; i <= mAcneHistory.size() / 5; i++) {
                        mActivity.deleteFile("tool_" + i + ".png");
                    }
                    // A new tap drops every redo entry before it is added.
                    while (mAcneHistory.size() > mCountOfRemovedAcne)
                        mAcneHistory.remove(mCountOfRemovedAcne);

                    mCountOfRemovedAcne++;

                    mAcneHistory.add(new AcneHistory(x, y, circleRadius));

                    mScaleImage.invalidate();

                    if (mCountOfRemovedAcne % 5 == 0) {
                        if (mPreLastBitmap != null)
                            mPreLastBitmap.recycle();
                        mPreLastBitmap = mLastBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        mLastBitmap.recycle();
                        mLastBitmap = mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, true);

                        // The file index is the number of checkpoints so far, so the tenth tap
                        // writes tool_2; undo reads these names back.
                        final String currentName = "tool_" + (mCountOfRemovedAcne / 5) + ".png";
                        // The thread writes its own copy, since undo or close may recycle
                        // mLastBitmap while it runs.
                        final Bitmap checkpoint = mLastBitmap.copy(Bitmap.Config.ARGB_8888, false);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try (FileOutputStream fileOutputStream = mActivity.openFileOutput(currentName, Context.MODE_PRIVATE)) {
                                    checkpoint.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                } catch (Exception e) {
                                    Log.d("My", "Error (Acne save toolBitmap): " + e.getMessage());
                                }
                                checkpoint.recycle();
                            }
                        }).start();
                    }
                }
                // Lifting the finger ends the touch, so later preview calls do nothing until the
                // next ACTION_DOWN.
                isTouching = false;
                mPreview.setVisibility(View.GONE);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger re-centres the magnifier on every move event.
                showPreview(x, y, scale);
                break;
        }
    }

    /**
     * Crops a square around the touch point, scales it to the magnifier size and paints it into
     * the mask layer; draws only while a touch is in progress and the crop is not empty.
     */
    private void showPreview(float x, float y, float scale) {
        if (isTouching) {
            // With a 200 px magnifier, zoom 2 and min scale 0.5, previewScale is 1, so a 200 px
            // region (semiSize 100) is shown at 1:1.
            float previewScale = scale * mMinScale;
            int partOfImageSize = (int) (mPreviewSize / previewScale);
            int semiSize = partOfImageSize / 2;
            // The crop is clamped at the left and top edges; width and height are shortened at the
            // right and bottom edges.
            int x1 = Math.max((int) x - semiSize, 0);
            int y1 = Math.max((int) y - semiSize, 0);
            int width = Math.min(partOfImageSize, mOriginalBitmap.getWidth() - x1);
            int height = Math.min(partOfImageSize, mOriginalBitmap.getHeight() - y1);
            if (width > 0 && height > 0) {
                Bitmap partOfImage = Bitmap.createBitmap(mCurrentBitmap, x1, y1, width, height);
                Bitmap scaledPartOfImage = Bitmap.createScaledBitmap(partOfImage, (int) (width * previewScale), (int) (height * previewScale), true);
                // Repaints only the opaque pixels of the mask shape, clearing the last crop while
                // keeping the shape.
                mPreviewCanvas.drawColor(mPreviewBG, PorterDuff.Mode.SRC_IN);
                // When the crop was clamped at the left or top, it is shifted so the touch point
                // stays centred; a touch at x = 40 with semiSize 100 shifts by 60 px.
                mPreviewCanvas.drawBitmap(scaledPartOfImage, x1 == 0 ? (semiSize - (int) x) * previewScale : 0, y1 == 0 ? (semiSize - (int) y) * previewScale : 0, mPaint);
                partOfImage.recycle();
                scaledPartOfImage.recycle();
                // The layer's bitmap changed in place, so the drawable must be told to redraw.
                mPreviewLayers[0].invalidateSelf();
                mPreview.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the image for one tap fewer: clears the working bitmap, draws the matching
     * checkpoint (or the original below five taps), then replays the taps after it. Returns at
     * once while mPreLastBitmap is missing.
     */
    private void undo() {
        if (mPreLastBitmap == null)
            return;
        // Leaving a checkpoint count (10, 15…) moves the previous checkpoint into mLastBitmap; at
        // 5 the rebuild starts from the original, so nothing moves.
        if (mCountOfRemovedAcne % 5 == 0 && mCountOfRemovedAcne != 5) {
            mLastBitmap.recycle();
            mLastBitmap = mPreLastBitmap.copy(Bitmap.Config.ARGB_8888, true);
            mPreLastBitmap.recycle();
            if (mCountOfRemovedAcne != 10) {
                mPreLastBitmap = null;
                // From 15 on, the checkpoint before the new one is loaded from disk and arrives
                // through loadResponse; e.g. at 15 it loads tool_1, the state after five taps.
                CapturePhotoUtils.getBitmapFromDisk(mCountOfRemovedAcne / 5 - 1, mCountOfRemovedAcne / 5 - 2, "tool_" + (mCountOfRemovedAcne / 5 - 2) + ".png", this, mActivity);
            }
        }
        mCountOfRemovedAcne--;
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (mCountOfRemovedAcne < 5) {
            mCanvas.drawBitmap(mOriginalBitmap, 0, 0, mSimplePaint);
        } else {
            mCanvas.drawBitmap(mLastBitmap, 0, 0, mSimplePaint);
        }
        // Replays from the start of the current group of five, e.g. a new count of 7 replays taps
        // 5 and 6 over mLastBitmap, and 4 replays taps 0–3 over the original.
        for (int i = mCountOfRemovedAcne - mCountOfRemovedAcne % 5; i < mCountOfRemovedAcne; i++) {
            AcneHistory acneHistory = mAcneHistory.get(i);
            removeAcne(acneHistory.x, acneHistory.y, acneHistory.size);
        }
        mScaleImage.invalidate();
    }

    /**
     * Needs 2r of room on every side of (x, y). Pinches the 4r square around the tap, then draws
     * on top of it, through the mask, the 2r skin patch beside the spot that best matches the
     * filtered centre; e.g. x = y = 100 and r = 10 work on the square from (80, 80) to (120, 120).
     */
    private void removeAcne(float x, float y, int circleRadius) {
        // Get part of current image
        int x1 = (int) x - circleRadius * 2;
        int y1 = (int) y - circleRadius * 2;
        Bitmap partOfCurrentImage = Bitmap.createBitmap(mCurrentBitmap, x1, y1, circleRadius * 4, circleRadius * 4);

        // Set result of part of current image with BulgeFilter
        mGpuImage.setImage(partOfCurrentImage);
        mGpuImage.setFilter(mBulgeFilter);
        Bitmap filteredImage = mGpuImage.getBitmapWithFilterApplied();
        partOfCurrentImage.recycle();

        // Takes the central 2r square of the filtered crop, the part compared with the candidate
        // patches.
        Bitmap acneCenter = Bitmap.createBitmap(filteredImage, circleRadius, circleRadius, circleRadius * 2, circleRadius * 2);
        Bitmap helperAcneBitmap = getGrayScaleBitmap(acneCenter);
        acneCenter.recycle();

        // Blank placeholder so the recycle of the current best is valid; it stays in use only if
        // no candidate scores below 1.
        Bitmap acneBitmap = Bitmap.createBitmap(helperAcneBitmap.getWidth(), helperAcneBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Scores lie between 0 and 1 and a candidate must beat the best by a strict less-than, so
        // on a tie the earlier candidate (left, right, below, above) is kept.
        double minPercent = 1;
        Bitmap helperSkinBitmap;
        double helperPercent;
        // Pick the neighbouring skin patch that best matches the filtered spot
        if (x - circleRadius * 3 >= 0) {
            helperSkinBitmap = Bitmap.createBitmap(mCurrentBitmap, (int) x - circleRadius * 3, (int) y - circleRadius, helperAcneBitmap.getWidth(), helperAcneBitmap.getHeight());
            helperPercent = getPercentageDifference(helperAcneBitmap, helperSkinBitmap);
            if (helperPercent < minPercent) {
                minPercent = helperPercent;
                acneBitmap.recycle();
                acneBitmap = helperSkinBitmap;
            } else {
                helperSkinBitmap.recycle();
            }
        }
        if (x + circleRadius * 3 <= mCurrentBitmap.getWidth()) {
            helperSkinBitmap = Bitmap.createBitmap(mCurrentBitmap, (int) x + circleRadius, (int) y - circleRadius, helperAcneBitmap.getWidth(), helperAcneBitmap.getHeight());
            helperPercent = getPercentageDifference(helperAcneBitmap, helperSkinBitmap);
            if (helperPercent < minPercent) {
                minPercent = helperPercent;
                acneBitmap.recycle();
                acneBitmap = helperSkinBitmap;
            } else {
                helperSkinBitmap.recycle();
            }
        }
        if (y + circleRadius * 3 <= mCurrentBitmap.getHeight()) {
            helperSkinBitmap = Bitmap.createBitmap(mCurrentBitmap, (int) x - circleRadius, (int) y + circleRadius, helperAcneBitmap.getWidth(), helperAcneBitmap.getHeight());
            helperPercent = getPercentageDifference(helperAcneBitmap, helperSkinBitmap);
            if (helperPercent < minPercent) {
                minPercent = helperPercent;
                acneBitmap.recycle();
                acneBitmap = helperSkinBitmap;
            } else {
                helperSkinBitmap.recycle();
            }
        }
        // The last candidate does not update minPercent because no comparison follows it.
        if (y - circleRadius * 3 >= 0) {
            helperSkinBitmap = Bitmap.createBitmap(mCurrentBitmap, (int) x - circleRadius, (int) y - circleRadius * 3, helperAcneBitmap.getWidth(), helperAcneBitmap.getHeight());
            helperPercent = getPercentageDifference(helperAcneBitmap, helperSkinBitmap);
            if (helperPercent < minPercent) {
                acneBitmap.recycle();
                acneBitmap = helperSkinBitmap;
            } else {
                helperSkinBitmap.recycle();
            }
        }

        // Clear resources
        helperAcneBitmap.recycle();

        // Prepare Mask
        Bitmap maskBitmap = Bitmap.createScaledBitmap(mMaskBitmap, circleRadius * 4, circleRadius * 4, true);

        // Drawing on it with a Canvas needs a mutable bitmap; an immutable result is logged and
        // replaced by a mutable copy.
        if (!maskBitmap.isMutable()) {
            Answers.getInstance().logCustom(new CustomEvent("Acne mask is not mutable"));
            Bitmap temp = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
            maskBitmap.recycle();
            maskBitmap = temp;
        }

        // The 2r patch is stretched to the size of the filtered crop so it covers the whole mask.
        Bitmap scaledAcneBitmap = Bitmap.createScaledBitmap(acneBitmap, filteredImage.getWidth(), filteredImage.getHeight(), true);

        Canvas canvas = new Canvas(maskBitmap);
        // With SRC_IN the patch replaces the mask's colours only where the mask is opaque.
        canvas.drawBitmap(scaledAcneBitmap, 0, 0, mPaint);

        // Clear resources
        scaledAcneBitmap.recycle();
        acneBitmap.recycle();

        // Process mask
        mCanvas.drawBitmap(filteredImage, x1, y1, mSimplePaint);
        mCanvas.drawBitmap(maskBitmap, x1, y1, mSimplePaint);

        // Clear resources
        filteredImage.recycle();
        maskBitmap.recycle();
    }

    /**
     * Works on a copy, so the caller's bitmap is untouched; after the OpenCV gray conversion the
     * red, green and blue values are equal, so the red channel alone stands for brightness.
     */
    private Bitmap getGrayScaleBitmap(Bitmap bitmap) {
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    /**
     * Mean absolute red difference scaled to 0–1: if every pixel differs by 51, the score is 0.2.
     * Only the grayscale copy of the skin patch is recycled here, so the caller still owns the
     * original. Both bitmaps must be the same size.
     */
    private double getPercentageDifference(Bitmap acneBitmap, Bitmap helperSkinBitmap) {
        helperSkinBitmap = getGrayScaleBitmap(helperSkinBitmap);
        int[] acneBitmapPixels = new int[acneBitmap.getWidth() * acneBitmap.getHeight()];
        int[] skinBitmapPixels = new int[acneBitmap.getWidth() * acneBitmap.getHeight()];
        acneBitmap.getPixels(acneBitmapPixels, 0, acneBitmap.getWidth(), 0, 0, acneBitmap.getWidth(), acneBitmap.getHeight());
        helperSkinBitmap.getPixels(skinBitmapPixels, 0, helperSkinBitmap.getWidth(), 0, 0, helperSkinBitmap.getWidth(), helperSkinBitmap.getHeight());
        helperSkinBitmap.recycle();
        double sum = 0;
        for (int i = 0; i < acneBitmapPixels.length; i++) {
            sum += Math.abs(Color.red(acneBitmapPixels[i]) - Color.red(skinBitmapPixels[i])) / 255.0;
        }
        return sum / acneBitmapPixels.length;
    }

    @Override
    public void loadResponse(Bitmap bitmap, int requisiteId, int currentId) {
        // Accepts only the bitmap undo is waiting for, and only while the tool is open; the id
        // arguments are not used.
        if (mPreLastBitmap == null && mCountOfRemovedAcne != -1) {
            mPreLastBitmap = bitmap;
        }
    }

    /**
     * One applied tap: its centre in bitmap pixels and the radius used, so redo and undo can
     * replay it exactly.
     */
    private class AcneHistory {
        float x;
        float y;
        int size;

        AcneHistory(float x, float y, int size) {
            this.x = x;
            this.y = y;
            this.size = size;
        }
    }

}
