/*
 * Runs an interactive brush over the photo: strokes paint mEffect through a BitmapShader, or
 * erase, into mCurrentBitmap, which is shown as a layer above the original with adjustable alpha.
 * Each finished stroke saves the whole layer as tool_N.jpg with its alpha encoded as gray. Undo
 * and redo reload those files through CapturePhotoUtils, whose result arrives in loadResponse and
 * is decoded back into the layer. mIdCurrent, mIdLast and mIdRequisite track the shown, newest and
 * requested states. Done merges the layer into the original and records main_N.png in the
 * activity's history, Cancel and back discard the work, and both end in close, which hands
 * listeners back to the activity.
 */
package net.lantenex.pixl.pixl.effects.drawing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.FileOutputStream;

import net.lantenex.pixl.pixl.CapturePhotoUtils;
import net.lantenex.pixl.pixl.MainActivity;
import net.lantenex.pixl.pixl.R;
import net.lantenex.pixl.pixl.ScaleImage;

public class GeneralClass implements ScaleImage.TouchInterface, View.OnClickListener, CapturePhotoUtils.PhotoLoadResponse {
    private ScaleImage mScaleImage;
    /**
     * mCurrentPaint points at whichever of mDrawPaint or mEraserPaint is in use; mRedPaint,
     * mEncodePaint and mDecodePaint only filter colours for the mask overlay and the stroke files.
     */
    private Paint mDrawPaint, mEraserPaint, mSimplePaint = new Paint(), mRedPaint, mDecodePaint, mEncodePaint, mCurrentPaint;
    private float lastX, lastY;
    private boolean isDrawing, isMoved;
    private Canvas mCanvas, mMaskCanvas;
    private Bitmap mEffect, mCurrentBitmap, mOriginalBitmap;
    /**
     * Index 0 is the original, 1 the painted layer mCurrentBitmap, 2 the red mask overlay flashed
     * on tool switches.
     */
    private BitmapDrawable mLayers[] = new BitmapDrawable[3];
    private LinearLayout mToolDraw, mToolErase, mToolMenu;
    private FrameLayout mCancelButton, mDoneButton;
    private ConstraintLayout mBottomUtils;
    private MainActivity mActivity;
    /**
     * mIdCurrent is the state shown in the layer, mIdLast the newest tool_ file, and mIdRequisite
     * the state undo or redo last asked for, which can run ahead of mIdCurrent while loads are
     * pending; state 0 is the empty layer and has no file.
     */
    private int maxSizeOfBitmap, mIdCurrent, mIdLast, mIdRequisite, MAX_ALPHA, alpha;
    private SeekBar mSeekBar;
    private ObjectAnimator mAlphaAnim;
    private String mNameOfTool;

    GeneralClass(Bitmap original, Bitmap effect, MainActivity activity, ScaleImage imageView, int maxAlpha, LinearLayout drawTool, LinearLayout eraserTool, LinearLayout menuTool) {
        mOriginalBitmap = original;
        mEffect = effect;
        mActivity = activity;
        mScaleImage = imageView;
        MAX_ALPHA = maxAlpha;
        alpha = MAX_ALPHA;
        mToolDraw = drawTool;
        mToolErase = eraserTool;
        mToolMenu = menuTool;
        onCreate();
    }

