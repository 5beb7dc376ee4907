/*
 * Loads a server-supplied web page in a WebView where the user opens a service, then returns to
 * whichever screen launched it. onCreate turns the "sickService" extra into one of four flags, and
 * these flags steer the back arrow, the skip button, the hardware back key and the screen shown
 * after the page reports success. initViews shows a wait dialog and wires the WebView and its
 * JavaScript bridge before loadServiceUrl fetches the base URL. The page talks back through
 * JsObject.getMessage, whose JSON reply either marks a list as open or stores the returned profile
 * and leaves the screen.
 */
package com.landatro.doctormrb.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.activity.group.AllPatientActivity;
import com.landatro.doctormrb.activity.mine.SickServiceActivity;
import com.landatro.doctormrb.activity.mine.SickServiceNullActivity;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.OpenServiceBean;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;

import cz.msebera.android.httpclient.Header;

public class OpenSickServiceActivity extends BaseActivity implements View.OnClickListener{
	
	
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_sick_service);
		addActivity(this);
		// A missing extra (null) or any unknown value falls through to fromSickService, so exactly
		// one flag is always set.
		String from = getIntent().getStringExtra("sickService");
		if("regist".equals(from)){
			fromRegist = true;
		}else if("allpatient".equals(from)){
			fromAllPatient = true;
		}else if("groupDetail".equals(from)){
			fromGroupDetail = true;
		}else{
			fromSickService = true;
		}
		initViews();
	}

	private void initViews() {
		waitDialog = CustomedDialog.getWaitInstance(mContext, "");
		waitDialog.show();
		uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
		backButton = (ImageView) findViewById(R.id.iv_back);
		jumpButton = (TextView) findViewById(R.id.tv_jump);
		// Coming from registration, the back arrow is hidden and the skip button shown, so the
		// user can only skip ahead or complete the web flow.
		if(fromRegist){
			backButton.setVisibility(View.INVISIBLE);
			jumpButton.setVisibility(View.VISIBLE);
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While the page has a list open, the arrow closes that list through a JavaScript
				// call instead of leaving the screen.
				if(listShown){
					webView.loadUrl("javascript:mui_list_hidden()");
					listShown = false;
				}else{
					if(fromSickService){
						startActivity(new Intent(mContext,SickServiceNullActivity.class));
						finish();
					}else if(fromAllPatient){
						startActivity(new Intent(mContext,AllPatientActivity.class));
						finish();
					}
					finish();
					
				}
				
			}
		});
		jumpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Skip goes to the main screen's "sick" fragment from registration, to the
				// all-patient list from there, and otherwise to SickServiceActivity.
				if(fromRegist){
					Intent intent = new Intent(mContext,MainActivity.class);
					intent.putExtra("fragment", "sick");
					startActivity(intent);
					finish();
				}else if(fromAllPatient){
					Intent intent = new Intent(mContext,AllPatientActivity.class);
					startActivity(intent);
					finish();
				}else{
					Intent intent = new Intent(mContext,SickServiceActivity.class);
					startActivity(intent);
					finish();
				}
				finish();
			}
		});
		
		webView = (WebView) findViewById(R.id.open_webview);
		// JavaScript must be enabled for both the page and the bridge, and the page reaches
		// JsObject under the name "jsObject".
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsObject(), "jsObject");
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load rather than continuing with it.
				handler.cancel();	
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// This closes the wait dialog that initViews showed, once the page has loaded.
				waitDialog.dismiss();
				super.onPageFinished(view, url);
			}
		});
		loadServiceUrl();

	}

	
	
	/**
	 * 获取服务url
	 */
	private void loadServiceUrl() {
		// With no network the request is not sent, so no answer comes to close the wait dialog.
		if (TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))) {
			waitDialog.dismiss();
		}
		HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/get_urls##1.0.1##", new String[] { "type" },new String[] { "6" }), new ApiJsonResponseHandler() {
			@Override
			public void onResponseReady(BaseEntry baseEntry) {
				String data = baseEntry.getData();
				JSONObject jsonObject = JSON.parseObject(data);
				// The uid is read from preferences in initViews, so it is the empty string when
				// none is stored; the parameters are appended with '&' directly after the
				// open_service value.
				serviceUrl = jsonObject.getString("open_service") + "&uid=" + uid + "&hospital_no=" +"YOUR_HOSPITAL_NO"+"&partner="+"YOUR_PARTNER_ID";
				webView.loadUrl(serviceUrl);
			}

			@Override
			public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,BaseEntry errorResponse) {
				super.handleError(statusCode, headers, throwable, rawJsonData,errorResponse);
				// On failure no page load follows, so the dialog has to be closed here.
				waitDialog.dismiss();
			}

			@Override
			public void onRequestFinished() {
				super.onRequestFinished();
			}
		});
	}

	public class JsObject {
		@JavascriptInterface
		public void getMessage(String jsContent) {
			
			// Bridge methods are called off the UI thread, so view changes are posted with
			// runOnUiThread, while the preference writes and navigation below run on the calling
			// thread.
			JSONObject object = JSON.parseObject(jsContent);
			String result = object.getString("back_result");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A back_result of "1" means the page has a list open; from then on, back
					// presses close that list instead of leaving the screen.
					if("1".equals(result)){
						listShown = true;
						backButton.setVisibility(View.VISIBLE);
					}else{
						if(fromRegist){
							backButton.setVisibility(View.GONE);
						}
					}
				}
			});
			// Only an error_code of "0" counts as success: the data is parsed into
			// OpenServiceBean, open status "1" and the profile are stored, login state is set to
			// "0", and the screen moves on per flag. From group detail it only finishes.
			if(object.getString("error_code") != null && "0".equals(object.getString("error_code"))){
				OpenServiceBean bean = JSON.parseObject(object.getString("data"), OpenServiceBean.class);
				PreferenceUtils.put(mContext, AppConstants.OPEN_STATUS_KEY, "1");
				PreferenceUtils.put(mContext, AppConstants.DOCTOR_ID_KEY, bean.getDoctor_id());
				PreferenceUtils.put(mContext, AppConstants.HOSPITAL_NO_KEY, bean.getHospital_no());
				PreferenceUtils.put(mContext, AppConstants.HOSPITAL_NAME_KEY, bean.getHospital_name());
				PreferenceUtils.put(mContext, AppConstants.PROFESSION_KEY, bean.getProfession());
				PreferenceUtils.put(mContext, AppConstants.REAL_NAME_KEY, bean.getReal_name());
				PreferenceUtils.put(mContext, AppConstants.LOGIN_STATE_KEY, "0");
				if(fromRegist){
					Intent intent = new Intent(mContext,MainActivity.class);
					intent.putExtra("fragment", "sick");
					startActivity(intent);
				}else if(fromAllPatient){
					Intent intent = new Intent(mContext,AllPatientActivity.class);
					startActivity(intent);
				}else if(fromSickService){
					Intent intent = new Intent(mContext,SickServiceActivity.class);
					startActivity(intent);
				}
				finish();
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key mirrors the back arrow, and the method returns false in every case,
		// reporting the key as not consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(fromRegist){
				backButton.setVisibility(View.GONE);
			}
			if(listShown){
				webView.loadUrl("javascript:mui_list_hidden()");
				listShown = false;
			}else{
				if(fromSickService){
					startActivity(new Intent(mContext,SickServiceNullActivity.class));
					finish();
				}else if(fromAllPatient){
					startActivity(new Intent(mContext,AllPatientActivity.class));
					finish();
				}
				finish();
				
			}
		}
		return false;
	}

	String uid;
	private TextView jumpButton;
	private ImageView backButton;
	private boolean fromSickService;
	private boolean fromAllPatient;
	private String serviceUrl;
	private WebView webView;
	private boolean fromRegist;
	/**
	 * True while the page reports an open list; set by the bridge and cleared when back closes the
	 * list.
	 */
	private boolean listShown;
	private CustomedDialog waitDialog;
	private boolean fromGroupDetail;
}
