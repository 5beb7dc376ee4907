/*
 * Downloads an APK in the background and shows its progress and result as notification 0.
 * onHandleIntent reads the title resource and URL from the intent, picks the target file, posts an
 * initial notification and runs DownloadTask directly on the worker thread. DownloadTask streams
 * the file through downloadFile, which updates the progress view in steps of ten percent, then
 * posts an outcome message to handler. Because handler is created with the service, handleMessage
 * runs on the main thread. There it swaps in an install notification or a failure ticker and
 * clears the downloading flag.
 */
package com.landatro.doctormrb.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.utils.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APP版本更新下载服务
 */
public class UpdateVersionService extends IntentService {

    private static final int MSG_DOWNLOAD_OK = 0;
    private static final int MSG_DOWNLOAD_FAILED = 1;
    RemoteViews remoteViews;
    private Context context;
    private int titleId = 0;
    private File saveDir = null;
    private File apkFile = null;
    private NotificationManager notificationManager = null;
    private Notification notification = null;
    private Intent serviceIntent = null;
    private PendingIntent pendingIntent = null;
    /**
     * Shared progress state: percent is the last value shown, downloadedBytes the running total
     * and totalBytes the length the server reports. onHandleIntent resets the first two before
     * each download.
     */
    int percent = 0;
    int resumeOffset = 0;
    long downloadedBytes = 0;
    int totalBytes = 0;

    private String downloadUrl = "";

    /**
     * Set just before the download starts and cleared by handler or onDestroy. While it is set,
     * onHandleIntent ignores new intents.
     */
    private boolean downloading = false;

    public UpdateVersionService() {
        super("updateVersionService");
    }

    class DownloadTask implements Runnable {

        /**
         * The message is obtained when the task is built; run only sets its what field before
         * sending it.
         */
        Message message = handler.obtainMessage();

        @Override
        public void run() {
            message.what = MSG_DOWNLOAD_OK;
            try {
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                if (!apkFile.exists()) {
                    apkFile.createNewFile();
                }
                // A result of 0 bytes sends no message, so the in-progress notification stays as
                // it was.
                long bytes = downloadFile(downloadUrl, apkFile);
                if (bytes > 0) {
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one from a null target file or an unparsable URL, turns
                // the same message into a failure report.
                message.what = MSG_DOWNLOAD_FAILED;
                handler.sendMessage(message);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null || downloading) {
            return;
        }
        context = this;
        // titleId names a string resource whose text becomes the APK file name. With the default
        // of 0, the later getString call throws Resources.NotFoundException.
        titleId = intent.getIntExtra("titleId", 0);
        downloadUrl = intent.getStringExtra("url");
        downloadedBytes = 0;

        percent = 0;
        // Only an empty URL is rejected here. A missing extra leaves null, which fails later
        // inside DownloadTask when the URL is parsed.
        if ("".equals(downloadUrl)) {
            return;
        }
        // Target paths are set only while external storage is mounted. Otherwise they keep their
        // earlier values, which are null on a fresh service, and the task then fails.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            saveDir = new File(StoragePaths.getApkDownloadDir());
            apkFile = new File(saveDir.getPath(), getResources().getString(titleId) + ".apk");
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        serviceIntent = new Intent(this, UpdateVersionService.class);
        pendingIntent = PendingIntent.getActivity(this, 0, serviceIntent, 0);
        notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.app_icon_new)
                .setContentTitle("移睿云医生")
                .setContentText(
                        "正在下载")
                .setContentIntent(pendingIntent).getNotification();

        notificationManager.notify(0, notification);

        downloading = true;
        // run is called directly rather than on a new thread, so the whole download blocks this
        // worker until it ends.
        new DownloadTask().run();

    }

    /**
     * 下载文件，返回成功下载的字节数
     *
     * @param downloadUrl
     * @param saveFile
     * @return
     * @throws Exception
     */
    public long downloadFile(String downloadUrl, File saveFile) throws Exception {
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;

        URL url = new URL(downloadUrl);

        try {
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            if (resumeOffset > 0) {
                // 设置断点续传的开始位置
                httpConnection.setRequestProperty("RANGE", "bytes=" + resumeOffset + "-");
            }
            // 设置联接超时时间10秒
            httpConnection.setConnectTimeout(10 * 1000);
            // 设置读取流的等待时间(超过将中断读取),20秒
            httpConnection.setReadTimeout(20 * 1000);
            totalBytes = httpConnection.getContentLength();
            if (httpConnection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            // append is false, so any earlier file at this path is overwritten from the first
            // byte.
            fos = new FileOutputStream(saveFile, false);
            byte buffer[] = new byte[4096];
            int readsize = 0;
            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                downloadedBytes += readsize;
                // The first chunk always updates, because percent is 0. After that, an update
                // happens only once real progress exceeds percent by more than 10: with 10 shown,
                // a real value of 21 gives 21-10=11>10, so 20 is shown. percent rises by exactly
                // 10 each time rather than jumping to the real value. A length of -1 makes the
                // ratio negative and stops updates, and a length of 0 throws ArithmeticException.
                if (percent != 0
                        && ((int) ((downloadedBytes * 100) / totalBytes)) - 10 <= percent) {
                    continue;
                } else {
                    percent += 10;
                    notification.tickerText = "正在下载";
                    notification.contentView = new RemoteViews(
                            getPackageName(),
                            R.layout.notification_item);
                    notification.contentView.setTextViewText(R.id.notificationPercent,
                            percent + "%");
                    notification.contentView.setProgressBar(R.id.notificationProgress,
                            100, percent, false);
                    notificationManager.notify(0, notification);
                }
            }
        }
        finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return downloadedBytes;
    }

    private Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_OK:
                    Uri uri = Uri.fromFile(apkFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            uri,
                            "application/vnd.android.package-archive");
                    // Tapping the finished notification opens the APK with the package-archive
                    // MIME type, which hands it to the system installer.
                    pendingIntent = PendingIntent.getActivity(UpdateVersionService.this, 0, intent, 0);
                    notification = new Notification.Builder(context)
                            .setSmallIcon(R.mipmap.app_icon_new)
                            .setContentTitle("移睿云病历")
                            .setContentText("下载完成,请点击安装")
                            .setContentIntent(pendingIntent).getNotification();
                    notification.defaults = Notification.DEFAULT_SOUND;
                    notificationManager.notify(0, notification);
                    stopService(serviceIntent);
                    downloading = false;
                    break;

                case MSG_DOWNLOAD_FAILED:
                    // The failure path reuses the last progress notification and changes only its
                    // ticker text.
                    notification.tickerText = "下载失败";
                    notificationManager.notify(0, notification);
                    stopSelf();
                    downloading = false;
                    // falls through to stop the service

                default:
                    stopService(serviceIntent);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloading = false;
    }

}
