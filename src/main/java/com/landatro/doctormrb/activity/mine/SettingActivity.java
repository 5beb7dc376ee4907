/*
 * Settings screen whose only action is logging out. Tapping the exit view opens a confirm dialog;
 * confirming blanks the stored password, clears MainApplication.loggedIn, opens LoginActivity and
 * closes the open activities through MainApplication. The back arrow only finishes.
 */
package com.landatro.doctormrb.activity.mine;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.activity.LoginActivity;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.AppConstants;

/**
 * 系统设置
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView titleBar;

    private TextView exitLoginButton;

    /**
     * Held in a field so both dialog button listeners can dismiss the dialog they belong to.
     */
    private CustomedDialog logoutDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText("系统设置");
        titleBar.setBtnLeft(R.drawable.left_arrow);
        titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.regist_bar_color));
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        exitLoginButton = (TextView) findViewById(R.id.exit_login);
        exitLoginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.exit_login:
                logoutDialog = CustomedDialog.getInstance(mContext, CustomedDialog.MODE_ALERT, null,
                        "  确定要退出登录吗?  ", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the password key is written here; it is set to "" rather
                                // than removed.
                                PreferenceUtils.put(mContext, AppConstants.PASSWORD_KEY, "");
                                logoutDialog.dismiss();
                                // The static flag is cleared before the login screen starts, so
                                // anything that reads MainApplication.loggedIn from then on sees
                                // the logged-out state.
                                MainApplication.loggedIn = false;
                                // LoginActivity is started before finishAllActivities and finish
                                // run, so the login screen is already launched when the current
                                // screens close.
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                                MainApplication.getInstance().finishAllActivities();
                                finish();
                            }
                        }, "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog; the user stays logged in.
                                logoutDialog.dismiss();
                            }
                        });
                break;

            default:
                break;
        }
    }
}
