/*
 * Base activity that records app start with the push agent and keeps mContext and a page name for
 * analytics. It reports page start and end around onResume and onPause. It also offers helpers for
 * swapping fragments, hiding the soft keyboard, registering with the application's activity list
 * and tinting the status bar.
 */
package com.landatro.doctormrb.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.utils.AnalyticsHelper;
import com.umeng.message.PushAgent;

/**
 * super class for other activity
 */
public class BaseActivity extends AppCompatActivity {
    public Context mContext;
    private Fragment currentFragment;
    /**
     * Overwritten in onCreate with getActivityName, so a subclass overriding that method changes
     * the name sent to analytics; the default only holds before onCreate.
     */
    protected String localClassName = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        localClassName = getActivityName();
        mContext = BaseActivity.this;
    }

    /**
     * A null fragment is ignored. currentFragment is updated before commit, and any exception from
     * the transaction, such as a commit after the state has been saved, is only printed.
     */
    public void replaceToFragment(int id, Fragment toFragment, String tag) {
        if (toFragment != null) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(id, toFragment, tag);
                currentFragment = toFragment;
                ft.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected String getActivityName() {
        return getLocalClassName();
    }

    public void initWidget() {
    }

    protected int getLayoutId() {
        return 0;
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        // Does nothing when no view has focus, since the window token comes from the focused view.
        if (currentFocus != null && inputManager != null)
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void addActivity(Activity activity) {
        MainApplication.getInstance().addActivity(activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.pageStart(localClassName);
        AnalyticsHelper.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.pageEnd(localClassName);
        AnalyticsHelper.onActivityPause(this);
    }

    public static void initSystemBar(Activity activity, int colorRes) {
        // The translucent flag exists only from KitKat on, so older versions skip it and only get
        // the tint calls.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            setTranslucentFlag(activity, true);
        }
        // tint the status bar with the given color
        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(colorRes);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentFlag(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Sets or clears just the FLAG_TRANSLUCENT_STATUS bit and leaves other window flags as
            // they were; setAttributes must write the params back for the change to apply.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

}
