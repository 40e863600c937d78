package net.lantenex.pixl.pixl;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the photo fitted in the view. Two fingers zoom (not below the fit) and move it; one finger
 * goes to the TouchInterface in photo pixels.
 */
public class ScaleImage extends ImageView {

    /**
     * mode is MotionEvent.ACTION_DOWN, ACTION_MOVE or ACTION_UP; x and y are photo pixels; zoom
     * is relative to the fit.
     */
    public interface TouchInterface {
        void touch(int mode, float x, float y, float zoom);
    }

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private TouchInterface mTouchInterface;
    /**
     * Reused by getScale so reading the matrix allocates nothing.
     */
    private final float[] mValues = new float[9];
    /**
     * mMinScale stays 1 until a drawable has been fitted to a laid-out view.
     */
    private float mMinScale = 1, mFocusX, mFocusY;
    /**
     * Size of the drawable the fit was worked out for. A drawable of another size triggers a new
     * fit.
     */
    private int mFittedWidth, mFittedHeight;
    private boolean isOneFinger;

    public ScaleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX, mMatrix alone places the drawable, and the inverse in sendInPhoto maps back
        // to photo pixels.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // The focus is kept so each step scales about the last focus and then pans by how
                // far it moved.
                mFocusX = detector.getFocusX();
                mFocusY = detector.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Shrinking stops at the fit. For example, at scale 0.6 with a fit of 0.5, a
                // factor of 0.7 becomes 0.5 / 0.6 ≈ 0.83, landing on 0.5. Zooming in has no limit.
                float factor = Math.max(detector.getScaleFactor(), mMinScale / getScale());
                mMatrix.postScale(factor, factor, mFocusX, mFocusY);
                // Moving both fingers together pans the photo.
                mMatrix.postTranslate(detector.getFocusX() - mFocusX, detector.getFocusY() - mFocusY);
                mFocusX = detector.getFocusX();
                mFocusY = detector.getFocusY();
                setImageMatrix(mMatrix);
                return true;
            }
        });
        // A double tap and drag would zoom with one finger, which belongs to the tools.
        mScaleDetector.setQuickScaleEnabled(false);
    }

    public void setOnTouchInterface(TouchInterface touchInterface) {
        mTouchInterface = touchInterface;
    }

    /**
     * Screen pixels per photo pixel when the photo is fitted.
     */
    public float getCalculatedMinScale() {
        return mMinScale;
    }

    /**
     * Only uniform scales and translations are applied to mMatrix, so MSCALE_X is the zoom.
     */
    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The tools swap drawables of the same size, which keeps the zoom.
        if (drawable != null && (drawable.getIntrinsicWidth() != mFittedWidth || drawable.getIntrinsicHeight() != mFittedHeight)) {
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size refits the photo and drops any zoom.
        fit();
    }

    private void fit() {
        Drawable drawable = getDrawable();
        // Without a drawable or before layout there is nothing to fit. onSizeChanged or the next
        // setImageDrawable tries again.
        if (drawable == null || getWidth() == 0) {
            return;
        }
        mFittedWidth = drawable.getIntrinsicWidth();
        mFittedHeight = drawable.getIntrinsicHeight();
        // For example, a 320×200 photo in a 1080×1920 view: min(3.375, 9.6) = 3.375, so the photo
        // is 1080×675 with its top at (1920 − 675) / 2 = 622.5.
        mMinScale = Math.min((float) getWidth() / mFittedWidth, (float) getHeight() / mFittedHeight);
        mMatrix.setScale(mMinScale, mMinScale);
        mMatrix.postTranslate((getWidth() - mFittedWidth * mMinScale) / 2, (getHeight() - mFittedHeight * mMinScale) / 2);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, single-finger ones included, so it can track the start of
        // a pinch.
        mScaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            // A second finger turns the touch into a pinch, which ends the one-finger touch.
            if (isOneFinger) {
                isOneFinger = false;
                // The closing UP carries −1, −1, which is not a photo point.
                send(MotionEvent.ACTION_UP, -1, -1);
            }
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isOneFinger = true;
                sendInPhoto(MotionEvent.ACTION_DOWN, event);
                break;
            case MotionEvent.ACTION_MOVE:
                // After a pinch the remaining finger sends nothing until the next DOWN.
                if (isOneFinger) {
                    sendInPhoto(MotionEvent.ACTION_MOVE, event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isOneFinger) {
                    isOneFinger = false;
                    sendInPhoto(MotionEvent.ACTION_UP, event);
                }
                break;
        }
        return true;
    }

    private void sendInPhoto(int mode, MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        inverse.mapPoints(point);
        send(mode, point[0], point[1]);
    }

    private void send(int mode, float x, float y) {
        if (mTouchInterface != null) {
            // Zoom is 1 at the fit. For example, scale 5.4 over a fit of 3.375 gives 1.6.
            mTouchInterface.touch(mode, x, y, getScale() / mMinScale);
        }
    }
}
