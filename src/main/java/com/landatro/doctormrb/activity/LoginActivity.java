/*
 * Logs a doctor in with a phone number and password, and on launch checks the server for a newer
 * app version. onCreate either passes a pushed download URL straight to UpdateVersionService or
 * calls checkAppVersion, whose response opens either a force-update dialog that downloads the APK
 * inside this activity or an optional dialog that hands the download to the service. The download
 * callbacks post codes to messageHandler, which moves the progress bar, closes progressDialog and
 * calls installApk. installApk starts the installer only after isSignedLikeInstalledApp accepts
 * the file. A successful login saves the returned profile through PreferenceUtils and replaces
 * this screen with MainActivity on its "sick" tab.
 */
package com.landatro.doctormrb.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.InputMethodRelativeLayout;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.base.TextWatcherAdapter;
import com.landatro.doctormrb.bean.LoginData;
import com.landatro.doctormrb.bean.VersionEntity;
import com.landatro.doctormrb.broadcast.NetworkChangeBroadCast;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.service.UpdateVersionService;
import com.landatro.doctormrb.utils.AppCacheManager;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.KeyboardUtils;
import com.landatro.doctormrb.utils.Md5Utils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PhoneValidator;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.StoragePaths;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.orhanobut.logger.Logger;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 登陆类
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Codes the download callbacks send to messageHandler; the values only need to be distinct.
     */
    private final static int MSG_PROGRESS = 1;
    private final static int MSG_INSTALL_APK = 2;
    private final static int MSG_NETWORK_ERROR = 3;
    /**
     * Percentage from 0 to 100. onProgress writes it and messageHandler reads it on MSG_PROGRESS,
     * so the value travels through this field rather than inside the message.
     */
    private int downloadProgress;
    private RelativeLayout contentLayout;
    private LinearLayout inputLayout;
    private Context context;
    private InputMethodRelativeLayout rootLayout;
    private TextView footerTextOne;
    private TextView footerTextTwo;
    private TextView footerTextThree;
    private EditText userNameInput;
    private EditText passwordInput;
    private Button loginButton;
    private TextView forgetPasswordText;
    private Button registButton;
    private boolean created;
    private boolean userNameClicked;
    /**
     * Becomes true only when the server sets force_update to exactly 1.
     */
    private boolean forceUpdate = false;
    /**
     * Built only on the force-update path. MSG_NETWORK_ERROR and the save-failure branch call
     * show() on it, and both are reached only from this dialog's button, so it is already set by
     * then.
     */
    private AlertDialog forceUpdateDialog;
    private AlertDialog optionalUpdateDialog;
    private Dialog progressDialog;
    private ProgressBar updateProgressBar;
    /**
     * Both are assigned in onSuccess before MSG_INSTALL_APK is sent, so installApk always finds
     * them set.
     */
    private File apkDirectory;
    private File apkFile;
    /**
     * 友盟
     */
    PushAgent pushAgent;
    /**
     * Push registration id read in onCreate. After login it is paired with the user's uid as the
     * exclusive alias.
     */
    private String registrationId;
    /**
     * The "from" extra; the value "push" means the launch carries a download URL in "push_url".
     */
    private String fromSource;
    // 屏蔽返回按钮触发的事件
    DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Consumes only the first back event of a press (repeat count 0), so together with
            // setCancelable(false) the back key cannot close the force-update dialog. Repeated
            // events return false and pass on.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                return true;
            } else {
                return false;
            }
        }
    };
    private NetworkChangeBroadCast networkReceiver = new NetworkChangeBroadCast();
    /**
     * Created on the thread that builds the activity. The download callbacks only post message
     * codes here, so views and dialogs are changed on that thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    // Reads downloadProgress when the message is handled, so several quick
                    // MSG_PROGRESS messages may all show the latest value.
                    updateProgressBar.setProgress(downloadProgress);
                    break;

                case MSG_INSTALL_APK:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    installApk();
                    break;

                case MSG_NETWORK_ERROR:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Shows the force-update dialog again so the user can retry; it was closed
                    // when "立即更新" was tapped.
                    forceUpdateDialog.show();
                    AppUtils.showToast("网络断开，请稍候再试");
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        registrationId = UmengRegistrar.getRegistrationId(mContext);
        pushAgent = PushAgent.getInstance(this);
        fromSource = getIntent().getStringExtra("from");
        //判断是否需要强制更新
        //检查是否需要升级
        if ("push".equals(fromSource)) {
            // The push path skips the version query and hands the URL to the background update
            // service.
            String push_url = getIntent().getStringExtra("push_url");
            startUpdateService(push_url);
        } else
            checkAppVersion();
        addActivity(this);
        created = true;
        this.context = this;
        // Views are bound after the version request is sent; onResume fills the two fields again
        // once this returns.
        initViews();
    }

    /**
     * Delegates download and install to UpdateVersionService, with the app name resource as its
     * title.
     */
    private void startUpdateService(String push_url) {
        Intent intent = new Intent(mContext, UpdateVersionService.class);
        intent.putExtra("titleId", R.string.app_name);
        intent.putExtra("url", push_url);
        startService(intent);
    }

    private void initViews() {
        // Saved credentials prefill the fields; the "" defaults leave both empty on first run.
        String mobile = (String) PreferenceUtils.get(mContext, AppConstants.MOBILE_KEY, "");
        String psd = (String) PreferenceUtils.get(mContext, AppConstants.PASSWORD_KEY, "");
        footerTextOne = (TextView) findViewById(R.id.text);
        footerTextTwo = (TextView) findViewById(R.id.text2);
        footerTextThree = (TextView) findViewById(R.id.text3);
        inputLayout = (LinearLayout) findViewById(R.id.input_layout);
        // While the keyboard is up, footer lines two and three are hidden; when it goes down, all
        // three are shown. Line one is only ever set visible here.
        KeyboardUtils.observeSoftKeyboard(this, new KeyboardUtils.KeyboardListener() {
            @Override
            public void onSoftKeyboardChanged(int softKeybardHeight, boolean visible) {
                if (visible) {
                    footerTextTwo.setVisibility(View.GONE);
                    footerTextThree.setVisibility(View.GONE);
                } else {
                    footerTextOne.setVisibility(View.VISIBLE);
                    footerTextTwo.setVisibility(View.VISIBLE);
                    footerTextThree.setVisibility(View.VISIBLE);
                }
            }
        });
        userNameInput = (EditText) findViewById(R.id.user_name);
        userNameInput.setText(mobile);
        // Clearing the user name also clears the password, so an empty name never sits next to a
        // saved password.
        userNameInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    passwordInput.setText("");
                }
            }
        });
        // Puts the cursor after the prefilled number, e.g. an 11-digit number gives selection
        // index 11.
        String info = userNameInput.getText().toString();
        if (!TextUtils.isEmpty(info)) {
            userNameInput.setSelection(info.length());
        }
        userNameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userNameClicked = true;
            }
        });
        passwordInput = (EditText) findViewById(R.id.password);
        passwordInput.setText(psd);
        loginButton = (Button) findViewById(R.id.login);
        forgetPasswordText = (TextView) findViewById(R.id.tv_forget_pass);
        forgetPasswordText.setVisibility(View.VISIBLE);
        registButton = (Button) findViewById(R.id.regist);
        forgetPasswordText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forget_pass:
                hideKeyboard();
                Intent it = new Intent(context, ForgetPasswordActivity.class);
                it.putExtra("from", "forget");
                startActivity(it);
                break;
            case R.id.login:
                // Disabled before validation to block double taps. Every failing branch re-enables
                // it; the doLogin path leaves it disabled until handleResponse or handleError
                // resets it.
                loginButton.setClickable(false);
                String str_number = userNameInput.getText().toString();
                String str_password = passwordInput.getText().toString();
                // An empty network type is treated as no connection.
                String networkType = NetworkUtils.getNetworkType(MainApplication.getAppContext());
                if (TextUtils.isEmpty(networkType)) {
                    AppUtils.showToastResource(R.string.tip_no_internet);
                    loginButton.setClickable(true);
                } else if (TextUtils.isEmpty(str_number)) {
                    AppUtils.showToast("请填写手机号码");
                    loginButton.setClickable(true);
                } else if (TextUtils.isEmpty(str_password)) {
                    AppUtils.showToast("密码不能为空");
                    loginButton.setClickable(true);
                } else if (!PhoneValidator.isMobileNumber(str_number)) {
                    AppUtils.showToast("请填写正确的手机号码");
                    loginButton.setClickable(true);
                } else {
                    doLogin(str_number, str_password);
                }
                break;
            case R.id.regist:
                hideKeyboard();
                startActivity(new Intent(context, RegistActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Sends mobile, the password passed through Md5Utils.encrypt, and platform "1" as URL
     * parameters. onResponseReady handles a successful login, handleResponse resets the button on
     * a non-zero error_code, and handleError resets it on a failed request.
     */
    private void doLogin(final String str_number, final String str_password) {
        loginButton.setText("登录中...");
        HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/user/login##1.0.0##", new String[]{"mobile",
                "password", "platform"}, new String[]{str_number, Md5Utils.encrypt(str_password), "1"}), new ApiJsonResponseHandler() {
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                // The success path: it sets the global loggedIn flag, registers push aliases with
                // the uid, saves the profile, then leaves for MainActivity.
                MainApplication.loggedIn = true;
                hideKeyboard();
                String data = baseEntry.getData();
                LoginData loginData = JSON.parseObject(data, LoginData.class);
                pushAgent.setAlias(loginData.getUid(), "alias_type_user");
                pushAgent.setExclusiveAlias(loginData.getUid(), registrationId);
                PreferenceUtils.put(mContext, AppConstants.HEAD_ICON_KEY, loginData.getHead_icon());
                PreferenceUtils.put(mContext, AppConstants.UID_KEY, loginData.getUid());
                PreferenceUtils.put(mContext, AppConstants.REAL_NAME_KEY, loginData.getReal_name());
                PreferenceUtils.put(mContext, AppConstants.CERTIFICATE_STATUS_KEY, loginData.getCertificate_status());
                PreferenceUtils.put(mContext, AppConstants.OPEN_STATUS_KEY, loginData.getOpen_status() + "");
                PreferenceUtils.put(mContext, AppConstants.MOBILE_KEY, loginData.getMobile());
                // Stores the password as typed, not the form sent to the server; initViews and
                // onResume put this value back into the field.
                PreferenceUtils.put(mContext, AppConstants.PASSWORD_KEY, str_password);
                PreferenceUtils.put(mContext, AppConstants.LOGIN_STATE_KEY, "0");
                // Only the first entry of open_hospitals is kept. With no entries, the four keys
                // are set to "" so values left by another account do not remain.
                if (loginData.getOpen_hospitals() != null && loginData.getOpen_hospitals().size() > 0) {
                    PreferenceUtils.put(mContext, AppConstants.DOCTOR_ID_KEY, loginData.getOpen_hospitals().get(0)
                            .getDoctor_id());
                    PreferenceUtils.put(mContext, AppConstants.HOSPITAL_NO_KEY, loginData.getOpen_hospitals().get(0)
                            .getHospital_no());
                    PreferenceUtils.put(mContext, AppConstants.HOSPITAL_NAME_KEY, loginData.getOpen_hospitals().get(0)
                            .getHospital_name());
                    PreferenceUtils.put(mContext, AppConstants.PROFESSION_KEY, loginData.getOpen_hospitals().get(0)
                            .getProfession());
                } else {
                    PreferenceUtils.put(mContext, AppConstants.DOCTOR_ID_KEY, "");
                    PreferenceUtils.put(mContext, AppConstants.HOSPITAL_NO_KEY, "");
                    PreferenceUtils.put(mContext, AppConstants.HOSPITAL_NAME_KEY, "");
                    PreferenceUtils.put(mContext, AppConstants.PROFESSION_KEY, "");
                }
                // Replaces a null real name, already written above, with "" so later reads get a
                // string.
                if (loginData.getReal_name() == null || "".equals(loginData.getReal_name())) {
                    PreferenceUtils.put(mContext, AppConstants.REAL_NAME_KEY, "");
                }
                PreferenceUtils.put(mContext, "userIconPath", "");
                Intent it = new Intent(context, MainActivity.class);
                it.putExtra("fragment", "sick");
                startActivity(it);
                // Finished so that pressing back in MainActivity does not return to the login
                // form.
                LoginActivity.this.finish();
            }

            @Override
            public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.handleResponse(statusCode, headers, rawJsonResponse, response);
                // error_code 0 counts as success and leaves the button disabled while the activity
                // closes; any other code restores the label and the click.
                if (response.getError_code() != 0) {
                    loginButton.setClickable(true);
                    loginButton.setText("登录");
                }
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                loginButton.setClickable(true);
                loginButton.setText("登录");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate too, so the fields are filled twice on first start. When the user
        // returns from another screen, any unsaved edits are replaced by the stored values.
        String mobile = (String) PreferenceUtils.get(mContext, AppConstants.MOBILE_KEY, "");
        String psd = (String) PreferenceUtils.get(mContext, AppConstants.PASSWORD_KEY, "");
        userNameInput.setText(mobile);
        passwordInput.setText(psd);
    }

    /**
     * 检查是否需要更新
     */
    private void checkAppVersion() {
        // Sends the local versionName and reads the reply as UTF-8.
        HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/get_current_version##1.0.0##",
                new String[]{"version"}, new String[]{MainApplication.versionName}), new ApiJsonResponseHandler
                ("UTF-8") {
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                super.onResponseReady(baseEntry);
                VersionEntity versionEntity = JSON.parseObject(baseEntry.getData(), VersionEntity.class);
                // Any non-blank server version whose string differs from the local one counts as
                // an update. This is string inequality, not ordering, so local "1.2" against
                // server "1.1" still prompts.
                if (null != versionEntity && !AppUtils.isBlank(versionEntity.getVersion())
                        && !MainApplication.versionName.equals(versionEntity.getVersion())) {
                    //有要更新的版本
                    AppCacheManager.setNeedUpdate(mContext, true);
                    showUpdateDialog(versionEntity);
                } else {
                    // The flag is recorded on both outcomes, so an older "true" is cleared when
                    // versions match.
                    AppCacheManager.setNeedUpdate(mContext, false);
                }
            }
        });
    }

    private void showUpdateDialog(final VersionEntity versionEntity) {
        // force_update is compared to null first because comparing it to 1 unboxes it. Null or any
        // value other than 1 takes the optional path.
        if (versionEntity.getForce_update() != null && versionEntity.getForce_update() == 1) {
            //强制更新
            forceUpdate = true;
            //启动强制更新
            forceUpdateDialog = new AlertDialog.Builder(mContext)
                    .setTitle("版本更新")
                    .setMessage(R.string.force_update)
                    .setOnKeyListener(backKeyListener)
                    .setCancelable(false)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        // The force path downloads inside this activity with a blocking progress
                        // dialog instead of using the service.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            showDownloadProgress(versionEntity);
                        }
                    }).show();
        } else {
            // The optional dialog can be cancelled. "立即更新" starts UpdateVersionService with the
            // version URL and "以后再说" only closes the dialog.
            optionalUpdateDialog = new AlertDialog.Builder(mContext)
                    .setTitle("版本更新")
                    .setMessage(
                            "版本更新功能展示：\n\n" + versionEntity.getUpdate_msg()
                    )
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(mContext, UpdateVersionService.class);
                            intent.putExtra("titleId", R.string.app_name);
                            intent.putExtra("url", versionEntity.getUrl());
                            startService(intent);
                        }
                    }).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private void showDownloadProgress(VersionEntity versionEntity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.updating);
        // Inflated with no parent; the dialog supplies the container through setView.
        View progressView = LayoutInflater.from(mContext).inflate(R.layout.view_softupdate_progress, null);
        updateProgressBar = (ProgressBar) progressView.findViewById(R.id.update_progress);
        builder.setView(progressView);
        progressDialog = builder.create();
        //设置不可取消
        progressDialog.setCancelable(false);
        // Shown before the download starts. Being non-cancelable, it stays until messageHandler or
        // the save-failure branch closes it.
        progressDialog.show();
        downloadApk(versionEntity.getUrl());
    }

    /**
     * 下载服务器上最新的apk文件，将其保存到指定目录中
     */
    public void downloadApk(String apkUrl) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Timeouts are in milliseconds: 50 s for the response and 10 s to connect.
        client.setTimeout(50000);
        client.setConnectTimeout(10000);
        // 由于下载的文件为字节流文件，需要自行处理
        String[] allowedTypes = new String[]{"application/octet-stream"
                , "image/png", "image/jpeg", "application/vnd.android.package-archive"};
        Logger.i("====apkUrl: " + apkUrl);
        // The binary handler is limited to the listed content types.
        client.get(apkUrl, new BinaryHttpResponseHandler(
                allowedTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    // Creates the download directory if it is missing. The file always has the
                    // fixed name doctormrb.apk, and FileOutputStream truncates it, so a new
                    // download replaces the old one.
                    apkDirectory = new File(StoragePaths.getApkDownloadDir());
                    apkFile = new File(apkDirectory.getPath(), "doctormrb.apk");
                    if (!apkDirectory.exists()) {
                        apkDirectory.mkdirs();
                    }
                    if (!apkFile.exists()) {
                        apkFile.createNewFile();
                    }
                    // Closing in finally frees the file even when write throws; the exception then
                    // reaches the catch below.
                    OutputStream os = new FileOutputStream(apkFile);
                    try {
                        os.write(binaryData, 0, binaryData.length);
                    } finally {
                        os.close();
                    }
                    // The install is posted only after the whole body has been written to disk.
                    messageHandler.sendEmptyMessage(MSG_INSTALL_APK);
                } catch (Exception e) {
                    // Any save error closes the progress dialog and shows the force-update dialog
                    // again, so the user can retry.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    forceUpdateDialog.show();
                    AppUtils.showToast("安装包保存失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] binaryData, Throwable error) {
                messageHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Worked example: 2,500,000 of 10,000,000 bytes gives 0.25 × 100 = 25. The doubles
                // keep the fraction before scaling.
                downloadProgress = (int) (((double) bytesWritten
                        / (double) totalSize) * 100);
                messageHandler.sendEmptyMessage(MSG_PROGRESS);
            }

            @Override
            public void onRetry(int retryNo) {
                super.onRetry(retryNo);
            }
        });
    }

    /**
     * 通过隐式意图调用系统安装程序安装APK
     */
    public void installApk() {
        // If the file is missing, nothing happens; the progress dialog has already been closed.
        if (apkFile.exists()) {
            // A file that fails the check is deleted so it cannot be installed later.
            if (!isSignedLikeInstalledApp(apkFile)) {
                apkFile.delete();
                AppUtils.showToast("安装包校验失败");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(
                    Uri.parse("file://"
                            + apkFile.getAbsolutePath().toString()),
                    "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
    }

    /**
     * 校验安装包与当前应用的包名及签名一致
     */
    private boolean isSignedLikeInstalledApp(File file) {
        // Reads signatures from the downloaded archive and from the installed app. The check
        // passes only when the archive parses, its package name equals this app's, it has at least
        // one signature, and both signature arrays are equal element by element in the same order.
        // If this app's own package info cannot be found, the result is false.
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return archiveInfo != null
                    && mContext.getPackageName().equals(archiveInfo.packageName)
                    && archiveInfo.signatures != null && archiveInfo.signatures.length > 0
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back key-down is consumed. When the update dialogs checked below are not showing,
        // it closes this screen and asks MainApplication to finish all activities.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (forceUpdateDialog == null || !forceUpdateDialog.isShowing()) {
                LoginActivity.this.finish();
                MainApplication.getInstance().finishAllActivities();
            }
            if (optionalUpdateDialog == null || !optionalUpdateDialog.isShowing()) {
                LoginActivity.this.finish();
                MainApplication.getInstance().finishAllActivities();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
