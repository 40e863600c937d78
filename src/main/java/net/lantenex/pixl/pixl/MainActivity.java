/*
 * Picks a photo at start, saves it as main_0.png and shows it, then answers the shared buttons.
 * Undo and redo move mIdRequisite and load main_N.png through CapturePhotoUtils, whose answer
 * comes back to loadResponse on the main thread. Share adds mBitmap to the gallery, and the tool
 * buttons build a tool around mBitmap. isBlocked makes opening a tool and back do nothing while a
 * tool's effect loads; otherwise back finishes from the home menu or goes to the open tool.
 */
package net.lantenex.pixl.pixl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lantenex.pixl.pixl.effects.drawing.Details;
import net.lantenex.pixl.pixl.effects.drawing.Sharpen;
import net.lantenex.pixl.pixl.effects.drawing.Smooth;
import net.lantenex.pixl.pixl.effects.drawing.Whiten;
import net.lantenex.pixl.pixl.effects.touching.Acne;

import org.opencv.android.OpenCVLoader;

/**
 * Home screen: opens a photo, keeps its edit history as main_N.png and opens the tools, which take
 * over the shared buttons and hand them back when they close.
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, CapturePhotoUtils.PhotoLoadResponse {

    /**
     * Lets back reach the open tool: onBackPressed calls it on mTool whenever the home menu is
     * hidden.
     */
    public interface BackPressed {
        void onBackPressed();
    }

    private static final int PICK_PHOTO = 1;

    public View mLoading, mUndoButton, mRedoButton, mShare, mBack, mBefore, mTopUtils;
    /**
     * While true, openTool and onBackPressed return at once; openTool sets it for all tools except
     * acne.
     */
    public boolean isBlocked;
    /**
     * Index of the main_N.png shown, of the newest one, and of the one asked for by undo or redo.
     */
    public int mIdCurrent, mIdLast, mIdRequisite;

    private ScaleImage mScaleImage;
    private View mMenuHome;
    /**
     * mBitmap is the mutable picture being edited and shown; mOpenedBitmap is an immutable copy of
     * the photo as picked, shown by the before button.
     */
    private Bitmap mBitmap, mOpenedBitmap;
    private BackPressed mTool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        OpenCVLoader.initDebug();

        mScaleImage = findViewById(R.id.mScaleImage);
        mLoading = findViewById(R.id.mLoading);
        mUndoButton = findViewById(R.id.mUndoButton);
        mRedoButton = findViewById(R.id.mRedoButton);
        mShare = findViewById(R.id.mShare);
        mBack = findViewById(R.id.mBack);
        mBefore = findViewById(R.id.mBefore);
        mTopUtils = findViewById(R.id.mTopUtils);
        mMenuHome = findViewById(R.id.menuHome);

        mUndoButton.setOnClickListener(this);
        mRedoButton.setOnClickListener(this);
        mShare.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mBefore.setOnTouchListener(this);
        // The five tool buttons have no case of their own in onClick, so they reach openTool
        // through its default branch.
        for (int id : new int[]{R.id.details, R.id.sharpen, R.id.smooth, R.id.whiten, R.id.acne}) {
            findViewById(id).setOnClickListener(this);
        }

        // The picker opens at once on every create, and its answer arrives in onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inMutable = true;
        try (InputStream stream = getContentResolver().openInputStream(data.getData());
             FileOutputStream out = openFileOutput("main_0.png", Context.MODE_PRIVATE)) {
            mBitmap = BitmapFactory.decodeStream(stream, null, opt);
            // Written losslessly at full quality, main_0.png is the first step of the history that
            // undo can return to.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AppUncaughtException(e);
        }
        // A separate copy, so later changes to mBitmap leave the before image as it was picked.
        mOpenedBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        mScaleImage.setImageBitmap(mBitmap);
    }

    public void sendEvent(String name) {
        Answers.getInstance().logCustom(new CustomEvent(name));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mUndoButton:
                // Example: from mIdRequisite 2 it becomes 1, and main_1.png is asked for with
                // requisiteId 2 and currentId 1. If that file can't be decoded, loadResponse puts
                // mIdRequisite back to 2. The check is on mIdRequisite rather than mIdCurrent, so
                // fast taps keep stepping before earlier loads arrive.
                if (mIdRequisite > 0) {
                    mIdRequisite--;
                    CapturePhotoUtils.getBitmapFromDisk(mIdRequisite + 1, mIdRequisite, "main_" + mIdRequisite + ".png", this, this);
                    sendEvent("Main - Back");
                }
                break;
            case R.id.mRedoButton:
                // Redo stops at mIdLast, the newest saved step; the step it left is passed as
                // requisiteId so a failed read can return to it.
                if (mIdRequisite < mIdLast) {
                    mIdRequisite++;
                    CapturePhotoUtils.getBitmapFromDisk(mIdRequisite - 1, mIdRequisite, "main_" + mIdRequisite + ".png", this, this);
                    sendEvent("Main - Forward");
                }
                break;
            case R.id.mShare:
                share();
                break;
            case R.id.mBack:
                finish();
                break;
            default:
                openTool(view.getId());
        }
    }

    private void openTool(int id) {
        if (isBlocked) {
            return;
        }
        // Acne opens without setting isBlocked, so nothing needs to clear the block for it.
        if (id == R.id.acne) {
            mTool = new Acne(mBitmap, this, mScaleImage);
            return;
        }
        // GeneralClass clears the block once the tool's effect is ready.
        isBlocked = true;
        switch (id) {
            case R.id.details:
                mTool = new Details(mBitmap, this, mScaleImage);
                break;
            case R.id.sharpen:
                mTool = new Sharpen(mBitmap, this, mScaleImage);
                break;
            case R.id.smooth:
                mTool = new Smooth(mBitmap, this, mScaleImage);
                break;
            case R.id.whiten:
                mTool = new Whiten(mBitmap, this, mScaleImage);
                break;
        }
    }

    private void share() {
        // insertImage adds mBitmap to the device's images and returns the new item's address as a
        // string, which becomes the shared stream.
        String url = MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap, getString(R.string.app_name), null);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        startActivity(Intent.createChooser(intent, null));
        sendEvent("Main - Share");
    }

    @Override
    public void loadResponse(Bitmap bitmap, int requisiteId, int currentId) {
        // A failed read undoes the step that asked for it by restoring requisiteId.
        if (bitmap == null) {
            mIdRequisite = requisiteId;
        } else if (currentId == mIdRequisite) {
            mBitmap = bitmap;
            mIdCurrent = currentId;
            mScaleImage.setImageBitmap(mBitmap);
        } else {
            bitmap.recycle();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScaleImage.setImageBitmap(mOpenedBitmap);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mScaleImage.setImageBitmap(mBitmap);
                break;
        }
        // Returning true on the down keeps the up and cancel of the same press coming to this
        // listener.
        return true;
    }

    @Override
    public void onBackPressed() {
        if (isBlocked) {
            return;
        }
        if (mMenuHome.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            mTool.onBackPressed();
        }
    }
}
