/*
 * Reads an image file at reduced size and encodes bitmaps as JPEG bytes; the two can be chained,
 * since bitmapToBytes accepts the null that a failed decode returns.
 */
package com.landatro.doctormrb.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 图片处理
 */
public class ImageUtil {

    /**
     * 缩略图的目标边长（px）
     */
    private static final int THUMBNAIL_SIZE = 200;

    /**
     * 按 2 的幂缩小解码图片，使较短的一边不小于约 200px；文件无法解码时返回 null
     */
    public static Bitmap getThumbnail(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the image size is read into outWidth and outHeight,
        // and no pixels are allocated.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int inSampleSize = 1;
        int shortSide = Math.min(options.outWidth, options.outHeight);
        // Example: a 1000x3000 image has a short side of 1000; 500 and 250 are still at least 200
        // but 125 is not, so inSampleSize ends at 4 and the short side decodes to 250. An
        // unreadable file leaves the sizes at -1, so the loop never runs and the second decode
        // returns null.
        while (shortSide / (inSampleSize * 2) >= THUMBNAIL_SIZE) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * 位图压缩为 JPEG 字节（质量 80）；bitmap 为 null 时返回 null
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        return bos.toByteArray();
    }
}
