/*
 * Runs in three steps: onCreate makes the target file and starts the camera, onSaveInstanceState
 * keeps the file path, and onActivityResult checks the file and sets the result. Whatever happens,
 * the activity ends with finish, either with the one-path list or through cancel.
 */
package com.landatro.doctormrb.activity.mine.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 拍照界面: has no screen of its own. It asks the camera app for one picture, written to a new
 * file in the camera cache directory, and hands the file's path back to its caller as the
 * "filelist" extra (an ArrayList of paths). Any failure or cancel finishes with RESULT_CANCELED.
 */
public class CameraActivity extends BaseActivity {

    private static final int REQUEST_CAPTURE = 1;
    private static final String KEY_PHOTO_PATH = "photo_path";

    /**
     * Kept across a restart, since the camera app may push this activity out of memory.
     */
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
            // A restored instance is already waiting for the camera result, so it must not create
            // another file or start the camera again.
            return;
        }
        File photoFile = FileUtils.createImageFile(this);
        // A null file means no place to write the picture, and the activity ends at once.
        if (photoFile == null) {
            AppUtils.showToast("请插入存储卡！");
            cancel();
            return;
        }
        photoPath = photoFile.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Asks the camera app to write the full picture into this file instead of returning a
        // thumbnail in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (Exception e) {
            // No camera app, or the camera permission was taken away.
            AppUtils.showToast("未检测到相机");
            cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PHOTO_PATH, photoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        File photoFile = photoPath == null ? null : new File(photoPath);
        // The result code alone is not trusted: the file must also exist with some content, since
        // length is 0 for a missing file.
        if (resultCode == RESULT_OK && photoFile != null && photoFile.length() > 0) {
            // Lets the gallery see the new picture.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photoFile)));
            ArrayList<String> fileList = new ArrayList<>();
            fileList.add(photoPath);
            Intent result = new Intent();
            result.putStringArrayListExtra("filelist", fileList);
            setResult(RESULT_OK, result);
            finish();
        } else {
            // The camera app leaves an empty file behind when nothing was taken.
            if (photoFile != null && photoFile.exists() && photoFile.length() == 0) {
                // Only an empty file is removed; a file with content is kept even when the result
                // was not RESULT_OK.
                photoFile.delete();
            }
            cancel();
        }
    }

    private void cancel() {
        // The caller gets no intent data in this case, so it must check the result code before
        // reading "filelist".
        setResult(RESULT_CANCELED);
        finish();
    }
}
