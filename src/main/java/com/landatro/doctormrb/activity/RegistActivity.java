/*
 * Runs the registration screen, which takes a phone number, an SMS code, a password and a terms
 * checkbox. Three text watchers keep phoneValid, codeValid and passwordValid up to date and enable
 * the register button only while all three are true; the terms checkbox is checked only when the
 * button is clicked. Requesting a code checks the phone number and the network, then starts a
 * 60-second countdown that also sends the request. An error reply cancels the countdown and
 * restores the button. Registering compares the typed phone with the mobile number that came back
 * with the code, posts JSON carrying an MD5 of the password, and on success stores the user in
 * preferences and opens OpenSickServiceActivity with "regist".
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
import com.landatro.doctormrb.bean.RegisteBean;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.Md5Utils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PhoneValidator;
import com.landatro.doctormrb.utils.PreferenceUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.activity_regist, null);
		setContentView(view);
		addActivity(this);
		initViews();
		initListeners();
	}

	private void initListeners() {
		phoneWatcher = new PhoneTextWatcher();
		passwordWatcher = new PasswordTextWatcher();
		codeWatcher = new CodeTextWatcher();
		titleBar.setTitleText("注册示例账号");
		titleBar.setBtnLeft(R.drawable.left_arrow);
		titleBar.setLeftText("登录");
		titleBar.setRealativeLeftOnclickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				finish();
			}
		});
		titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.regist_bar_color));
		phoneEdit.addTextChangedListener(phoneWatcher);
		passwordEdit.addTextChangedListener(passwordWatcher);
		codeEdit.addTextChangedListener(codeWatcher);

	}

	private void initViews() {
		serverItemsText = (TextView) findViewById(R.id.tv_server_items);
		codeEdit = (EditText) findViewById(R.id.et_code);
		phoneEdit = (EditText) findViewById(R.id.et_phone_number);
		passwordEdit = (EditText) findViewById(R.id.et_password);
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		registButton = (Button) findViewById(R.id.btn_regist);
		// The register button starts disabled; only the text watchers (and onResume) enable it.
		disableRegistButton();
		getCodeButton = (TextView) findViewById(R.id.get_code);
		showPasswordCheck = (CheckBox) findViewById(R.id.ck_see_password);
		agreeCheck = (CheckBox) findViewById(R.id.cb_isagree);
		agreeCheck.setOnClickListener(this);
		// The agreement state starts from the checkbox's initial state as set in the layout.
		agreed = agreeCheck.isChecked();
		showPasswordCheck.setOnClickListener(this);
		registButton.setOnClickListener(this);
		// setOnClickListener makes a view clickable, so clickability has to be turned off again
		// after the listener is attached.
		registButton.setClickable(false);
		getCodeButton.setOnClickListener(this);
		// The get-code button stays unclickable until PhoneTextWatcher sees a valid number.
		getCodeButton.setClickable(false);
		serverItemsText.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ck_see_password:
			if (showPasswordCheck.isChecked()) {
				// TYPE_CLASS_TEXT is combined with the variation so the field stays a text field
				// while switching between shown and masked input.
				passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
			} else {
				passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			}
			break;
		case R.id.get_code:
			// The number is checked again at click time, since the button state alone is not
			// relied on here.
			if (!PhoneValidator.isMobileNumber(phoneEdit.getText().toString())) {
				AppUtils.showToast("手机号码不正确");
				return;
			}
			if(TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))){
				AppUtils.showToastResourceDefault(R.string.tip_no_internet);
				return;
			}
			// Clearing canRequestCode stops PhoneTextWatcher from re-enabling the button while the
			// countdown runs.
			canRequestCode = false;
			getCodeButton.setClickable(false);
			getCodeButton.setPressed(false);
			getCodeButton.setTextColor(getResources().getColor(R.color.regist_text_color));
			getCodeButton.setBackgroundResource(R.drawable.selector_button_bg);
			
			startCountdown();
			
			break;
		case R.id.btn_regist:
			String phone = phoneEdit.getText().toString();
			String code = codeEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			if(TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))){
				AppUtils.showToastResourceDefault(R.string.tip_no_internet);
				return;
			}
			// Agreement is checked only here: if the box is unticked, a toast is shown and nothing
			// is sent.
			if(agreeCheck.isChecked()){
				doRegister(phone,code,password);
			}else{
				AppUtils.showToast("请先同意《示例病历注册协议》");
			}
			
			
			break;
		case R.id.cb_isagree:
			agreed = agreeCheck.isChecked();
			// This branch only restyles the button and never changes whether it is clickable,
			// which the watchers control through enableRegistButton.
			if (phoneValid && codeValid && passwordValid && agreed){
				registButton.setPressed(true);
				registButton.setTextColor(getResources().getColor(R.color.white));
				registButton.setBackgroundResource(R.drawable.selector_button_bg);
			}else{
				registButton.setPressed(false);
				registButton.setTextColor(getResources().getColor(R.color.regist_text_color));
				registButton.setBackgroundResource(R.drawable.selector_button_bg);
			}
			break;
		case R.id.tv_server_items:
			startActivity(new Intent(mContext,ServerProtocolActivity.class));
			break;
		}

	}

	/**
	 * 手机号验证码注册 
	 */
	private void doRegister(String phone,final String code,String password) {
		// The typed phone must equal the mobile number returned by the code request. If no code
		// was requested, expectedPhone is null, equals is false and the toast shows. The typed
		// code itself is sent to the server in the request body.
		if(!phone.equals(expectedPhone)){
			AppUtils.showToast("验证码错误");
			return;
		}
		// The plain password is kept so the success handler can store it, while only its MD5 hash
		// is sent.
		this.password = password;
		registButton.setText("注册中...");
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("mobile", phone);
		jsonObject.put("password", Md5Utils.md5(password));
		jsonObject.put("code", code);
		StringEntity stringEntity = new StringEntity(jsonObject.toString(), AppConstants.CHARSET_NAME);

		HttpRequester.postEntity(mContext, ApiUrls.buildUrlWithParams("/api/user/register##1.0.0##",
				new String[] {},new String[] {}), stringEntity, ContentType.APPLICATION_JSON.getMimeType(),
				new ApiJsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, BaseEntry response) {
				super.onSuccess(statusCode, headers, rawJsonResponse, response);
				// The int error code is compared as a string; any value other than "0" puts the
				// button label back.
				if (!"0".equals(String.valueOf(response.getError_code()))) {
					registButton.setText("注册");
				}
			}
			
					// On success the data is parsed into RegisteBean and the user's fields are
					// stored. The extra "regist" then makes OpenSickServiceActivity hide its back
					// arrow and show its skip button.
					@Override
					public void onResponseReady(BaseEntry baseEntry) {
						String data = baseEntry.getData();
						RegisteBean bean = JSON.parseObject(data,RegisteBean.class);
						
						PreferenceUtils.put(mContext, AppConstants.HEAD_ICON_KEY, bean.getHead_icon());
						PreferenceUtils.put(mContext, AppConstants.CERTIFICATE_STATUS_KEY,bean.getCertificate_status());
						PreferenceUtils.put(mContext, AppConstants.OPEN_STATUS_KEY, bean.getOpen_status()+"");
						// Any real name left from an earlier account is cleared.
						PreferenceUtils.put(mContext, AppConstants.REAL_NAME_KEY,"");
						PreferenceUtils.put(mContext, AppConstants.UID_KEY, bean.getUid());
						PreferenceUtils.put(mContext, AppConstants.MOBILE_KEY, bean.getMobile());
						PreferenceUtils.put(mContext, AppConstants.PASSWORD_KEY, RegistActivity.this.password);
						AppUtils.showToastDefault("注册成功");
						
						Intent intent = new Intent(RegistActivity.this, OpenSickServiceActivity.class);
						intent.putExtra("sickService", "regist");
						startActivity(intent);
						finish();
					}

					@Override
					public void handleError(int statusCode, Header[] headers,
							Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
						super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
						// The button label is restored so the user can try again.
						registButton.setText("注册");
					}

				});
	}

	private String password;

	/**
	 * 开始计时
	 */
	private void startCountdown() {
		// Older timers are dropped from the list, so a failed code reply cancels only the
		// countdown started here.
		countdownTimers.clear();
		countdownFinished = false;
		requestVerifyCode();
		// A one-element array lets the anonymous TimerTask change the count. The label starts at
		// 60, the first tick after 1000 ms shows 59, the sixtieth shows 0, and the sixty-first
		// tick restores the button, about 61 seconds in all.
		final int[] time = { 60 };
		getCodeButton.setText(time[0] + "s重新获取");
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so every label change is posted to the
				// UI thread.
				if (time[0] > 0) {
					time[0]--;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							getCodeButton.setText(time[0] + "s重新获取");
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							canRequestCode = true;
							getCodeButton.setText("重新获取");
							getCodeButton.setTextColor(getResources().getColor(R.color.white));
							getCodeButton.setClickable(true);
							getCodeButton.setPressed(true);
							getCodeButton.setBackgroundResource(R.drawable.selector_button_bg);
							resendEnabled = true;
						}
					});
					
					countdownFinished = true;
					// Cancelling from inside the task stops any further runs of this timer.
					timer.cancel();
				}
			}
		}, 1000, 1000);
		countdownTimers.add(timer);
	}

	/**
	 * 请求验证码
	 */
	private void requestVerifyCode() {
		// Type "1" is sent with the number as it stands in the field when the request is made.
		HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/send_identify_code##1.0.0##", new String[]{"type","mobile"}, 
				new String[]{"1",phoneEdit.getText().toString()}),
				new ApiJsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,String rawJsonResponse, BaseEntry response) {
				super.onSuccess(statusCode, headers, rawJsonResponse, response);
				int error_code = response.getError_code();
				// On a non-zero error code, each listed timer is cancelled and the button goes
				// back to its first label and becomes clickable, so a new request can be made at
				// once.
				if (error_code != 0) {
					for (Timer timer : countdownTimers) {
						getCodeButton.setText("获取验证码");
						getCodeButton.setClickable(true);
						getCodeButton.setEnabled(true);
						getCodeButton.setTextColor(getResources().getColor(R.color.white));
						getCodeButton.setBackgroundResource(R.drawable.button_shape_normal);
						canRequestCode = true;
						timer.cancel();
					}
				}
			}

			@Override
			public void onResponseReady(BaseEntry baseEntry) {
				AppUtils.showToastDefault("获取验证码成功");
				String data = baseEntry.getData();
				JSONObject jsonObject = JSON.parseObject(data);
				// Parsing can return null, in which case the previous expected values are left as
				// they were.
				if(jsonObject!=null){
					expectedCode = jsonObject.getString("code");
					expectedPhone = jsonObject.getString("mobile");
				}
			}

			@Override
			public void handleError(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
				super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
			}
		});
	}

	/**
	 * This pairs clickability with the enabled look, and disableRegistButton reverses both.
	 */
	public void enableRegistButton() {
		registButton.setClickable(true);
		registButton.setPressed(true);
		registButton.setBackgroundResource(R.drawable.button_shape_normal);
		registButton.setTextColor(getResources().getColor(R.color.white));
	}

	public void disableRegistButton() {
		registButton.setClickable(false);
		registButton.setPressed(false);
		registButton.setTextColor(getResources().getColor(R.color.regist_text_color));
		registButton.setBackgroundResource(R.drawable.selector_button_bg);
	}

	/**
	 * True when no countdown is running; PhoneTextWatcher enables the get-code button only while
	 * this is set.
	 */
	private boolean canRequestCode = true;
	private CheckBox agreeCheck;
	private CheckBox showPasswordCheck;
	private TextView getCodeButton;
	private Button registButton;
	private EditText codeEdit;
	private EditText passwordEdit;
	private EditText phoneEdit;
	private TitleBarView titleBar;
	/**
	 * Holds the timer of the current countdown so that an error reply or onDestroy can cancel it.
	 */
	private ArrayList<Timer> countdownTimers = new ArrayList<Timer>();
	private boolean countdownFinished = false;
	private boolean agreed;
	private PasswordTextWatcher passwordWatcher;
	private CodeTextWatcher codeWatcher;
	private boolean passwordValid;
	private boolean codeValid;
	private boolean phoneValid;
	private PhoneTextWatcher phoneWatcher;
	private TextView serverItemsText;
	private boolean resendEnabled = false;
	private String expectedCode;
	private String expectedPhone;

	@Override
	protected void onResume() {
		super.onResume();
		// When the screen comes back, the button is re-enabled if all three fields are still
		// valid; agreement is not checked here.
		if (phoneValid && codeValid && passwordValid){
			enableRegistButton();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timers stops ticks from posting updates to a destroyed activity.
		for (Timer timer : countdownTimers) {
			timer.cancel();
		}
	}

	public class CodeTextWatcher extends TextWatcherAdapter {
		@Override
		public void afterTextChanged(Editable s) {
			String code = s.toString();
			// The code counts as valid only at exactly four characters, and the characters are not
			// checked. For example, "123" disables the button and "1234" enables it if the other
			// two fields are valid.
			if(code.length()==4){
				codeValid = true;
				if (phoneValid && codeValid && passwordValid)
					enableRegistButton();
				
			}else{
				disableRegistButton();
				codeValid = false;
				registButton.setPressed(false);
				registButton.setBackgroundResource(R.drawable.selector_button_bg);
			}
		}
	}

	public class PasswordTextWatcher extends TextWatcherAdapter {
		@Override
		public void afterTextChanged(Editable s) {
			String password = s.toString();
			// A valid password is 6 to 30 ASCII letters or digits. For example, "abc12" (5
			// characters) is rejected, "abc123" is accepted, and any symbol makes it invalid.
			if (password.matches("^[0-9a-zA-Z]{6,30}$")) {
				passwordValid = true;
				if (phoneValid && codeValid && passwordValid)
					enableRegistButton();
				
			}else{
				disableRegistButton();
				passwordValid = false;
				registButton.setPressed(false);
				registButton.setBackgroundResource(R.drawable.selector_button_bg);
			}
			
		}
	}

	public class PhoneTextWatcher extends TextWatcherAdapter {
		@Override
		public void afterTextChanged(Editable s) {
			String phoneNumber = s.toString();
			if (PhoneValidator.isMobileNumber(phoneNumber)) {
				phoneValid = true;
				// The get-code button is re-enabled only when no countdown is running.
				if (canRequestCode) {
					getCodeButton.setClickable(true);
					getCodeButton.setPressed(true);
					getCodeButton.setTextColor(getResources().getColor(R.color.white));
					getCodeButton.setBackgroundResource(R.drawable.button_shape_normal);
				}
				if (phoneValid && codeValid && passwordValid)
					enableRegistButton();
				
			} else {
				disableRegistButton();
				phoneValid = false;
				
				getCodeButton.setClickable(false);
				getCodeButton.setPressed(false);
				getCodeButton.setTextColor(getResources().getColor(R.color.regist_text_color));
				getCodeButton.setBackgroundResource(R.drawable.selector_button_bg);
				// The format toast appears only at exactly 11 characters, so shorter input does
				// not trigger it while the user is still typing.
				if(phoneNumber.length()==11)
					AppUtils.showToast("手机号码格式不正确");
			}
		}
	}

}