    /**
     * Builds paints, layers and listeners, then swaps the activity's screen to the tool's controls
     * and hides the loading view last.
     */
    private void onCreate() {
        TextView nameOfTool = mActivity.findViewById(R.id.nameOfTool);
        mNameOfTool = nameOfTool.getText().toString();

        // Analytics names use the title read from nameOfTool, which Details set just before.
        mActivity.sendEvent("Tool - open");
        mActivity.sendEvent(mNameOfTool +" - open");

        mSeekBar = mActivity.findViewById(R.id.mSeekBar);
        mBottomUtils = mActivity.findViewById(R.id.mBottomUtils);
        mCancelButton = mActivity.findViewById(R.id.mCancelButton);
        mDoneButton = mActivity.findViewById(R.id.mDoneButton);

        mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Strokes copy the pixels of mEffect at the same position, so drawing reveals the effect
        // rather than a colour; REPEAT only matters outside the bitmap's bounds.
        mDrawPaint.setShader(new BitmapShader(mEffect, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        mDrawPaint.setStyle(Paint.Style.STROKE);
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);

        mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR makes erased pixels fully transparent, uncovering the original below.
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mEraserPaint.setStyle(Paint.Style.STROKE);
        mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
        mEraserPaint.setStrokeCap(Paint.Cap.ROUND);

        mRedPaint = new Paint();
        // Each row gives one output channel as R, G, B, A weights plus an offset: the output is
        // pure red that keeps the source alpha, so painted areas show in red by their coverage.
        ColorMatrix rMatrix = new ColorMatrix(new float[]{
                0, 0, 0, 0, 255,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 1, 0});
        mRedPaint.setColorFilter(new ColorMatrixColorFilter(rMatrix));

        mDecodePaint = new Paint();
        // DST_IN keeps the destination only as far as this paint's output alpha; the matrix turns
        // the source's red channel into alpha and the colour into white, so a gray of 128 keeps
        // about half of a pixel.
        mDecodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        rMatrix = new ColorMatrix(new float[]{
                0, 0, 0, 0, 255,
                0, 0, 0, 0, 255,
                0, 0, 0, 0, 255,
                1, 0, 0, 0, 0});
        mDecodePaint.setColorFilter(new ColorMatrixColorFilter(rMatrix));

        mEncodePaint = new Paint();
        // Copies alpha into R, G and B at full opacity: a pixel with alpha 200 becomes opaque gray
        // 200, which a JPEG can store although it has no alpha channel.
        rMatrix = new ColorMatrix(new float[]{
                0, 0, 0, 1, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 255});
        mEncodePaint.setColorFilter(new ColorMatrixColorFilter(rMatrix));

        mCurrentPaint = mDrawPaint;

        // Starts fully transparent, so before any stroke layer 1 covers nothing.
        mCurrentBitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(),
                mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Bitmap currentMask = Bitmap.createBitmap(mOriginalBitmap.getWidth(),
                mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // Longest side, the base for the brush width in touch.
        maxSizeOfBitmap = Math.max(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());

        mCanvas = new Canvas(mCurrentBitmap);
        mMaskCanvas = new Canvas(currentMask);

        mLayers[0] = new BitmapDrawable(mActivity.getResources(), mOriginalBitmap);
        mLayers[1] = new BitmapDrawable(mActivity.getResources(), mCurrentBitmap);
        mLayers[2] = new BitmapDrawable(mActivity.getResources(), currentMask);
        LayerDrawable layerDrawable = new LayerDrawable(mLayers);

        mScaleImage.setImageDrawable(layerDrawable);
        mScaleImage.setOnTouchInterface(this);

        // Undo and redo are redirected here until close hands them back to the activity.
        mActivity.mUndoButton.setOnClickListener(this);
        mActivity.mRedoButton.setOnClickListener(this);

        mToolErase.setOnClickListener(this);
        mToolDraw.setOnClickListener(this);

        mCancelButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps progress onto 0..MAX_ALPHA: with MAX_ALPHA 220, progress 50 gives
                    // round(110.0) = 110. Only user changes apply, so setProgress(100) in close
                    // leaves the layer alone.
                    alpha =  Math.round(progress * MAX_ALPHA / 100f);
                    mLayers[1].setAlpha(alpha);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mActivity.mBefore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Holding the before button hides the painted layer, and release or cancel
                        // restores the seek-bar alpha; returning true consumes the events so the
                        // release arrives here.
                        mLayers[1].setAlpha(0);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mLayers[1].setAlpha(alpha);
                        break;
                }
                return true;
            }
        });

        // Fades the mask out again; it runs 200 ms after the fade-in ends, giving a 200 ms rise to
        // 70, a 200 ms hold and a 200 ms fall.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ObjectAnimator.ofInt(mLayers[2], "alpha", 0).setDuration(200).start();
            }
        };
        mAlphaAnim = ObjectAnimator.ofInt(mLayers[2], "alpha", 70).setDuration(200);
        mAlphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mScaleImage.postDelayed(runnable, 200);
            }
        });

        mToolDraw.setSelected(true);
        mToolErase.setSelected(false);

        // Share and back stop responding while the tool is open; close gives both back to the
        // activity.
        mActivity.mShare.setOnClickListener(null);
        mActivity.mBack.setOnClickListener(null);
        mActivity.mTopUtils.setVisibility(View.GONE);
        mLayers[1].setAlpha(MAX_ALPHA);
        mLayers[2].setAlpha(0);
        mSeekBar.setVisibility(View.VISIBLE);

        mActivity.findViewById(R.id.menuHome).setVisibility(View.GONE);
        mActivity.findViewById(R.id.saveCloseContainer).setVisibility(View.VISIBLE);
        mToolMenu.setVisibility(View.VISIBLE);

        mActivity.isBlocked = false;
        mActivity.mLoading.setVisibility(View.GONE);
    }

    /**
     * Ends the tool either way: deletes the tool_ files, frees both layer bitmaps and restores the
     * activity's listeners and views. save must finish its merge before calling it.
     */
    private void close(boolean save) {
        // Stroke files are numbered from 1 up to mIdLast; state 0 has none, so deleting tool_0
        // just finds no file.
        for (int i = 0; i <= mIdLast; i++) {
            mActivity.deleteFile("tool_" + i + ".jpg");
        }
        // A value of -1 tells stroke-saving threads still running to delete the file they just
        // wrote, and loadResponse to drop a late load.
        mIdCurrent = -1;
        // After these recycles nothing may draw into mCanvas or mMaskCanvas.
        mCurrentBitmap.recycle();
        mLayers[2].getBitmap().recycle();

        mToolDraw.setOnClickListener(null);
        mToolErase.setOnClickListener(null);

        mScaleImage.setOnTouchInterface(null);

        mActivity.mUndoButton.setOnClickListener(mActivity);
        mActivity.mRedoButton.setOnClickListener(mActivity);

        mCancelButton.setOnClickListener(null);
        mDoneButton.setOnClickListener(null);

        mSeekBar.setOnSeekBarChangeListener(null);
        mActivity.mShare.setOnClickListener(mActivity);
        mActivity.mBack.setOnClickListener(mActivity);
        mActivity.mBefore.setOnTouchListener(mActivity);

        // Drops the layer drawable; after save, mOriginalBitmap already holds the merged result.
        mScaleImage.setImageBitmap(mOriginalBitmap);

        mSeekBar.setVisibility(View.GONE);
        // Resets the slider so the next tool starts at full strength.
        mSeekBar.setProgress(100);
        mActivity.mTopUtils.setVisibility(View.VISIBLE);

        mActivity.findViewById(R.id.saveCloseContainer).setVisibility(View.GONE);
        mToolMenu.setVisibility(View.GONE);

        mActivity.findViewById(R.id.menuHome).setVisibility(View.VISIBLE);

        if (save) {
            mActivity.sendEvent("Tool - V");
            mActivity.sendEvent( mNameOfTool + "  - V");
        }else{
            mActivity.sendEvent("Tool - X");
            mActivity.sendEvent( mNameOfTool + "  - X");
        }
    }

    private void save() {
        // Appends to the activity's main history and drops redo states past it: with current 2 and
        // last 4, current becomes 3, main_3 and main_4 are deleted, and last becomes 3.
        mActivity.mIdCurrent++;
        if (mActivity.mIdCurrent <= mActivity.mIdLast) {
            for (int i = mActivity.mIdCurrent; i <= mActivity.mIdLast; i++) {
                mActivity.deleteFile("main_" + i + ".png");
            }
        }
        mActivity.mIdLast = mActivity.mIdCurrent;
        mActivity.mIdRequisite = mActivity.mIdCurrent;

        // Merges the painted layer into the original at the seek-bar opacity, so mOriginalBitmap
        // must be mutable.
        mSimplePaint.setAlpha(alpha);
        Canvas canvas = new Canvas(mOriginalBitmap);
        canvas.drawBitmap(mCurrentBitmap, 0, 0, mSimplePaint);

        String currentName = "main_" + mActivity.mIdCurrent + ".png";
        // The PNG is written on a worker thread; close runs without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream stream = mActivity.openFileOutput(currentName, Context.MODE_PRIVATE)) {
                    mOriginalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (Exception e) {
                    Log.d("My", "Error (save Bitmap): " + e.getMessage());
                }
            }
        }).start();
        close(true);
    }

    @Override
    public void touch(int mode, float touchX, float touchY, float zoom) {
        switch (mode) {
            case MotionEvent.ACTION_DOWN:
                // Width follows image size and shrinks with zoom. For example, a 2000 px side at
                // zoom 1 gives 100, and at zoom 2 gives 50.
                float strokeWidth = maxSizeOfBitmap / (20 * zoom);
                // The paint is rebuilt only when the width changes, for example after zooming; the
                // SOLID blur adds a soft halo of half the width around each stroke.
                if (strokeWidth != mCurrentPaint.getStrokeWidth()) {
                    mCurrentPaint.setStrokeWidth(strokeWidth);
                    mCurrentPaint.setMaskFilter(new BlurMaskFilter(
                            strokeWidth / 2, BlurMaskFilter.Blur.SOLID));
                }
                // Bottom controls are hidden for the length of a stroke and shown again on
                // ACTION_UP.
                mBottomUtils.setVisibility(View.INVISIBLE);
                lastX = touchX;
                lastY = touchY;
                isDrawing = true;
                isMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves without a preceding DOWN are ignored. Each move draws one segment from the
                // last point, so a tap with no move draws nothing and adds no undo state.
                if (isDrawing) {
                    isMoved = true;
                    mCanvas.drawLine(lastX, lastY, touchX, touchY, mCurrentPaint);
                    lastX = touchX;
                    lastY = touchY;
                    mLayers[1].invalidateSelf();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isMoved) {
                    // A stroke becomes the state after mIdCurrent and discards redo files: with
                    // current 2 and last 5 it becomes 3, tool_3 to tool_5 are deleted, and the
                    // worker then writes tool_3 afresh.
                    for (int i = ++mIdCurrent; i <= mIdLast; i++) {
                        mActivity.deleteFile("tool_" + i + ".jpg");
                    }

                    mIdLast = mIdCurrent;
                    mIdRequisite = mIdCurrent;

                    // The scratch bitmap is allocated and filled on the UI thread, saved on the
                    // worker, then recycled back on the UI thread.
                    final Bitmap bitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    // Store the stroke mask as a grayscale image of its alpha
                    new Canvas(bitmap).drawBitmap(mCurrentBitmap, 0, 0, mEncodePaint);
                    final String currentName = "tool_" + mIdCurrent + ".jpg";
                    final Handler handler = new Handler();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try (FileOutputStream stream = mActivity.openFileOutput(currentName, Context.MODE_PRIVATE)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                if (mIdCurrent == -1) {
                                    mActivity.deleteFile(currentName);
                                }
                            } catch (Exception e) {
                                Log.d("My", "Error (save Bitmap): " + e.getMessage());
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bitmap.recycle();
                                }
                            });
                        }
                    }).start();
                }
                mBottomUtils.setVisibility(View.VISIBLE);
                isDrawing = false;
                break;
        }
    }

    private void showMask() {
        // The overlay is redrawn from the layer's alpha on every call; a fade-in already under way
        // is not restarted.
        mMaskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mMaskCanvas.drawBitmap(mCurrentBitmap, 0, 0, mRedPaint);
        mLayers[2].invalidateSelf();
        if (!mAlphaAnim.isStarted()) {
            mAlphaAnim.start();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mUndoButton:
                // Undo needs at least one stroke state. From state 2 or above it requests the
                // previous file, and the move only takes effect in loadResponse; from state 1 it
                // clears straight to the empty layer, which has no file.
                if (mIdRequisite >= 1) {
                    mActivity.sendEvent("Tool - Back");
                    mActivity.sendEvent( mNameOfTool + " - Back");
                    if (mIdRequisite > 1) {
                        mIdRequisite--;
                        String currentName = "tool_" + mIdRequisite + ".jpg";
                        // Passes the state being left and the state to load, so loadResponse can
                        // tell the direction of the move.
                        CapturePhotoUtils.getBitmapFromDisk(mIdRequisite + 1, mIdRequisite, currentName, this, mActivity);
                        break;
                    }
                    mIdRequisite = 0;
                    mIdCurrent = 0;
                    mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mLayers[1].invalidateSelf();
                }
                break;
            case R.id.mRedoButton:
                // mIdRequisite advances at once, so repeated taps keep stepping ahead while
                // earlier loads are still pending.
                if (mIdRequisite < mIdLast) {
                    mIdRequisite++;
                    String currentName = "tool_" + mIdRequisite + ".jpg";
                    CapturePhotoUtils.getBitmapFromDisk(mIdRequisite - 1, mIdRequisite, currentName, this, mActivity);
                    mActivity.sendEvent("Tool - Forward");
                    mActivity.sendEvent( mNameOfTool + " - Forward");
                }
                break;
            case R.id.mCancelButton:
                close(false);
                break;
            case R.id.mDoneButton:
                save();
                break;
            default:
                // Any other clicked view is a tool button; a view other than mToolDraw is taken as
                // the eraser.
                if (view.equals(mToolDraw)) {
                    mCurrentPaint = mDrawPaint;
                    mToolErase.setSelected(false);
                    mToolDraw.setSelected(true);
                } else {
                    mCurrentPaint = mEraserPaint;
                    mToolDraw.setSelected(false);
                    mToolErase.setSelected(true);
                }
                // Either choice flashes the red overlay of the painted area.
                showMask();
        }
    }

    public void onBackPressed() {
        close(false);
    }

    @Override
    public void loadResponse(Bitmap bitmap, int requisiteId, int currentId) {
        // With no bitmap nothing is drawn, and mIdRequisite is set to requisiteId.
        if (bitmap != null) {
            // A load is applied only if the tool is open and the load still moves in its direction
            // past the current state; otherwise it is stale and dropped.
            if (mIdCurrent != -1 && ((currentId > requisiteId && mIdCurrent < currentId)
                    || (currentId < requisiteId && currentId < mIdCurrent))) {
                // Rebuilds the layer from the saved mask: mEffect is painted across the whole
                // layer, then DST_IN with the decoded gray keeps it only where the stroke had
                // coverage, so erased areas come back transparent.
                mCanvas.drawBitmap(mEffect, 0, 0, mSimplePaint);
                mCanvas.drawBitmap(bitmap, 0, 0, mDecodePaint);
                mLayers[1].invalidateSelf();
                mIdCurrent = currentId;
                mIdRequisite = currentId;
            }
            // Recycled whether the result was applied or dropped.
            bitmap.recycle();
        } else {
            mIdRequisite = requisiteId;
        }
    }
}
