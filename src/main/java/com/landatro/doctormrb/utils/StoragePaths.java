/*
 * Gives the app's storage folders for ad videos, downloads and camera images, creating them when
 * absent; all three go through makeDir.
 */
package com.landatro.doctormrb.utils;

import java.io.File;

/**
 * 应用在存储卡上的目录，都在 FileUtils.ROOT_DIR 下，返回的路径末尾不带分隔符
 */
public class StoragePaths {

    /**
     * 广告视频目录
     */
    public static String getAdVideoDir() {
        return makeDir("advideo");
    }

    /**
     * 安装包下载目录
     */
    public static String getApkDownloadDir() {
        return makeDir("download");
    }

    /**
     * 拍照缓存目录
     */
    public static String getCameraCacheDir() {
        return makeDir("camera");
    }

    private static String makeDir(String name) {
        // The name is appended to FileUtils.ROOT_DIR with no separator added, so that value has to
        // supply its own.
        File dir = new File(FileUtils.ROOT_DIR + name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }
}
