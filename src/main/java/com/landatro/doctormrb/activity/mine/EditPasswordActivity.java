/*
 * Changes the signed-in user's password after a verification code is sent to the stored mobile
 * number. Tapping the get-code view requests a code and starts a 60-second countdown on a
 * java.util.Timer, whose ticks are posted back to the UI thread. The view becomes tappable again
 * when the countdown ends. Two text watchers keep codeValid and passwordValid, and the submit
 * button is enabled only while both hold. Submitting re-checks the fields and posts the uid, an
 * MD5 of the new password and the code; on success it stores the new password in preferences and
 * closes.
 */
package com.landatro.doctormrb.activity.mine;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EditPasswordActivity extends BaseActivity implements OnClickListener {
	private TitleBarView titleBar;
	private EditText passwordEdit;
	private CheckBox seePasswordBox;
	private EditText codeEdit;
	private Button submitButton;
	private PasswordTextWatcher passwordWatcher;
	private TextView getCodeView;
	private TextView phoneNumberView;
	private CodeTextWatcher codeWatcher;
	/**
	 * Both flags are set by the watchers: submit is enabled only while both are true, and either
	 * becoming false disables it.
	 */
	private boolean codeValid;
	private boolean passwordValid;
	private String serverCode;
	private String phoneNumber;
	/**
	 * Every countdown timer is kept here so onDestroy can cancel any that are still running.
	 */
	private ArrayList<Timer> timers = new ArrayList<Timer>();
	@SuppressWarnings("unused")
	private boolean countdownFinished = false;
	private boolean resendEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.activity_edit_password, null);
		setContentView(view);
		// Defaults to an empty string when no mobile is stored. initViews masks this value for
		// display, and requestCode sends it unmasked.
		phoneNumber = (String) PreferenceUtils.get(mContext, AppConstants.MOBILE_KEY, "");
		// bindViews must run first, because initViews uses the views it looks up.
		bindViews();
		initViews();
	}

	private void initViews() {
		titleBar.setTitleText("修改密码");
		titleBar.setLeftText("我");
		// Keeps the first two and last three characters of the number, e.g. 13812345678 becomes
		// 13******678.
		String showText = phoneNumber.substring(0, 2) + "******" + phoneNumber.substring(8, 11);
		phoneNumberView.setText(showText);
		getCodeView.setBackgroundResource(R.drawable.button_shape_normal);
		getCodeView.setTextColor(this.getResources().getColor(R.color.white)); // 首次进入时获取验证码按钮的颜色
		passwordWatcher = new PasswordTextWatcher();
		titleBar.setBtnLeft(R.drawable.left_arrow);
		titleBar.setRealativeLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				finish();
			}
		});
		titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.regist_bar_color));
		passwordEdit.addTextChangedListener(passwordWatcher);
	}

	private void bindViews() {
		codeWatcher = new CodeTextWatcher();
		phoneNumberView = (TextView) findViewById(R.id.tv_phone_number);
		passwordEdit = (EditText) findViewById(R.id.password);
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		submitButton = (Button) findViewById(R.id.btn_new_password);
		getCodeView = (TextView) findViewById(R.id.get_code);
		seePasswordBox = (CheckBox) findViewById(R.id.ck_see_password);
		codeEdit = (EditText) findViewById(R.id.code);
		codeEdit.addTextChangedListener(codeWatcher);
		seePasswordBox.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		// The button starts unclickable, and only the watchers enable it once both the code and
		// the password look valid.
		submitButton.setClickable(false);
		getCodeView.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.get_code:
			if (TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))) {
				AppUtils.showToastResourceDefault(R.string.tip_no_internet); // 获取验证码点击校验
				return;
			}
			// The view is made unclickable before the request so repeated taps cannot send several
			// codes during the countdown.
			getCodeView.setClickable(false);
			getCodeView.setPressed(false);
			getCodeView.setBackgroundResource(R.drawable.selector_button_bg);
			getCodeView.setTextColor(getResources().getColor(R.color.regist_text_color)); // 再次获取时不让点击
			startCountdown();
			break;
		case R.id.ck_see_password:// 可见或不可见密码
			if (seePasswordBox.isChecked())// 选中
			{
				// Checked shows the password as plain text, and unchecked masks it again.
				passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}else{
				passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			break;
		case R.id.btn_new_password:
			String mobile = phoneNumberView.getText().toString();
			String password = passwordEdit.getText().toString();
			String checkCode = codeEdit.getText().toString();
			// Validation stops at the first failure: empty password, then empty code, then a
			// length outside 6 to 30. The character rule is enforced only by the watcher that
			// gates the button.
			if (TextUtils.isEmpty(password)) {
				AppUtils.showToast("请填写新密码");
				return;
			} else if (TextUtils.isEmpty(checkCode)) {
				AppUtils.showToast("请填写验证码");
				return;
			} else if (password.length() < 6 || password.length() > 30) {
				AppUtils.showToast("密码格式错误,支持6-30位字母和数字");
				return;
			}
			submitNewPassword();
			break;
		}
	}

	private void submitNewPassword() {
		String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
		Md5Utils.md5(passwordEdit.getText().toString());
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		// The new password is sent as its MD5 digest, alongside the uid from preferences and the
		// code typed by the user.
		params.put("password", Md5Utils.md5(passwordEdit.getText().toString()));
		params.put("code", codeEdit.getText().toString());
		String url = ApiUrls.buildUrlWithParams("/api/user/modify_password##1.0.0##", new String[] {}, new String[] {});
		HttpRequester.postJson(url, params, new ApiJsonResponseHandler() {
			@Override
			public void onResponseReady(BaseEntry baseEntry) {
				AppUtils.showToastDefault("修改密码成功");
				// The typed password, not the digest, is saved under PASSWORD_KEY, replacing the
				// stored value.
				PreferenceUtils.put(mContext, AppConstants.PASSWORD_KEY, passwordEdit.getText().toString());
				hideKeyboard();
				finish();
			}

			@Override
			public void handleError(int statusCode, Header[] headers, Throwable errorThrowable, String data,
					BaseEntry errorResponse) {
				super.handleError(statusCode, headers, errorThrowable, data, errorResponse);
			}
		});
	}

	private void startCountdown() {
		// A new countdown can only start after the previous timer has cancelled itself, because
		// the view stays unclickable until then. The list therefore holds at most the running
		// timer.
		timers.clear();
		countdownFinished = false;
		requestCode();
		// A one-element array lets the anonymous task change a counter captured from this method.
		final int[] time = { 60 };
		getCodeView.setText(time[0] + "s重新获取");
		final Timer timer = new Timer();
		// The task first runs after 1 s and then every 1 s. Starting from 60, ticks 1 to 60 count
		// the label down to 0s. Tick 61 restores the view and cancels the timer, so the view
		// unlocks about 61 s after the tap.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (time[0] > 0) {
					time[0]--;
					// Timer tasks run on a background thread, so every view change is posted to
					// the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							getCodeView.setText(time[0] + "s重新获取");
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							getCodeView.setText("重新获取");
							getCodeView.setClickable(true);
							getCodeView.setPressed(true);
							getCodeView.setBackgroundResource(R.drawable.selector_button_bg);
							getCodeView.setTextColor(EditPasswordActivity.this.getResources().getColor(R.color.white)); // 倒计时结束后恢复获取验证码按钮
							resendEnabled = true;
						}
					});
					countdownFinished = true;
					timer.cancel();
				}
			}
		}, 1000, 1000);
		timers.add(timer);
	}

	private void requestCode() {
		String url = ApiUrls.buildUrlWithParams("/api/send_identify_code##1.0.0##",
				new String[] { "type", "mobile" }, new String[] { "3", phoneNumber }); 
		HttpRequester.getJson(url, new ApiJsonResponseHandler() {
			@Override
			public void onResponseReady(BaseEntry baseEntry) {
				// The response data is parsed as JSON. If it yields no object, serverCode is left
				// unchanged, but the success toast still shows.
				JSONObject json = JSON.parseObject(baseEntry.getData());
				if (json != null) {
					serverCode = json.getString("code");
				}
				AppUtils.showToastDefault("获取验证码成功");
			}

			@Override
			public void handleError(int statusCode, Header[] headers, Throwable errorThrowable, String data,
									BaseEntry errorResponse) {
				super.handleError(statusCode, headers, errorThrowable, data, errorResponse);
			}
		});
	}

	public void enableSubmit() {
		// setPressed(true) and the normal shape give the button its active look, and disableSubmit
		// reverses both.
		submitButton.setClickable(true);
		submitButton.setPressed(true);
		submitButton.setBackgroundResource(R.drawable.button_shape_normal);
	}

	public void disableSubmit() {
		submitButton.setClickable(false);
		submitButton.setPressed(false);
		submitButton.setBackgroundResource(R.drawable.selector_button_bg);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any countdown still running, so its task stops posting updates to this destroyed
		// activity.
		for (Timer timer : timers) {
			timer.cancel();
		}
	}

	public class CodeTextWatcher extends TextWatcherAdapter {
		@Override
		public void afterTextChanged(Editable s) {
			String codeStr = s.toString();
			// Exactly four characters counts as a complete code. Any other length, including five,
			// marks the code invalid and disables submit.
			if (codeStr.length() == 4) {
				codeValid = true;
				if (passwordValid && codeValid) {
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

	public class PasswordTextWatcher extends TextWatcherAdapter {
		@Override
		public void afterTextChanged(Editable s) {
			String pwd = s.toString();
			// The whole string must be 6 to 30 ASCII letters or digits. For example abc12 (five
			// characters) or abc 123 (a space) fails and disables submit.
			if (pwd.matches("^[0-9a-zA-Z]{6,30}$")) {
				passwordValid = true;
				if (passwordValid && codeValid) {
					enableSubmit();
				}
			} else {
				passwordValid = false;
				disableSubmit();
			}
		}
	}
}
