/*
 * Runs the launch sequence: it makes sure storage read access is granted, then, with a network,
 * fetches a token and a list of server URLs, saves the URLs to preferences, and shows an image ad,
 * a video ad or nothing before opening LoginActivity. Permission callbacks, HTTP callbacks and
 * LoadTask's timed steps each hand control to the next stage, and adType, set from the URL
 * response, picks the ad path. Most failures and the end of each ad path lead to goToLogin, which
 * finishes this screen; the navigated flag stops the skip button and the image-ad timer from both
 * opening it.
 */
package com.landatro.doctormrb.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.base.JHMessageTask;
import com.landatro.doctormrb.bean.TokenVo;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.model.JHMessage;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppCacheManager;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.DeviceUtil;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PermissionChecker;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.SettingsNavigator;
import com.landatro.doctormrb.utils.StoragePaths;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WelcomeActivity extends BaseActivity {

    /**
     * Result code set when the user cancels the permission-denied dialog; its value 1 differs from
     * the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell them apart.
     */
    public static final int RESULT_CANCELED_BY_USER = 1;
    private static final int REQUEST_STORAGE_PERMISSION = 0;
    /**
     * Only read access is requested at launch; read and write are asked for later, together, under
     * request code 0x2013, and only when a video ad is to be played on API 23 or above.
     */
    static final String[] storagePermissions =
        {Manifest.permission.READ_EXTERNAL_STORAGE};
    String adUrlText;
    protected String TAG = "WelcomeActivity";
    private Context context;
    private String guideFlag;
    private boolean showGuide;
    private ImageView welcomeImage;
    private VideoView adVideoView;
    private Button skipButton;
    private FrameLayout adPageLayout;
    private ImageView adImage;
    /**
     * Set from the ad_type field of the URL response: 1 means video, 0 means image, anything else
     * means no ad. It is read again by LoadTask when the LOAD_AD_PAGE step finishes.
     */
    private int adType;
    private PermissionChecker permissionChecker;
    /**
     * True once read access is known to be granted; onRestart re-runs the permission check only
     * while it is false.
     */
    private boolean permissionGranted;
    private long adStartTime;
    /**
     * Set once by whichever of the skip button and the WAIT_AD_PAGE step fires first, so only that
     * one opens the login screen; the video completion and error listeners call goToLogin without
     * checking it.
     */
    private AtomicBoolean navigated = new AtomicBoolean(false);
    /**
     * Chooses which dialog follows a denial: true shows the one that leads to the app settings
     * screen, false shows the one that asks again.
     */
    boolean shouldShowRationale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        setContentView(R.layout.activity_welcome);
        permissionChecker = new PermissionChecker(WelcomeActivity.this);
        shouldShowRationale = DeviceUtil.needsManualPermissionSetting();
        context = WelcomeActivity.this.getApplicationContext();
        guideFlag = (String) PreferenceUtils.get(context, AppConstants.LOGIN_STATE_KEY, "");
        if ("0".equals(guideFlag)) {
            showGuide = true;
        }
        else {
            showGuide = false;
        }
        // bindViews also starts the permission check, so the flow begins before bindListeners
        // attaches the skip and video listeners.
        bindViews();
        bindListeners();
    }

    private void bindListeners() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // compareAndSet lets only the first of this click and the image-ad timeout open
                // the login screen; a later tap does nothing.
                if (navigated.compareAndSet(false, true)) {
                    goToLogin();
                }
            }
        });
        adVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and the completion listener is not called; the user goes straight to login.
                goToLogin();
                return true;
            }
        });
        adVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished video goes straight to login without touching navigated.
                goToLogin();
            }
        });
    }

    private void bindViews() {
        adVideoView = (VideoView) findViewById(R.id.ad_videoView);
        welcomeImage = (ImageView) findViewById(R.id.welcome_img);
        adPageLayout = (FrameLayout) findViewById(R.id.ad_page);
        adImage = (ImageView) findViewById(R.id.ad_img);
        skipButton = (Button) findViewById(R.id.redict_btn);
        checkPermissions();
    }

    private void checkPermissions() {
        // Only READ_EXTERNAL_STORAGE is checked here. Its result arrives in
        // onRequestPermissionsResult under REQUEST_STORAGE_PERMISSION.
        if (permissionChecker.isAnyPermissionDenied(storagePermissions)) {
            ActivityCompat.requestPermissions(
                WelcomeActivity.this, storagePermissions, REQUEST_STORAGE_PERMISSION);
        }
        else {
            permissionGranted = true;
            requestToken();
        }
    }

    private boolean isNetworkConnected() {
        // An empty network type name is taken as no connection; any other name counts as connected
        // and is first shown to the user in a toast.
        String netStatus = NetworkUtils.getNetworkTypeName(this);
        if (!TextUtils.isEmpty(netStatus)) {
            // 显示网络状态
            AppUtils.showToastDefault("当前使用" + netStatus + "网络");
            return true;
        }
        else {
            return false;
        }
    }

    private void requestToken() {
        // Without a network the token and URL steps are skipped entirely: LOAD_WELCOME_PAGE waits
        // 700 ms and then opens the login screen.
        if (!isNetworkConnected()) {
            startWelcomeTimer();
        }
        else {
            // 请求生成token
            try {
                HttpRequester.getJson(ApiUrls.buildUrlWithParams(
                        "/api/token", new String[]{}, new String[]{}),
                    new ApiJsonResponseHandler("utf-8") {
                        @Override
                        public void onResponseReady(BaseEntry baseEntry) {
                            // The data field of the response holds the token object as JSON; the
                            // token goes to the app-wide cache before loadUrls runs.
                            TokenVo tokenVo = JSON.parseObject(
                                baseEntry.getData(), TokenVo.class);
                            AppCacheManager.setToken(tokenVo.getToken());
                            loadUrls();
                        }

                        @Override
                        public void handleError(int statusCode, Header[] headers,
                                                Throwable throwable,
                                                String rawJsonData, BaseEntry errorResponse) {
                            super.handleError(statusCode, headers, throwable,
                                rawJsonData, errorResponse);
                            // A failed token request skips the ads and goes to login after the
                            // base handler's own error handling.
                            goToLogin();
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void loadUrls() {
        // Requests the URL list with the single parameter type=0, passing the path string to
        // buildUrlWithParams exactly as written.
        HttpRequester.getJson(ApiUrls.buildUrlWithParams(
                "/api/get_urls##1.0.1##", new String[]{"type"}, new String[]{"0"}),
            new ApiJsonResponseHandler() {
                @Override
                public void onRequestStart() {
                    super.onRequestStart();
                }

                @Override
                public void handleResponse(int statusCode, Header[] headers,
                                           String rawJsonResponse,
                                           BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    // A response whose error_code is not 0 sends the user to login, in addition to
                    // whatever the base handleResponse did with it.
                    if (response.getError_code() != 0) {
                        goToLogin();
                    }
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    String data = baseEntry.getData();
                    // data is itself a JSON string; getIntValue yields 0 when ad_type is absent,
                    // which selects the image path.
                    JSONObject jsonObject = JSON.parseObject(data);
                    adType = jsonObject.getIntValue("ad_type");
                    // Each URL is copied under the same key it had in the response.
                    // ANDROID_720_KEY feeds showAdImage, PLATFORM_ANDROID is the video download
                    // address, and LAW_CLAUSE_KEY is the page ServerProtocolActivity opens.
                    PreferenceUtils
                        .put(context, AppConstants.ANDROID_720_KEY,
                            jsonObject.getString(
                                AppConstants.ANDROID_720_KEY));
                    PreferenceUtils
                        .put(context, AppConstants.ANDROID_1080_KEY,
                            jsonObject.getString(
                                AppConstants.ANDROID_1080_KEY));
                    PreferenceUtils.put(context, AppConstants.LAW_CLAUSE_KEY,
                        jsonObject.getString(AppConstants.LAW_CLAUSE_KEY));
                    PreferenceUtils.put(context, AppConstants.INSTRUCTION_KEY,
                        jsonObject.getString(AppConstants.INSTRUCTION_KEY));
                    PreferenceUtils.put(context, AppConstants.PUSH_URL_KEY,
                        jsonObject.getString(AppConstants.PUSH_URL_KEY));
                    PreferenceUtils.put(context, AppConstants.SHARE_PAGE_KEY,
                        jsonObject.getString(AppConstants.SHARE_PAGE_KEY));
                    PreferenceUtils.put(context, AppConstants.PRESCRIPTION_REPORT_KEY,
                            jsonObject.getString(AppConstants.PRESCRIPTION_REPORT_KEY));
                    PreferenceUtils.put(context, AppConstants.PRESCRIPTION_REPORT_APP_KEY,
                            jsonObject.getString(AppConstants.PRESCRIPTION_REPORT_APP_KEY));
                    PreferenceUtils.put(context, AppConstants.PLATFORM_ANDROID,
                            jsonObject.getString(AppConstants.PLATFORM_ANDROID));
                    // Dispatching comes only after all keys are stored, since both ad paths read
                    // their URL back from preferences.
                    dispatchAdType();
                }

                @Override
                public void handleError(int statusCode, Header[] headers,
                                        Throwable throwable, String rawJsonData,
                                        BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable,
                        rawJsonData, errorResponse);
                    goToLogin();
                }
            });
    }

    private void startWelcomeTimer() {
        // LOAD_WELCOME_PAGE waits 700 ms in doInBackground and then opens the login screen from
        // handleResult.
        new LoadTask(WelcomeStep.LOAD_WELCOME_PAGE).execute();
    }

    private void dispatchAdType() {
        // Example: ad_type 1 plays the video, 0 shows the image, and a value such as 2 falls
        // through to the 700 ms welcome wait and then login.
        if (adType == 1) {
            playAdVideo();
        } else if (adType == 0) {
            showAdImage();
        } else {
            startWelcomeTimer();
        }
    }

    private void playAdVideo() {
        // From API 23 the write permission is checked at run time. If it is missing, read and
        // write are both requested under 0x2013 and nothing plays yet; a full grant calls this
        // method again from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int externalStoragePermisson = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> permissonList = new ArrayList<String>();
            if (externalStoragePermisson != PackageManager.PERMISSION_GRANTED) {
                // 写内存卡权限
                permissonList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissonList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            else {
                // A cached ad_video.mov in the ad directory is played at once; otherwise the video
                // is downloaded first.
                File adVideoFile = new File(StoragePaths.getAdVideoDir() + "/ad_video.mov");
                if (adVideoFile.exists()) {
                    adStartTime = System.currentTimeMillis();
                    Uri uri = Uri.parse(adVideoFile.getAbsolutePath());
                    adVideoView.setVideoURI(uri);
                    adVideoView.setVisibility(View.VISIBLE);
                    // LOAD_AD_PAGE waits 150 ms, then starts playback because adType is 1.
                    new LoadTask(WelcomeStep.LOAD_AD_PAGE).execute();
                } else {
                    downloadAdVideo();
                }
            }
            if (!permissonList.isEmpty()) {
                requestPermissions(permissonList.toArray(new String[permissonList.size()]), 0x2013);
            }
        }
        else {
            // Below API 23 storage permissions are granted at install time, so the cached file is
            // used, or the video downloaded, without a run-time check.
            File adVideoFile = new File(StoragePaths.getAdVideoDir() + "/ad_video.mov");
            if (adVideoFile.exists()) {
                adStartTime = System.currentTimeMillis();
                Uri uri = Uri.parse(adVideoFile.getAbsolutePath());
                adVideoView.setVideoURI(uri);
                adVideoView.setVisibility(View.VISIBLE);
                new LoadTask(WelcomeStep.LOAD_AD_PAGE).execute();
            } else {
                downloadAdVideo();
            }
        }
    }

    private void downloadAdVideo() {
        // Creates the ad directory if needed and an empty ad_video_temp.mov inside it; a failure
        // to create the file is only printed and the download still proceeds.
        File videoDir = new File(StoragePaths.getAdVideoDir());
        final File adVideoFile = new File(videoDir.getPath(), "ad_video_temp.mov");
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        try {
            adVideoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The download address is the PLATFORM_ANDROID URL saved by loadUrls, or an empty string
        // when none was stored.
        String url = (String) PreferenceUtils.get(context, AppConstants.PLATFORM_ANDROID, "");

        // using asychttpclient to download ad video
        AsyncHttpClient httpClient = HttpRequester.createDefaultClient();

        // append is false, so the response body replaces any earlier content of ad_video_temp.mov
        // rather than being added to it.
        httpClient.get(url, new FileAsyncHttpResponseHandler(adVideoFile, false) {
            @Override
            public void onSuccess(int i, Header[] headers, File file) {
                adStartTime = System.currentTimeMillis();
                // Playback uses the temp file just written; from here the flow is the same as for
                // a cached video.
                Uri uri = Uri.parse(adVideoFile.getAbsolutePath());
                adVideoView.setVideoURI(uri);
                adVideoView.setVisibility(View.VISIBLE);
                new LoadTask(WelcomeStep.LOAD_AD_PAGE).execute();
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                // A failed download skips the video ad and goes to login.
                goToLogin();
            }
        });
    }

    private void showAdImage() {
        // Only the 720 image URL is used; an empty value means no ad image was stored, and the
        // user goes to login.
        String adUrl = (String) PreferenceUtils.get(context, AppConstants.ANDROID_720_KEY, "");
        if (!TextUtils.isEmpty(adUrl)) {
            // Glide shows the start2 drawable until the image arrives, and the LOAD_AD_PAGE step
            // below does not wait for the load to finish.
            Glide.with(context).load(adUrl).placeholder(R.drawable.start2)
                    .fitCenter().into(adImage);
            adStartTime = System.currentTimeMillis();
            // Timeline example: 150 ms later the ad layout and skip button appear, and 2200 ms
            // after that the login screen opens unless skip was tapped, about 2.35 s in total.
            new LoadTask(WelcomeStep.LOAD_AD_PAGE).execute();
        } else {
            goToLogin();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // requestToken runs only when the request code matches and every result is granted. An
        // empty grantResults counts as granted. The write permission granted under 0x2013 plays
        // the video ad.
        if (requestCode == REQUEST_STORAGE_PERMISSION && allGranted(grantResults)) {
            requestToken();
            permissionGranted = true;
            // Records RESULT_OK for a caller that started this screen for a result.
            markPermissionResult();
        } else if (requestCode == 0x2013 && allGranted(grantResults)) {
            playAdVideo();
        } else {
            // Any denial, or a result under an unknown request code, clears the flag so onRestart
            // checks again; a denial under 0x2013 also lands here and shows the same storage
            // dialogs.
            permissionGranted = false;
            if (shouldShowRationale) {
                showPermissionRationale();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    /**
     * Shown when shouldShowRationale is true: cancel closes this screen, and the settings button
     * opens the app's settings, after which onRestart repeats the check.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("帮助");
        builder.setMessage("我们需要获取您手机的存储空间使用权限，以便存储您的帐号信息。");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SettingsNavigator.openAppSettings(WelcomeActivity.this);
            }
        });
        builder.show();
    }

    private void markPermissionResult() {
        setResult(RESULT_OK);
    }

    /**
     * Returns false at the first PERMISSION_DENIED entry and true otherwise, including for an
     * empty array; for example {GRANTED, DENIED} gives false and {} gives true.
     */
    private boolean allGranted(@NonNull int[] grantResults) {
        boolean granted = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    /**
     * Shown when shouldShowRationale is false. Cancel closes the screen with
     * RESULT_CANCELED_BY_USER; OK runs checkPermissions again, which asks the system once more or,
     * if access has since been granted, continues to requestToken.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("帮助");
        builder.setMessage("我们需要获取您手机的存储空间使用权限，以便存储您的帐号信息。");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED_BY_USER);
                finish();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkPermissions();
            }
        });
        builder.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void goToLogin() {
        // Opens LoginActivity and finishes this screen; several paths can reach this call, and
        // only the skip button and the WAIT_AD_PAGE step check navigated first.
        Intent intent = new Intent(context, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToMain() {
        // Opens MainActivity with the extra "fragment" set to "sick" and finishes this screen.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("fragment","sick");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the settings screen repeats the check. A newly granted permission then
        // continues to requestToken. Once the permission is granted the flow has started, and
        // coming back doesn't start it again.
        if (!permissionGranted) {
            checkPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs one timed step of the welcome flow: doInBackground sleeps for the step's delay and
     * returns null, and handleResult then acts on the step, often by starting the next LoadTask.
     */
    private class LoadTask extends JHMessageTask {

        private WelcomeStep step;

        public LoadTask(WelcomeStep step) {
            this.step = step;
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return delayForStep(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // result is always null here, since delayForStep returns null; the cast to JHMessage
            // succeeds for null.
            handleResult((JHMessage) result);
        }

        protected JHMessage delayForStep(Object... params) {
            // Delays per step: welcome 700 ms, ad load 150 ms, image ad display 2200 ms, video
            // background 400 ms.
            switch (step) {
                case LOAD_WELCOME_PAGE:
                    SystemClock.sleep(700);
                    break;
                case LOAD_AD_PAGE:
                    SystemClock.sleep(150);
                    break;
                case WAIT_AD_PAGE:
                    SystemClock.sleep(2200);
                    break;
                case WAIT_VIDEO_BG:
                    SystemClock.sleep(400);
                    break;
                default:
                    break;
            }
            return null;
        }

        @Override
        protected void handleResult(JHMessage result) {
            super.handleResult(result);
            switch (step) {
                case LOAD_WELCOME_PAGE:
                    goToLogin();
                    break;
                case LOAD_AD_PAGE:
                    // The video path starts playback and reveals the skip button 400 ms later; the
                    // image path swaps the welcome image for the ad layout and skip button and
                    // starts the 2200 ms display timer.
                    if (1 == adType) {
                        adVideoView.start();
                        new LoadTask(WelcomeStep.WAIT_VIDEO_BG).execute();
                    } else if (adType == 0) {
                        welcomeImage.setVisibility(View.GONE);
                        adPageLayout.setVisibility(View.VISIBLE);
                        skipButton.setVisibility(View.VISIBLE);
                        new LoadTask(WelcomeStep.WAIT_AD_PAGE).execute();
                    }
                    break;
                case WAIT_AD_PAGE:
                    // The timer leads to login only if skip has not already done so.
                    if (navigated.compareAndSet(false, true)) {
                        goToLogin();
                    }
                    break;
                case WAIT_VIDEO_BG:
                    // After 400 ms of playback the video view's background is replaced with the
                    // translate color resource and the skip button appears; the flow then waits
                    // for the completion, error or skip listener.
                    adVideoView.setBackgroundResource(R.color.translate);
                    skipButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The four timed stages LoadTask can run, each with its own delay in delayForStep.
     */
    private enum WelcomeStep {
        LOAD_WELCOME_PAGE, LOAD_AD_PAGE, WAIT_AD_PAGE, WAIT_VIDEO_BG
    }
}
