/*
 * Shows and edits a doctor's profile: name, sex, hospital, department, professional title, area of
 * expertise and head image. On create it binds the views and loads the profile, from cached
 * preferences when NetworkUtils reports no network type, otherwise from the get_info endpoint,
 * whose values are written back to preferences. Text fields are edited in DataDetailActivity or
 * GoodAtFieldActivity and come back through onActivityResult, while sex and title are chosen in an
 * OptionPicker; each such edit is posted alone by updateUserField, and its label changes only once
 * the server reports success. The head image goes through a permission check on API 23 and up, a
 * photo action popup and a crop screen, and is then uploaded as Base64. Leaving through the title
 * bar or the back key returns RESULT_OK with an "isEdit" flag that becomes true only after a
 * successful head image upload.
 */
package com.landatro.doctormrb.activity.mine;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.View.WheelView;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.MyInfo;
import com.landatro.doctormrb.popup.PhotoActionPopup;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.imagezoomcrop.ImageCropActivity;
import com.landatro.doctormrb.picker.picker.OptionPicker;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.DeviceUtil;
import com.landatro.doctormrb.utils.ImageUtil;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PermissionChecker;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.SettingsNavigator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.util.Util;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.extras.Base64;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class MyDataActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private TitleBarView titleBar;
	private RelativeLayout headLayout, nameLayout, sexLayout, hospitalLayout,
			officeLayout, callLayout, fieldLayout;
	private ImageView headImage;
	private LinearLayout goodFieldLayout, nameLine, sexLine, officeLine,callLine,hospitalLine;
	private View rootView;
	/**
	 * Hold the wheel selection of the sex and profession popups until their confirm button copies
	 * it into the label.
	 */
	private String sexValue, professionValue;
	/**
	 * Built by initSexPicker and initProfessionPicker; each confirm button dismisses its own
	 * popup.
	 */
	private PopupWindow sexPopup, professionPopup;
	private TextView fieldText, nameText, sexText, hospitalText, officeText,
			professionText;
	/**
	 * Request codes for the detail screens. They must stay distinct from each other and from 4147,
	 * 4132 and REQUEST_CROP_HEAD_IMAGE, all of which share the same onActivityResult switch.
	 */
	private final int fieldRequestCode = 11, nameRequestCode = 22,
			hospitalRequestCode = 33, officeRequestCode = 44;
	/**
	 * The same four titles as the picker arrays; a fetched profession outside this list is shown
	 * as the placeholder and is not cached.
	 */
	ArrayList<String> professionOptions = new ArrayList<>();
	/**
	 * Read once in onCreate; "1" makes the name, hospital and office rows unclickable once the
	 * fetch finds them filled.
	 */
	private String authStatus;
	private MyInfo myInfo;
	private PhotoActionPopup photoDialog;
	/**
	 * Last decoded head image; uploadHeadIcon encodes this field, so it must be assigned before
	 * the upload starts.
	 */
	private Bitmap bitmap = null;
	/**
	 * Path of the cropped head image; stored as "userIconPath" only after a successful upload, and
	 * loadUserInfo then prefers that file to a download.
	 */
	private String imagePath;
	/**
	 * Set only by a successful head image upload and returned to the caller as "isEdit".
	 */
	private boolean hasEdited;
	PermissionChecker permissionHelper;
	/**
	 * Requested together, so a denial of either one triggers a request for both.
	 */
	static final String[] permissionList = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
	/**
	 * Fixed in onCreate from the device check; it decides whether a denial leads to the settings
	 * dialog.
	 */
	private boolean canShowRationale;
	CustomedDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view itself, so the photo popup's anchor is attached to this window.
		rootView = View.inflate(this, R.layout.activity_my_data, null);
		setContentView(rootView);
		canShowRationale = DeviceUtil.needsManualPermissionSetting();
		context = this;
		permissionHelper = new PermissionChecker(this);
		// Defaults to "0" when nothing is stored, which keeps every row editable.
		authStatus = (String) PreferenceUtils.get(mContext,
				AppConstants.OPEN_STATUS_KEY, "0");
		// Filled before loadUserInfo, because the fetch callback checks the server's profession
		// against this list.
		professionOptions.add("住院医师");
		professionOptions.add("主治医师");
		professionOptions.add("副主任医师");
		professionOptions.add("主任医师");
		// Views are bound before loadUserInfo, because the offline branch writes to the text views
		// at once.
		bindViews();
		loadUserInfo();
		// Besides the title bar, this also sets the default sexValue.
		setupTitleBar();
	}

	/**
	 * Fills the labels from the cache when offline, or from the server otherwise, caching each
	 * non-empty server value under its preference key.
	 */
	private void loadUserInfo() {
		String status = NetworkUtils.getNetworkType(mContext);

		// An empty network type is treated as no connection.
		if (TextUtils.isEmpty(status)) {
			// No connection: show the locally cached profile values
			String name = (String) PreferenceUtils.get(mContext,
					AppConstants.REAL_NAME_KEY,"");
			String hospital_name = (String) PreferenceUtils.get(mContext,
					AppConstants.HOSPITAL_NAME_KEY,"");
			String profession = (String) PreferenceUtils.get(mContext,
					AppConstants.PROFESSION_KEY,"");
			String sex = (String) PreferenceUtils.get(mContext,
					AppConstants.SEX_KEY,"");
			String office = (String) PreferenceUtils.get(mContext,
					AppConstants.OFFICE_KEY,"");
			String field = (String) PreferenceUtils.get(mContext,
					AppConstants.GOOD_AT_FIELD_KEY,"");
			// Empty cached values leave the layout's default text in place.
			if(!TextUtils.isEmpty(name)) {
				nameText.setText(name);
			}
			if (!TextUtils.isEmpty(hospital_name)) {
				hospitalText.setText(hospital_name);
			}
			if(!TextUtils.isEmpty(profession)) {
				professionText.setText(profession);
			}
			if(!TextUtils.isEmpty(sex)) {
				sexText.setText(sex);
			}
			if (!TextUtils.isEmpty(office)) {
				officeText.setText(office);
			}
			if (!TextUtils.isEmpty(field)) {
				fieldText.setText(field);
			}
			// The toast shows even when every cached value was found.
			AppUtils.showToast("网络连接超时，请稍后重试");
		} else {
			// The uid defaults to "" and is sent unchanged when nothing is stored.
			String uid = (String) PreferenceUtils.get(mContext,
					AppConstants.UID_KEY, "");
			String url = ApiUrls.buildUrlWithParams("/api/user/get_info##1.0.0##",
					new String[]{"uid"}, new String[]{uid});
			HttpRequester.getJson(url,
					new ApiJsonResponseHandler() {
						@Override
						public void onResponseReady(BaseEntry baseEntry) {
							// A null result leaves every label as it was.
							myInfo = JSON.parseObject(baseEntry.getData(), MyInfo.class);

							if (myInfo != null) {

								// The image is touched only when the server has an icon name; a
								// locally cached cropped file is then used before the server
								// image.
								if (myInfo.getHead_icon() != null && !"".equals(myInfo.getHead_icon())) {
									String userIconPath = (String) PreferenceUtils.get(mContext,
											"userIconPath", "");

									if (userIconPath != null && !"".equals(userIconPath)) {
										// decodeFile returns null for an unreadable file, so in
										// that case the image view is given no bitmap.
										Bitmap userBitmap = BitmapFactory.decodeFile(userIconPath);
										headImage.setImageBitmap(userBitmap);

									} else {
											String img_url = ApiUrls
												.buildUrlWithParams(
														"/api/get_image", new String[]{"image_name"}, new String[]{myInfo.getHead_icon()});
										// The load is skipped when this callback does not run on
										// the main thread.
										if (Util.isOnMainThread()) {
											Glide.with(mContext).load(img_url)
													.fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)
													.into(headImage);
										}
 									}
								}

								if (myInfo.getReal_name() != null
										&& !"".equals(myInfo.getReal_name())) {
									nameText.setText(myInfo.getReal_name());
									PreferenceUtils
											.put(mContext,
													AppConstants.REAL_NAME_KEY,
													myInfo.getReal_name());
									// With authStatus "1", a filled name can no longer be edited;
									// an empty one stays editable.
									if ("1".equals(authStatus)) {
										nameLayout.setClickable(false);
									}

								} else {
									nameText.setText("请填写");
								}

								if (myInfo.getSex() != null
										&& !"".equals(myInfo.getSex())) {
									// "1" shows 男 and any other non-empty value shows 女, so "2"
									// from the sex picker reads as 女; the label, not the code, is
									// cached.
									if ("1".equals(myInfo.getSex())) {
										sexText.setText("男");
										PreferenceUtils.put(mContext,
												AppConstants.SEX_KEY, "男");
									} else {
										sexText.setText("女");
										PreferenceUtils.put(mContext,
												AppConstants.SEX_KEY, "女");
									}

								} else {
									sexText.setText("请选择");
								}

								if (myInfo.getHospital_name() != null
										&& !"".equals(myInfo.getHospital_name())) {
									hospitalText.setText(myInfo
											.getHospital_name());
									PreferenceUtils.put(mContext,
											AppConstants.HOSPITAL_NAME_KEY,
											myInfo.getHospital_name());
									if ("1".equals(authStatus)) {
										hospitalLayout.setClickable(false);
									}
								} else {
									hospitalText.setText("请填写");
								}

								if (myInfo.getDept_name() != null
										&& !"".equals(myInfo.getDept_name())) {
									officeText.setText(myInfo.getDept_name());
									PreferenceUtils.put(mContext,
											AppConstants.OFFICE_KEY,
											myInfo.getDept_name());
									if ("1".equals(authStatus)) {
										officeLayout.setClickable(false);
									}
								} else {
									officeText.setText("请填写");
								}
								if (myInfo.getProfession() != null
										&& !"".equals(myInfo.getProfession())) {
									// For example, a profession of "医师" is not in the list, so the
									// label shows 请选择 and the cached title keeps its old value.
									if (professionOptions.contains(myInfo
											.getProfession())) {
										professionText.setText(myInfo
												.getProfession());
										PreferenceUtils
												.put(mContext,
														AppConstants.PROFESSION_KEY,
														myInfo.getProfession());
									} else {
										professionText.setText("请选择");
									}
								} else {
									professionText.setText("请选择");
								}
								if (myInfo.getGood_field() != null
										&& !"".equals(myInfo.getGood_field())) {
									fieldText.setText(myInfo.getGood_field());
									PreferenceUtils.put(mContext,
											AppConstants.GOOD_AT_FIELD_KEY,
											myInfo.getGood_field());
								} else {
									fieldText.setText("请填写");
								}

							}
						}

						// Only delegates to the base handler; no label is changed on error.
						@Override
						public void handleError(int statusCode, Header[] headers,
												Throwable throwable, String rawJsonData,
												BaseEntry errorResponse) {
							super.handleError(statusCode, headers, throwable,
									rawJsonData, errorResponse);
						}
					});
		}

	}

	private void bindViews() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		headLayout = (RelativeLayout) findViewById(R.id.rel_head_img);
		headImage = (ImageView) findViewById(R.id.head_img);
		goodFieldLayout = (LinearLayout) findViewById(R.id.lin_good_field);
		fieldText = (TextView) findViewById(R.id.tv_field);
		nameText = (TextView) findViewById(R.id.tv_name);
		sexText = (TextView) findViewById(R.id.tv_sex);
		hospitalText = (TextView) findViewById(R.id.tv_hospital);
		officeText = (TextView) findViewById(R.id.tv_office);
		// The profession label is bound to the tv_call view.
		professionText = (TextView) findViewById(R.id.tv_call);

		nameLine = (LinearLayout) findViewById(R.id.line_name);
		sexLine = (LinearLayout) findViewById(R.id.line_sex);
		hospitalLine = (LinearLayout) findViewById(R.id.line_hospital);
		officeLine = (LinearLayout) findViewById(R.id.line_office);
		callLine = (LinearLayout) findViewById(R.id.line_call);

		nameLayout = (RelativeLayout) findViewById(R.id.rel_name);
		sexLayout = (RelativeLayout) findViewById(R.id.rel_sex);
		hospitalLayout = (RelativeLayout) findViewById(R.id.rel_hospital);
		officeLayout = (RelativeLayout) findViewById(R.id.rel_office);
		callLayout = (RelativeLayout) findViewById(R.id.rel_call);
		fieldLayout = (RelativeLayout) findViewById(R.id.rel_field);
		// The image view itself, not headLayout, receives head clicks.
		headImage.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		hospitalLayout.setOnClickListener(this);
		officeLayout.setOnClickListener(this);
		callLayout.setOnClickListener(this);
		fieldLayout.setOnClickListener(this);
	}

	private void setupTitleBar() {
		sexValue = "男";
		titleBar.setTitleText("个人资料");
		titleBar.setBtnLeft(R.drawable.left_arrow);
		titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
				finish();
			}
		});
		titleBar.setLeftText("我");
		titleBar.setRealativeLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
				finish();
			}
		});
		titleBar.setTitleBarBackGroundColor(getResources().getColor(
				R.color.regist_bar_color));
	}

	/**
	 * Text rows open a detail screen under their own request code, and the sex and title rows post
	 * their choice directly through updateUserField.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.head_img:
				onHeadImageClick();
				break;

			case R.id.rel_name:
				intent = new Intent(mContext, DataDetailActivity.class);
				// Any non-empty label is passed as "info", including the placeholder 请填写, so a
				// blank profile sends that placeholder.
				if (nameText.getText().toString() != null
						&& !"".equals(nameText.getText().toString())) {
					intent.putExtra("info", nameText.getText().toString());
				}
				// Carries the row's label to the shared detail screen, which serves the name,
				// hospital and office rows alike.
				intent.putExtra("name", "姓名");
				startActivityForResult(intent, nameRequestCode);
				break;
			case R.id.rel_sex:
				OptionPicker picker = new OptionPicker(this, new String[]{"男", "女"});
				picker.setOffset(2);
				// Index 1 is the default, replaced by setSelectedItem whenever the label has text.
				picker.setSelectedIndex(1);
				picker.setTextSize(15);
				if (sexText.getText().toString() != null
						&& !"".equals(sexText.getText().toString())) {
					picker.setSelectedItem(sexText.getText().toString());
				}
				picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {

					@Override
					public void onOptionPicked(String option) {
						String data;
						// 女 maps to "2" and anything else to "1", the codes loadUserInfo and
						// updateUserField decode back.
						if ("女".equals(option)) {
							data = "2";
						} else {
							data = "1";
						}
						updateUserField("sex", data);
					}
				});
				picker.show();
				break;

			case R.id.rel_hospital:
				intent = new Intent(mContext, DataDetailActivity.class);
				if (hospitalText.getText().toString() != null
						&& !"".equals(hospitalText.getText().toString())) {
					intent.putExtra("info", hospitalText.getText().toString());
				}
				intent.putExtra("name", "医院");
				startActivityForResult(intent, hospitalRequestCode);
				break;

			case R.id.rel_office:
				intent = new Intent(mContext, DataDetailActivity.class);
				if (officeText.getText().toString() != null
						&& !"".equals(officeText.getText().toString())) {
					intent.putExtra("info", officeText.getText().toString());
				}
				intent.putExtra("name", "科室");
				startActivityForResult(intent, officeRequestCode);
				break;

			case R.id.rel_call:
				final String[] PLANETS = new String[]{"住院医师", "主治医师",
						"副主任医师", "主任医师"};
				OptionPicker pickerProfession = new OptionPicker(
						this, PLANETS);
				pickerProfession.setOffset(2);
				pickerProfession.setSelectedIndex(1);
				pickerProfession.setTextSize(15);
				if (professionText.getText().toString() != null
						&& !"".equals(professionText.getText().toString())) {
					pickerProfession.setSelectedItem(professionText.getText().toString());
				}
				pickerProfession.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {

					@Override
					public void onOptionPicked(String option) {
						// The title string itself is posted, not an index.
						updateUserField("profession", option);
					}
				});
				pickerProfession.show();
				break;

			case R.id.rel_field:
				 // Unlike the other detail rows, no "name" extra is sent.
				 intent = new Intent(context, GoodAtFieldActivity.class);
				if (fieldText.getText().toString() != null
						&& !"".equals(fieldText.getText().toString())) {
					intent.putExtra("info", fieldText.getText().toString());
				}
				startActivityForResult(intent, fieldRequestCode);
				break;

			default:
				break;
		}

	}
	/**
	 * Each text screen returns its value under "data"; a null value skips the update, while an
	 * empty string is still posted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case fieldRequestCode:
				if (resultCode == RESULT_OK) {
					String field = data.getStringExtra("data");
					if (field != null) {
						updateUserField("good_field", field);
					}
				}
				break;

			case nameRequestCode:
				if (resultCode == RESULT_OK) {
					String name = data.getStringExtra("data");
					if (name != null) {
						updateUserField("real_name", name);
					}
				}
				break;

			case hospitalRequestCode:
				if (resultCode == RESULT_OK) {
					String hospital = data.getStringExtra("data");
					if (hospital != null) {
						updateUserField("hospital_name", hospital);
					}
				}
				break;

			case officeRequestCode:
				if (resultCode == RESULT_OK) {
					String office = data.getStringExtra("data");
					if (office != null) {
						updateUserField("dept_name", office);
					}
				}
				break;

			// Code 4147 shows the image at "cropImagePath" without uploading it or caching its
			// path.
			case 4147:
				if (data != null) {
					String cropImagePath = data.getStringExtra("cropImagePath");
					Bitmap cropBitmap = BitmapFactory.decodeFile(cropImagePath);
					headImage.setImageBitmap(cropBitmap);
				}
				break;
			case 4132:
				if(data != null){
					data.getBooleanExtra("isUpdateData",false);
				}
				break;
			// REQUEST_CROP_HEAD_IMAGE is the code used by showPhotoDialog. Success carries "image-path". Any other
			// result with data carries "error_msg" for a toast.
			case AppConstants.REQUEST_CROP_HEAD_IMAGE:
				if (resultCode == RESULT_OK) {
					imagePath = data.getStringExtra("image-path");
					// Decodes, shows and uploads the cropped file.
					setHeadImage(imagePath);
				}else if(resultCode != RESULT_OK && data != null){
					String errorMsg = data.getStringExtra("error_msg");
					AppUtils.showToast(errorMsg);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A null path does nothing; otherwise the decoded bitmap goes into the field read by
	 * uploadHeadIcon.
	 */
	private void setHeadImage(String mImagePath) {
		if (mImagePath != null) {
			bitmap = BitmapFactory.decodeFile(mImagePath);
			headImage.setImageBitmap(bitmap);
			uploadHeadIcon();
		}
	}

	/**
	 * Posts uid and a Base64 head_icon to the same edit endpoint as updateUserField, behind a wait
	 * dialog that cannot be closed by touching outside.
	 */
	private void uploadHeadIcon() {
		waitDialog = CustomedDialog.getWaitInstance(mContext, "正在上传...");
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.show();
		String userId = (String) PreferenceUtils.get(mContext,
				AppConstants.UID_KEY, "");
		// Stays "" if the bitmap yields no bytes, and that empty value is still posted.
		String headIcon = "";
		if (bitmap != null) {
			try {
				org.json.JSONObject json = new org.json.JSONObject();
				byte[] head = ImageUtil.bitmapToBytes(bitmap);
				if (head != null) {
					// NO_WRAP keeps the encoded image on one line inside the JSON string.
					headIcon = Base64.encodeToString(head,
							Base64.NO_WRAP);
				}
				json.put("uid", userId);
				json.put("head_icon", headIcon);
				StringEntity entity = new StringEntity(json.toString(),
						AppConstants.CHARSET_NAME);
				HttpRequester.postEntity(context, ApiUrls
								.buildUrlWithParams("/api/user/edit##1.0.0##",
										new String[]{}, new String[]{}), entity,
						ContentType.APPLICATION_JSON.toString(),
						new ApiJsonResponseHandler("utf-8") {
							@Override
							public void handleResponse(int statusCode,
													   Header[] headers, String rawJsonResponse,
													   BaseEntry response) {
								super.handleResponse(statusCode, headers,
										rawJsonResponse, response);
								// The wait dialog is dismissed in each of the three overrides.
								waitDialog.dismiss();
							}

							@Override
							public void onResponseReady(BaseEntry baseEntry) {
								// Caching the path lets the next loadUserInfo show this file
								// instead of downloading the server image.
								PreferenceUtils.put(context, "userIconPath",
										imagePath);
								hasEdited = true;
								waitDialog.dismiss();
								AppUtils.showToast("上传头像成功");
							}

							@Override
							public void handleError(int statusCode,
													Header[] headers, Throwable throwable,
													String rawJsonData, BaseEntry errorResponse) {
								super.handleError(statusCode, headers,
										throwable, rawJsonData, errorResponse);
								waitDialog.dismiss();
							}
						});
			} catch (JSONException e) {
				// A JSON error is only logged and no request is sent.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a one-third-screen popup with a two-item wheel; confirming only copies sexValue into
	 * the label and posts nothing.
	 */
	private void initSexPicker() {
		final String[] PLANETS = new String[]{"男", "女"};
		int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int mScreenHight = getWindowManager().getDefaultDisplay().getHeight();
		View popupWindow = LayoutInflater.from(this).inflate(
				R.layout.popuwindow_select_sex, null);
		TextView tv_confirm = (TextView) popupWindow
				.findViewById(R.id.tv_confirm);
		tv_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sexPopup.dismiss();
				sexText.setText(sexValue);
			}
		});
		WheelView wheelView = (WheelView) popupWindow
				.findViewById(R.id.wheelView);
		wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				sexValue = item;
			}
		});
		wheelView.setOffset(1);
		wheelView.setItems(Arrays.asList(PLANETS));

		sexPopup = new PopupWindow(popupWindow, mScreenWidth, mScreenHight / 3);
	}

	/**
	 * Same popup layout as the sex picker, starting professionValue at the first title; confirming
	 * sets the label only.
	 */
	private void initProfessionPicker() {
		professionValue = "住院医师";
		final String[] PLANETS = new String[]{"住院医师", "主治医师", "副主任医师",
				"主任医师"};
		int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int mScreenHight = getWindowManager().getDefaultDisplay().getHeight();
		View popupWindow = LayoutInflater.from(this).inflate(
				R.layout.popuwindow_select_sex, null);
		TextView tv_confirm = (TextView) popupWindow
				.findViewById(R.id.tv_confirm);
		tv_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				professionPopup.dismiss();
				professionText.setText(professionValue);
			}
		});
		WheelView wheelView = (WheelView) popupWindow
				.findViewById(R.id.wheelView);
		wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				professionValue = item;
			}
		});
		wheelView.setOffset(2);
		wheelView.setSeletion(3);
		wheelView.setItems(Arrays.asList(PLANETS));

		professionPopup = new PopupWindow(popupWindow, mScreenWidth,
				mScreenHight / 3);
	}

	/**
	 * Posts {"uid", key: value} and, on success, updates the label that matches the key; an
	 * unknown key is posted but changes no label.
	 */
	public void updateUserField(final String key, final String value) {

		try {
			String uid = (String) PreferenceUtils.get(mContext,
					AppConstants.UID_KEY, "");
			org.json.JSONObject json = new org.json.JSONObject();
			json.put("uid", uid);
			json.put(key, value);
			StringEntity entity = new StringEntity(
					json.toString(), AppConstants.CHARSET_NAME);

			HttpRequester.postEntity(context, ApiUrls
							.buildUrlWithParams("/api/user/edit##1.0.0##", new String[]{},
									new String[]{}), entity,
					ContentType.APPLICATION_JSON.toString(),
					new ApiJsonResponseHandler("utf-8") {
						@Override
						public void onResponseReady(BaseEntry baseEntry) {
							// Only real_name is also written to preferences here; the other keys
							// update just their label.
							if ("real_name".equals(key)) {
								nameText.setText(value);
								PreferenceUtils.put(mContext,
										AppConstants.REAL_NAME_KEY, value);
							} else if ("hospital_name".equals(key)) {
								hospitalText.setText(value);

							} else if ("sex".equals(key)) {
								// For example, key "sex" with value "2" sets the label to 女.
								if ("1".equals(value)) {
									sexText.setText("男");
								} else {
									sexText.setText("女");
								}
							} else if ("dept_name".equals(key)) {
								officeText.setText(value);
							} else if ("profession".equals(key)) {
								professionText.setText(value);
							} else if ("good_field".equals(key)) {
								fieldText.setText(value);
							}
						}

						@Override
						public void handleError(int statusCode, Header[] headers,
												Throwable throwable, String rawJsonData,
												BaseEntry errorResponse) {
							super.handleError(statusCode, headers, throwable,
									rawJsonData, errorResponse);
						}
					});
		} catch (JSONException e) {
			// A JSON error is only logged and no request is sent.
			e.printStackTrace();
		}
	}

	/**
	 * Also finishes the activity, so every caller leaves the screen.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("isEdit", hasEdited);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press event is handled here; repeated key events go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Util.isOnMainThread()) {
			// The Glide memory cache is cleared only when running on the main thread.
			Glide.get(this).clearMemory();
		}
	}

	private void onHeadImageClick() {
		// Below API 23 permissions are granted at install, so the photo dialog opens at once.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			requestCameraPermission();
		}
		else{
			showPhotoDialog();
		}
	}

	/**
	 * Request code 122 must match the case in onRequestPermissionsResult.
	 */
	private void requestCameraPermission() {
		boolean rs;
		rs = permissionHelper.isAnyPermissionDenied(permissionList);
		if(rs){
			ActivityCompat.requestPermissions(
					this,
					permissionList,
					122);
		}else{
			showPhotoDialog();
		}
	}

	/**
	 * On a grant nothing opens, so the user taps the image again; a denial shows the settings
	 * dialog only when canShowRationale is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean rs = false;
		switch (requestCode){
			case 122:
					rs = allGranted(grantResults);
					if(!rs && canShowRationale){
						showPermissionDialog();
					}
				break;
				default:
		}
	}

	/**
	 * Cancel leaves the screen through finishWithResult, and the positive button opens the app's
	 * settings page.
	 */
	private void showPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("帮助");
		builder.setMessage("我们需要获取您的存储权限和摄像头使用权限，否则，您将无法使用牌照相关的功能。");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishWithResult();
			}
		});

		builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SettingsNavigator.openAppSettings(MyDataActivity.this);
			}
		});

		builder.show();
	}

	/**
	 * An empty results array, which happens when the request is interrupted, returns true.
	 */
	private boolean allGranted(@NonNull int[] grantResults) {
		boolean rs = true;
		// The first denied entry ends the loop, so {GRANTED, DENIED} returns false.
		for(int grant:grantResults){
			if(grant == PackageManager.PERMISSION_DENIED){
				rs = false;
				break;
			}
		}
		return rs;
	}

	/**
	 * The chosen action is forwarded to the crop screen as "ACTION". Its result comes back under
	 * request code REQUEST_CROP_HEAD_IMAGE.
	 */
	private void showPhotoDialog() {
		// A new popup is built on each call and anchored to the content view.
		photoDialog = new PhotoActionPopup(this);

		photoDialog.showAtBottom(rootView);
		photoDialog.setListener(new PhotoActionPopup.ActionListener() {
			@Override
			public void onAction(String action) {
				// The crop screen performs the chosen action and returns the image path through
				// onActivityResult.
				Intent intent = new Intent(context, ImageCropActivity.class);
				intent.putExtra("ACTION", action);
				startActivityForResult(intent, AppConstants.REQUEST_CROP_HEAD_IMAGE);
			}
		});

	}

}
