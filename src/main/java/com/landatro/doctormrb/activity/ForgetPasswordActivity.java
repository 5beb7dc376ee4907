/*
 * Lets a user either reset a forgotten password or change the current one, with the mode chosen by
 * the "from" intent extra. Three text watchers keep validity flags for the phone, the password and
 * a four-character code, and the submit button becomes clickable only once all three hold. Tapping
 * the code button checks the number and the network, requests a code from the server and starts a
 * 60-second countdown on a background Timer, whose ticks are posted to the UI thread. Submitting
 * hashes the password with Md5Utils and posts it with either the mobile number (reset) or the
 * stored uid (change), and onDestroy cancels any running timer.
 */
package com.landatro.doctormrb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.base.TextWatcherAdapter;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.Md5Utils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PhoneValidator;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码(重设密码)与修改密码
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneEdit;
    private EditText passwordEdit;
    private TitleBarView titleBar;
    private Button submitButton;
    private TextView codeButton;
    private CheckBox seePasswordCheck;
    private EditText codeEdit;

    /**
     * True only when launched with from "forget"; any other or missing extra leaves it false, so
     * the change-password requests are used.
     */
    private boolean isForgetMode;
    /**
     * Mobile number echoed back by the server when a reset code is sent; submitPassword compares
     * the typed number against it, so it stays null until a code request succeeds.
     */
    private String serverMobile;
    private String serverCode;

    /**
     * Number stored in preferences under MOBILE_KEY, defaulting to empty, used to prefill the
     * phone field in change mode.
     */
    private String savedPhone;
    /**
     * Holds the countdown Timer so that both the send-code error handler and onDestroy can cancel
     * it.
     */
    private ArrayList<Timer> timers = new ArrayList<>();
    private boolean timerFinished = false;
    private boolean countdownDone = false;
    /**
     * False while a countdown runs, so PhoneWatcher does not re-enable the code button
     * mid-countdown; it becomes true again when the countdown ends or the code request reports an
     * error.
     */
    private boolean canGetCode = true;

    private PhoneWatcher phoneWatcher;
    private PasswordWatcher passwordWatcher;
    private CodeWatcher codeWatcher;

    /**
     * Written by the three watchers; each watcher enables submit only when all three are true, and
     * disables it whenever its own field fails.
     */
    private boolean phoneValid;
    private boolean passwordValid;
    private boolean codeValid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = View.inflate(this, R.layout.activity_forget_password, null);
        setContentView(rootView);
        // Read before initData runs, because initData puts it into the phone field in change mode.
        savedPhone = (String) PreferenceUtils.get(mContext, AppConstants.MOBILE_KEY, "");
        // initViews must run first, since initData uses titleBar, phoneEdit and codeButton, which
        // are looked up there.
        initViews();
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        phoneWatcher = new PhoneWatcher();
        Intent intent = getIntent();
        String from = intent.getStringExtra("from");
        // Example: from "forget" sets reset mode, and from "revise" sets change mode with the
        // phone prefilled.
        if ("forget".equals(from)) {
            titleBar.setTitleText("重设密码");
            titleBar.setLeftText("登录");
            isForgetMode = true;
        } else if ("revise".equals(from)) {
            titleBar.setTitleText("修改密码");
            titleBar.setLeftText("我");
            // The text is set before phoneWatcher is attached at the end of this method, so the
            // watcher never sees it; that is why phoneValid and the code button are set by hand
            // here.
            phoneEdit.setText(savedPhone);
            isForgetMode = false;
            phoneValid = true;
            codeButton.setClickable(true);
            codeButton.setBackgroundResource(R.drawable.button_shape_normal);
        }
        passwordWatcher = new PasswordWatcher();
        titleBar.setBtnLeft(R.drawable.left_arrow);
        // 点击返回回到上一界面
        titleBar.setRealativeLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });
        titleBar.setTitleBarBackGroundColor(getResources().getColor(
                R.color.regist_bar_color));
        // Attached only after the prefill above, so only the user's later edits drive phone and
        // password validation.
        phoneEdit.addTextChangedListener(phoneWatcher);
        passwordEdit.addTextChangedListener(passwordWatcher);
    }

    /**
     * View组件初始化
     */
    private void initViews() {
        codeWatcher = new CodeWatcher();
        phoneEdit = (EditText) findViewById(R.id.phone_number);
        passwordEdit = (EditText) findViewById(R.id.password);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        submitButton = (Button) findViewById(R.id.btn_new_password);
        codeButton = (TextView) findViewById(R.id.get_code);
        seePasswordCheck = (CheckBox) findViewById(R.id.ck_see_password);
        codeEdit = (EditText) findViewById(R.id.code);
        codeEdit.addTextChangedListener(codeWatcher);
        seePasswordCheck.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so both buttons are made unclickable after
        // their listeners are attached; reversing the order would leave them tappable from the
        // start.
        submitButton.setClickable(false);
        codeButton.setOnClickListener(this);
        codeButton.setClickable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_code:
                // Rechecked here even though PhoneWatcher gates the button, because in change mode
                // the button is enabled without the watcher having run.
                boolean isMobile = PhoneValidator.isMobileNumber(phoneEdit.getText().toString());
                if (!isMobile) {
                    AppUtils.showToast("手机号码不正确");
                    return;
                }
                String networkType = NetworkUtils.getNetworkType(mContext);
                // An empty network type is taken as no connection, and no request is sent.
                if (TextUtils.isEmpty(networkType)) {
                    AppUtils.showToastResourceDefault(R.string.tip_no_internet);
                    return;
                }
                // Clearing canGetCode keeps PhoneWatcher from re-enabling the button while the
                // countdown runs.
                canGetCode = false;
                codeButton.setClickable(false);
                codeButton.setPressed(false);
                codeButton.setTextColor(getResources().getColor(R.color.regist_text_color));
                codeButton.setBackgroundResource(R.drawable.selector_button_bg);
                startCountdown();
                break;
            case R.id.ck_see_password:
                // Switching the input type between the visible and hidden password variants shows
                // or masks the text in place.
                if (seePasswordCheck.isChecked()) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;
            case R.id.btn_new_password:
                String phone = phoneEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String code = codeEdit.getText().toString();
                // These checks are looser than the watchers: only emptiness and the 6 to 30 length
                // are tested here, while the letters-and-digits rule is applied by PasswordWatcher
                // when enabling the button.
                if (TextUtils.isEmpty(phone)) {
                    AppUtils.showToast("请填写手机号码");
                    break;
                }
                if (TextUtils.isEmpty(password)) {
                    AppUtils.showToast("请填写新密码");
                    break;
                }
                if (TextUtils.isEmpty(code)) {
                    AppUtils.showToast("请填写验证码");
                    break;
                }
                if (password.length() < 6 || password.length() > 30) {
                    AppUtils.showToast("密码格式错误,支持6-30位字母和数字");
                    break;
                }
                submitPassword();
                break;
            default:
                break;
        }

    }

    /**
     * 提交新密码
     */
    private void submitPassword() {
        if (isForgetMode) { // 手机号先在本地与获取验证码时的号码比对，验证码由服务器校验
            // serverMobile is null until a reset code request has succeeded, so submitting before
            // that, or after changing the number, shows the code-error toast without contacting
            // the server.
            if (!(phoneEdit.getText().toString().equals(serverMobile))) {
                AppUtils.showToast("验证码错误");
            } else {
                RequestParams params = new RequestParams();
                params.put("mobile", phoneEdit.getText().toString());
                // Only the MD5 hash of the new password is sent; the code goes as typed and is
                // checked by the server.
                params.put("password", Md5Utils.md5(passwordEdit.getText().toString()));
                params.put("code", codeEdit.getText().toString());
                HttpRequester.postJson(ApiUrls.buildUrlWithParams("/api/user/reset_password##1.0.0##", new String[]{}, new String[]{}), params, new ApiJsonResponseHandler() {
                    @Override
                    public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                        super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    }

                    @Override
                    public void onResponseReady(BaseEntry baseEntry) {
                        AppUtils.showToastDefault("重置密码成功");
                        // After a successful reset, the stored password is cleared to an empty
                        // string.
                        PreferenceUtils.put(mContext, AppConstants.PASSWORD_KEY, "");
                        hideKeyboard();
                        finish();
                    }

                    @Override
                    public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                        super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    }
                });
            }
        } else {
            // Change mode identifies the user by the uid stored in preferences, empty if none,
            // rather than by the phone number.
            String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
            Md5Utils.md5(passwordEdit.getText().toString());
            RequestParams params = new RequestParams();
            params.put("uid", uid);
            params.put("password", Md5Utils.md5(passwordEdit.getText().toString()));
            params.put("code", codeEdit.getText().toString());
            HttpRequester.postJson(ApiUrls.buildUrlWithParams("/api/user/modify_password##1.0.0##", new String[]{}, new String[]{}), params, new ApiJsonResponseHandler() {
                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    AppUtils.showToastDefault("修改密码成功");
                    // Here the new password is stored as typed, not as the hash that was sent.
                    PreferenceUtils.put(mContext, AppConstants.PASSWORD_KEY, passwordEdit.getText().toString());
                    finish();
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                }
            });
        }
    }

    /**
     * 设置获取验证码的60秒倒计时
     */
    private void startCountdown() {
        // The list then holds only this countdown's timer, which the send-code error handler and
        // onDestroy cancel.
        timers.clear();
        timerFinished = false;
        // The request goes out before the countdown starts; its response arrives later on a
        // callback, possibly after some ticks have passed.
        sendIdentifyCode();
        // A one-element array lets the anonymous TimerTask change the count, because captured
        // locals must be effectively final.
        final int[] time = {60};
        codeButton.setText(time[0] + "s重新获取");
        /*
         *  实例化定时器timer类
         */
        final Timer timer = new Timer();
        /*
         *  使用定时器Timer的schedule(TimerTask task,long delay,long period)方法
         *  执行定时任务Task
		 */
        timer.schedule(new TimerTask() {
            // Runs on the Timer's own thread, first after one second and then every second, so all
            // view changes are posted with runOnUiThread. Trace: the button shows 60s at start,
            // ticks 1 to 60 show 59s down to 0s, and the 61st tick, about 61 seconds in, restores
            // the button and cancels the timer.
            public void run() {
                // 如果倒计时time大于0，代表定时器未结束
                if (time[0] > 0) {
                    time[0]--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            codeButton.setText(time[0] + "s重新获取");
                        }
                    });
                } else { // 倒计时结束
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            canGetCode = true;
                            codeButton.setText("重新获取");
                            codeButton.setClickable(true);
                            codeButton.setPressed(true);
                            codeButton.setTextColor(getResources().getColor(R.color.white));
                            codeButton.setBackgroundResource(R.drawable.selector_button_bg);
                            countdownDone = true;
                        }
                    });
                    timerFinished = true;
                    // Cancelling from inside run stops later executions, while the current run
                    // still completes.
                    timer.cancel(); // 定时任务结束
                }
            }
        }, 1000, 1000);
        timers.add(timer); // 添加到定时器集合中
    }

    /**
     * 获得验证码
     */
    private void sendIdentifyCode() {
        // Forget mode sends type "2" and change mode sends type "3"; both pass the phone number as
        // typed at the moment of the request.
        if (isForgetMode) {
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/send_identify_code##1.0.0##",
                            new String[]{"type", "mobile"}, 
                            new String[]{"2", phoneEdit.getText().toString()}), 
                    new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    response.getError_code();
                    // A nonzero error_code means the server did not send a code, so the countdown
                    // timer is cancelled and the button is restored to its initial text and look,
                    // with canGetCode true so PhoneWatcher can manage it again.
                    if (response.getError_code() != 0) {
                        // 取消倒计时并恢复按钮
                        for (Timer timer : timers) {
                            codeButton.setText("获取验证码");
                            codeButton.setEnabled(true);
                            codeButton.setClickable(true);
                            codeButton.setTextColor(getResources().getColor(R.color.white));
                            codeButton.setBackgroundResource(R.drawable.button_shape_normal);
                            canGetCode = true;
                            timer.cancel();
                        }
                    }
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    AppUtils.showToastDefault("获取验证码成功");
                    String data = baseEntry.getData();
                    JSONObject jo = JSON.parseObject(data);
                    // If the data does not parse to an object, serverMobile keeps its earlier
                    // value, and reset submission compares against that value.
                    if (jo != null) {
                        serverCode = jo.getString("code");
                        serverMobile = jo.getString("mobile");
                    }
                    hideKeyboard();
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                }
            });
        } else {
            // The change-mode response stores nothing, because submitPassword in that mode sends
            // the uid and leaves the code check to the server.
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/send_identify_code##1.0.0##",
                    new String[]{"type", "mobile"},
                    new String[]{"3", phoneEdit.getText().toString()}),
                    new ApiJsonResponseHandler() {

                        @Override
                        public void onResponseReady(BaseEntry baseEntry) {
                            AppUtils.showToastDefault("获取验证码成功");
                        }

                        @Override
                        public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                            super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                        }
                    });
        }
    }

    /**
     * 提交按钮可按
     */
    public void enableSubmit() {
        // Called by any watcher once all three flags are true; setPressed(true) with the normal
        // shape gives the enabled look.
        submitButton.setClickable(true);
        submitButton.setPressed(true);
        submitButton.setTextColor(getResources().getColor(R.color.white));
        submitButton.setBackgroundResource(R.drawable.button_shape_normal);
    }

    /**
     * 提交按钮不可按
     */
    public void disableSubmit() {
        // Called whenever any single field becomes invalid, regardless of the other two flags.
        submitButton.setClickable(false);
        submitButton.setPressed(false);
        submitButton.setTextColor(getResources().getColor(R.color.regist_text_color));
        submitButton.setBackgroundResource(R.drawable.selector_button_bg);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks, which would otherwise keep posting updates to the views
        // of a finished activity.
        for (Timer timer : timers) {
            timer.cancel();
        }
    }

    public class PhoneWatcher extends TextWatcherAdapter {

        @Override
        public void afterTextChanged(Editable s) {
            String phone = s.toString();
            boolean isMobile = PhoneValidator.isMobileNumber(phone);
            // A valid number re-enables the code button only when no countdown is running, but
            // always re-checks all three flags for submit.
            if (isMobile) {
                phoneValid = true;
                if (canGetCode) {
                    codeButton.setClickable(true);
                    codeButton.setTextColor(getResources().getColor(R.color.white));
                    codeButton.setPressed(true);
                    codeButton.setBackgroundResource(R.drawable.button_shape_normal);
                }
                if (phoneValid && codeValid && passwordValid) {
                    enableSubmit();
                }
            } else {
                // An invalid number disables both buttons, even during a countdown; the
                // countdown's last tick makes the code button clickable again anyway.
                phoneValid = false;
                disableSubmit();
                codeButton.setClickable(false);
                codeButton.setPressed(false);
                codeButton.setTextColor(getResources().getColor(R.color.regist_text_color));
                codeButton.setBackgroundResource(R.drawable.selector_button_bg);
                // The toast appears only once the input reaches 11 characters, so partial input
                // typed along the way shows none.
                if (phone.length() == 11) {
                    AppUtils.showToast("手机号码格式不正确");
                }
            }
        }
    }

    public class PasswordWatcher extends TextWatcherAdapter {
        @Override
        public void afterTextChanged(Editable s) {
            String password = s.toString();
            // Letters and digits only, 6 to 30 characters: for example, "abc123" passes, while
            // "abc 12" and "abc12" fail.
            boolean passwordLength = password.matches("^[0-9a-zA-Z]{6,30}$");
            if (passwordLength) {
                passwordValid = true;
                if (phoneValid && passwordValid && codeValid) {
                    enableSubmit();
                }
            } else {
                passwordValid = false;
                disableSubmit();
            }
        }
    }

    public class CodeWatcher extends TextWatcherAdapter {
        @Override
        public void afterTextChanged(Editable s) {
            String code = s.toString();
            // Exactly four characters counts as a code, and the content is not checked, so "12a4"
            // also passes.
            if(code.length() == 4) {
                codeValid = true;
                if (phoneValid && passwordValid && codeValid) {
                    enableSubmit();
                }
            } else {
                codeValid = false;
                disableSubmit();
                submitButton.setPressed(false);
                submitButton.setBackgroundResource(R.drawable.selector_button_bg);
            }
        }
    }
}
