/*
 * Reads, writes, sizes and deletes files, mostly under external storage. Its locations come from
 * path constants built from Environment when the class loads, and from StoragePaths, whose
 * camera-cache and APK-download directories are the ones measured and cleared here.
 * createImageFile names image files by millisecond timestamp, and getImageUri and saveImage both
 * return null when it cannot make the directory. Size methods sum a directory tree through
 * getFileSizeMb and round to one decimal megabyte. Clear methods remove trees through the
 * recursive deleteFile.
 */
package com.landatro.doctormrb.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
    /**
     * 图片缓存路径
     */
    public static final String IMAGE_CACHE_DIR = "/cache/images/";
    public static final int DEFAULT_FLAG = 1;
    /**
     * 系统储存路径
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/mobilemrb/";
    /**
     * 相机储存路径
     */
    public static final String CAMERA_DIR = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
    /**
     * 日志保存路径
     */
    public static String LOG_DIR = ROOT_DIR + "log/";
    /**
     * 日志文件
     */
    public static String LOG_FILE = LOG_DIR + "log.txt";

    /**
     * 从流中读取字节
     *
     * @param inStream
     * @return
     * @throws Exception
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Copies the stream in 1024-byte chunks until read returns -1, so the whole stream is held
        // in memory. The stream is closed after the loop, so callers must not reuse it.
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * SD卡是否已挂载
     */
    public static boolean isSdCardMounted() {
        // Because the state is compared with MEDIA_MOUNTED only, a read-only mount counts as not
        // mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 递归创建文件夹
     *
     * @param path 文件夹路径
     */
    public static void makeDirs(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // Nothing is returned, so a caller that needs the directory should confirm that it
            // exists afterwards.
            dir.mkdirs();
        }
    }

    /**
     * 从文件中读取字节
     *
     * @param path
     * @return
     */
    public static byte[] readFileBytes(String path) {
        // Null is returned both when the file is missing and when reading fails. An existing empty
        // file gives an empty array.
        byte[] buffer = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
                byte[] b = new byte[1000];
                int n;
                while ((n = fis.read(b)) != -1) {
                    bos.write(b, 0, n);
                }
                fis.close();
                bos.close();
                buffer = bos.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * 创建文件
     *
     * @param path 文件路径
     * @return
     */
    public static File createFile(String path) {
        // An existing file is returned unchanged. If createNewFile throws IOException, for example
        // because the parent directory is missing, the result is null.
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        return file;
    }

    public static Uri getImageUri(Context mContext) {
        // createImageFile returns null when the image directory cannot be made; so does this then.
        File imageFile = createImageFile(mContext);
        return imageFile == null ? null : Uri.fromFile(imageFile);
    }

    @SuppressLint("ShowToast")
    public static File createImageFile(Context mContext) {
        // Images go in the camera cache directory, the same one that getCameraCacheSize measures
        // and clearCameraCache deletes.
        String filePath = StoragePaths.getCameraCacheDir();

        File mediaStorageDir = new File(filePath);
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // This method returns null only when the directory is missing and mkdirs fails.
            // saveImage reports that case with a toast.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("camera-debug", "failed to create directory");
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        // Only a path is built here, for example IMG_20160329_133627045.jpg, and no file is
        // created. Two calls in the same millisecond give the same name.
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    /**
     * 删除文件或文件夹
     *
     * @param file
     */

    public static void deleteFile(File file) {
        // Children are deleted depth-first, so each directory is already empty when its own delete
        // runs. A missing file is only logged.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Logger.e("delete file no exists " + file.getAbsolutePath());
        }
    }

    /**
     * 取得文件大小
     *
     * @param file
     * @return 大小（MB）
     */

    public static double getFileSizeMb(File file) {

        // Each regular file's bytes are converted to MB by dividing by 1024 twice and then summed
        // over the tree. For example, 1572864 bytes gives 1.5.
        double sizeMb = 0;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                for (File childFile : children) {
                    sizeMb += getFileSizeMb(childFile);
                }
            } else {
                sizeMb += file.length() / 1024.0 / 1024.0;

            }
        } else {
            Logger.e("The file need to calculate size is not exist " + file.getAbsolutePath());
        }
        return sizeMb;
    }

    /**
     * 计算相机缓存数据大小 MB
     *
     * @return
     */


    public static double getCameraCacheSize() {
        String cameraFileCachePath = StoragePaths.getCameraCacheDir();
        File cameraCacheFile = new File(cameraFileCachePath);
        if (cameraCacheFile.exists()) {
            double result = getFileSizeMb(cameraCacheFile);
            // setScale(1, HALF_UP) rounds to one decimal, so 1.25 becomes 1.3 and 1.04 becomes
            // 1.0. A missing directory returns 0 below.
            BigDecimal bd = new BigDecimal(result);//保留一位小数
            return bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return 0;
    }

    public static void clearCameraCache() {
        String cameraFileCachePath = StoragePaths.getCameraCacheDir();
        File cameraCacheFile = new File(cameraFileCachePath);
        if (cameraCacheFile.exists()) {
            deleteFile(cameraCacheFile);
        }
    }

    // 获取APP缓存大小 M

    public static double getAppCacheSize(Context context) {

        double total = 0;
        File cacheDir = context.getCacheDir();
        if (cacheDir.exists()) {
            // Each directory is rounded before adding, so the total can differ from rounding the
            // combined size. For example, 0.04 and 0.04 give 0.0, not 0.1.
            double result = getFileSizeMb(cacheDir);
            BigDecimal bd = new BigDecimal(result);//保留一位小数
            double r = bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

            total += r;

        }
        // The external cache is counted only when storage is mounted read-write. clearAppCache
        // applies the same test.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File cacheAppDir = context.getExternalCacheDir();
            double result = getFileSizeMb(cacheAppDir);
            BigDecimal bd = new BigDecimal(result);//保留一位小数
            double r = bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            total += r;

        }

        return total;
    }

    public static void clearAppCache(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir.exists()) {
            // deleteFile removes the cache directory itself as well as its contents.
            deleteFile(cacheDir);
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File cacheExternalAppDir = context.getExternalCacheDir();
            deleteFile(cacheExternalAppDir);


        }

    }

    public static double getDownloadApkSize() {
        String downApkPath = StoragePaths.getApkDownloadDir();
        File file = new File(downApkPath);
        // Returns 0 when the download directory does not exist.
        if (file.exists()) {
            double result = getFileSizeMb(file);
            BigDecimal bd = new BigDecimal(result);//保留一位小数
            return bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return 0;
    }

    public static void clearDownloadApk() {
        String downApkPath = StoragePaths.getApkDownloadDir();
        File file = new File(downApkPath);
        if (file.exists()) {
            deleteFile(file);
        }

    }


    /**
     * 保存图片文件
     *
     * @param context  上下文
     * @param fileData 图片数据
     */
    public static String saveImage(Context context, byte[]... fileData) {
        // A null result here means the image directory could not be made, and it is reported to
        // the user as a missing storage card.
        File pictureFile = createImageFile(context);
        if (pictureFile == null) {
            Toast.makeText(context, "请插入存储卡！", Toast.LENGTH_SHORT).show();
            return null;
        }
        try {
            // createImageFile only builds the path, so the file is created here before writing.
            if (!pictureFile.exists()) {
                pictureFile.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(pictureFile);
            try {
                // Only the first array is written. Calling with no arrays throws
                // ArrayIndexOutOfBoundsException, which is not caught.
                fos.write(fileData[0]);
                fos.flush();
            } finally {
                // The stream closes even if write or flush throws. The outer catches then log the
                // error and return null.
                fos.close();
            }
        } catch (FileNotFoundException e) {
            Log.e("FileUtil.saveByteArrayToFile", "File not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("FileUtil.saveByteArrayToFile", "Error accessing file: " + e.getMessage());
            return null;
        }
        // The path is returned only when the image was written; null tells callers it failed.
        return pictureFile.getAbsolutePath();
    }


}
