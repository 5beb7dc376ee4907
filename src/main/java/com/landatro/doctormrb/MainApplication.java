/*
 * Sets up process-wide state when the app starts: onCreate saves this instance and the application
 * context, starts analytics, enables the push agent, registers a handler for notification clicks,
 * then fills the static app-info fields. The click handler reads a "type" value from the message
 * extras and opens a screen based on it. It reads the static loggedIn flag to choose between the
 * target screen and LoginActivity. The order inside onCreate matters, because initAppInfo and
 * getAppDataDir use appContext, which must already be set.
 */
package com.landatro.doctormrb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.landatro.doctormrb.activity.LoginActivity;
import com.landatro.doctormrb.activity.group.AllPatientActivity;
import com.landatro.doctormrb.service.UpdateVersionService;
import com.landatro.doctormrb.utils.AnalyticsHelper;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MainApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate to the application object the framework creates, so getInstance returns
     * that object after startup.
     */
    private static MainApplication instance;
    /**
     * Filled by addActivity. This class only adds entries and never removes them, so
     * finishAllActivities calls finish on every activity registered so far.
     */
    private List<Activity> activities = new LinkedList<>();
    public static int versionCode;
    public static String versionName;
    /**
     * Key/value pairs loaded from /system/build.prop. The object stays empty if that file can't be
     * read.
     */
    public static Properties buildProperties;
    public static String appLabel;
    public static String packageName;
    public static File externalDir;
    public static File appDataDir;
    public static boolean isSdkDevice;
    /**
     * Decides whether a notification click opens its target screen or the login screen. Nothing in
     * this class assigns it, so it is false until other code sets it.
     */
    public static boolean loggedIn;
    PushAgent pushAgent;

    public static synchronized MainApplication getInstance() {
        if (null == instance) {
            instance = new MainApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * The try wraps the whole loop, so an exception from one activity stops the loop and the
     * remaining activities are not finished.
     */
    public void finishAllActivities() {
        try {
            for (Activity activity : activities) {
                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are set before any other step in onCreate, because the later init steps
        // read appContext.
        instance = this;
        appContext = getApplicationContext();
        AnalyticsHelper.init(appContext);
        pushAgent = PushAgent.getInstance(appContext);
        // The push agent is enabled before the click handler is attached; both use the same agent
        // object stored in pushAgent.
        pushAgent.enable();
        initPushHandler();
        initAppInfo();
    }

    private void initPushHandler() {

        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage msg) {
                Map<String,String> data=msg.extra;
                String type=data.get("type");
                // Example: the extras {type=2, url=U}. If the user is logged in, the update
                // service starts with U. If not, LoginActivity opens with from=push and
                // push_url=U, so the URL travels on to the login screen.
                if("2".equals(type)) {
                    if(loggedIn) {
                        startUpdateService(data.get("url"));

                    }else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is needed because the handler's context may not
                        // be an Activity, and Android requires this flag to start an activity from
                        // a non-Activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("from","push");
                        intent.putExtra("push_url",data.get("url"));
                        context.startActivity(intent);
                    }
                }else if("3".equals(type)){
                    if(loggedIn) {
                        Intent intent=new Intent(context, AllPatientActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("push","push");
                        context.startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }
            @Override
            public void openUrl(Context context, UMessage msg) {
            }
            @Override
            public void openActivity(Context context, UMessage msg) {
            }
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                Map<String,String> data=msg.extra;
                String type=data.get("type");
                if("3".equals(type)){
                    if(loggedIn) {
                        Intent intent=new Intent(context, AllPatientActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }

            }
        };
        pushAgent.setNotificationClickHandler(notificationClickHandler);
    }

    private void startUpdateService(String push_url) {
        // The service receives the app name's resource id under "titleId" and the download URL
        // from the push extras under "url".
        Intent updateIntent = new Intent(appContext, UpdateVersionService.class);
        updateIntent.putExtra("titleId", R.string.app_name);
        updateIntent.putExtra("url",push_url);
        startService(updateIntent);
    }

    protected void initAppInfo() {
        appContext.getResources().getConfiguration();
        buildProperties = new Properties();
        // Try-with-resources closes the stream. Every Throwable is swallowed, so a missing or
        // unreadable file just leaves buildProperties empty.
        try (FileInputStream in = new FileInputStream("/system/build.prop")) {
            buildProperties.load(in);
        } catch (Throwable ignored) {
        }
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // The label comes from the label's string resource id in the package info.
            appLabel = getString(pi.applicationInfo.labelRes);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
            packageName = pi.packageName;
            // externalDir must be set before the next line, because getAppDataDir reads it.
            externalDir = Environment.getExternalStorageDirectory();
            appDataDir = getAppDataDir(packageName);
            // True when the device model string is "sdk" in any letter case, for example "SDK".
            isSdkDevice = "sdk".equalsIgnoreCase(Build.MODEL);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: with external storage at /storage/emulated/0, the result is
     * /storage/emulated/0/.com.landatro.doctormrb. If external storage is null, the app's internal
     * files directory is used instead.
     */
    protected File getAppDataDir(final String packageName) {
        File dir = externalDir;
        if (dir != null) {
            // falls back to the storage root if the hidden app folder can't be created
            File appDir = new File(dir, "." + packageName);
            if (appDir.isDirectory() || appDir.mkdir())
                dir = appDir;
        } else {
            dir = appContext.getFilesDir();
        }
        // Creates any missing parent folders; the boolean result is ignored.
        dir.mkdirs();
        return dir.getAbsoluteFile();
    }
}
