package com.landatro.doctormrb.imagezoomcrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.utils.PhotoConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 头像裁剪界面: gets a picture from the camera or the gallery, as the "ACTION" extra asks
 * ("action-camera" or "action-gallery"), cuts the centred square out of it (at most 640 px a side)
 * and shows it. 确定 saves it as a JPEG in the app's cache and returns its path as "image-path"
 * with RESULT_OK; cancelling at any step, or a picture that cannot be read, returns
 * RESULT_CANCELED with a Chinese "error_msg".
 */
public class ImageCropActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int MAX_SIZE = 640;
    private static final String KEY_SOURCE = "source_uri";

    private String action;
    /**
     * The picture being cropped; kept across a restart so the preview can be rebuilt.
     */
    private Uri sourceUri;
    private Bitmap croppedBitmap;
    private ImageView previewImage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_crop;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        previewImage = (ImageView) findViewById(R.id.iv_crop_preview);
        findViewById(R.id.btn_crop_cancel).setOnClickListener(this);
        findViewById(R.id.btn_crop_confirm).setOnClickListener(this);
        action = getIntent().getStringExtra("ACTION");
        if (savedInstanceState == null) {
            pickImage();
        } else {
            sourceUri = savedInstanceState.getParcelable(KEY_SOURCE);
            if (sourceUri != null) {
                showCrop(sourceUri);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_SOURCE, sourceUri);
    }

    /**
     * The camera writes to temp_photo.jpg in the storage root; the photo popup deletes the old one
     * before this screen opens.
     */
    private File getCameraFile() {
        return new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
    }

    private void pickImage() {
        try {
            if (PhotoConstants.PhotoIntent.ACTION_CAMERA.equals(action)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile()));
                startActivityForResult(intent, REQUEST_CAMERA);
            } else if (PhotoConstants.PhotoIntent.ACTION_GALLERY.equals(action)) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                if (intent.resolveActivity(getPackageManager()) == null) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                }
                startActivityForResult(intent, REQUEST_GALLERY);
            } else {
                fail("无法获取图片");
            }
        } catch (Exception e) {
            // No camera or gallery app, or the camera permission is missing.
            fail(PhotoConstants.PhotoIntent.ACTION_CAMERA.equals(action) ? "无法打开相机" : "无法打开相册");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return;
        }
        if (resultCode != RESULT_OK) {
            fail(requestCode == REQUEST_CAMERA ? "已取消拍照" : "已取消选择图片");
            return;
        }
        Uri uri = null;
        if (requestCode == REQUEST_CAMERA) {
            File file = getCameraFile();
            if (file.length() > 0) {
                uri = Uri.fromFile(file);
            }
        } else if (data != null) {
            uri = data.getData();
        }
        if (uri == null) {
            fail("无法读取图片");
            return;
        }
        showCrop(uri);
    }

    private void showCrop(Uri uri) {
        croppedBitmap = cropSquare(uri);
        if (croppedBitmap == null) {
            fail("无法读取图片");
            return;
        }
        sourceUri = uri;
        previewImage.setImageBitmap(croppedBitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_crop_confirm:
                saveAndReturn();
                break;
            case R.id.btn_crop_cancel:
                fail("已取消");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        fail("已取消");
    }

    private void saveAndReturn() {
        if (croppedBitmap == null) {
            return;
        }
        File dir = getExternalCacheDir();
        if (dir == null) {
            dir = getCacheDir();
        }
        File file = new File(dir, "crop_head.jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            fail("图片保存失败");
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        Intent result = new Intent();
        result.putExtra(PhotoConstants.PhotoIntent.IMAGE_PATH_EXTRA, file.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }

    private void fail(String message) {
        Intent result = new Intent();
        result.putExtra("error_msg", message);
        setResult(RESULT_CANCELED, result);
        finish();
    }

    /**
     * Decodes the picture no larger than needed, turns it upright and cuts out the centred
     * square, scaled down to MAX_SIZE when bigger. Null when it cannot be decoded.
     */
    private Bitmap cropSquare(Uri uri) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(uri, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
        while (shortSide / (sample * 2) >= MAX_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source = decode(uri, options);
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Matrix matrix = new Matrix();
        if (size > MAX_SIZE) {
            float scale = (float) MAX_SIZE / size;
            matrix.postScale(scale, scale);
        }
        matrix.postRotate(readRotation(uri));
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size, matrix, true);
        if (square != source) {
            source.recycle();
        }
        return square;
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The EXIF rotation of the picture in degrees; 0 when unknown.
     */
    private int readRotation(Uri uri) {
        InputStream in = null;
        try {
            ExifInterface exif;
            if ("file".equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = getContentResolver().openInputStream(uri);
                if (in == null) {
                    return 0;
                }
                exif = new ExifInterface(in);
            } else {
                return 0;
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
