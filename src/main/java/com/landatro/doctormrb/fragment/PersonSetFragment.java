/*
 * Shows the signed-in user's profile page: an avatar, a display name, the app's version name, and
 * rows that open the account screens. On creation it sends a version-check request, binds the
 * views, and then fills the avatar and name from stored preferences. If no readable local avatar
 * file exists, it asks the server for the user's info. The version-check callback sets
 * hasNewVersion, updateMessage and updateUrl, which the version row reads when tapped, so a tap
 * before that response arrives gets the up-to-date toast. Returning from MyDataActivity with
 * request code 33 re-reads the avatar path and names, and onResume refreshes serviceFlag, which
 * picks the medical service screen.
 */
package com.landatro.doctormrb.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CircleImageView;
import com.landatro.doctormrb.activity.mine.EditPasswordActivity;
import com.landatro.doctormrb.activity.mine.FeedbackActivity;
import com.landatro.doctormrb.activity.mine.MyDataActivity;
import com.landatro.doctormrb.activity.mine.SettingActivity;
import com.landatro.doctormrb.activity.mine.SickServiceActivity;
import com.landatro.doctormrb.activity.mine.SickServiceNullActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.MyInfo;
import com.landatro.doctormrb.bean.VersionEntity;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.service.UpdateVersionService;
import com.landatro.doctormrb.utils.AppCacheManager;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

/**
 * @Title: PersonSetFragment
 * @Package com.landatro.doctormrb.fragment
 * @Description: 我(个人设置)
 */
public class PersonSetFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Inflated once in onCreateView; every findViewById in initView searches this tree.
     */
    private View rootView;

    // 用户头像
    private CircleImageView headImage;

    // 用户昵称
    private TextView userName;

    /**
     * Filled from MOBILE_KEY; shown only when realName is null or empty.
     */
    private String mobile;

    // 用户真实姓名
    private String realName;

    // 医疗服务
    private RelativeLayout medicalServiceLayout;

    // 我的资料
    private RelativeLayout myDataLayout;

    // 修改密码
    private RelativeLayout revisePasswordLayout;

    // 意见反馈
    private RelativeLayout feedbackLayout;

    // 设置
    private RelativeLayout settingLayout;

    // 版本更新
    private RelativeLayout versionUpdateLayout;

    /**
     * Set only by the user-info response in loadServerHeadImage; null until that arrives.
     */
    MyInfo myInfo;

    /**
     * "1" opens SickServiceActivity, anything else SickServiceNullActivity. Read again in each
     * onResume, so opening the service elsewhere takes effect on return.
     */
    private String serviceFlag;// 医疗服务标志

    /**
     * 版本名称
     */
    private TextView versionNameText;

    /**
     * 是否有新版本
     */
    private boolean hasNewVersion;

    /**
     * 版本更新信息
     */
    private String updateMessage;

    /**
     * 版本更新地址
     */
    private String updateUrl;

    /**
     * Calling checkVersion before the views exist works because its callback only sets fields and
     * the AppCacheManager flag and never touches a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // initView must run before showUserInfo, which writes into headImage and userName.
        rootView = View.inflate(context, R.layout.fragment_person_set, null);

        // 监测版本更新
        checkVersion();

        initView();
        showUserInfo();

        // Inflated with a null parent, so container is not used here.
        return rootView;
    }

    /**
     * The local avatar file takes priority; the network lookup runs when no readable file is stored.
     * Name rule: realName if non-empty, else mobile, else an empty label.
     */
    private void showUserInfo() {
        // loadHeadImage may start an asynchronous request, but the name below is set right away
        // whatever that request returns.
        loadHeadImage();
        // Read from REAL_NAME_KEY, while mobile is read from MOBILE_KEY; onActivityResult reads
        // the same two keys.
        realName =
                (String) PreferenceUtils.get(context, AppConstants.REAL_NAME_KEY, "");
        mobile =
                (String) PreferenceUtils.get(context, AppConstants.MOBILE_KEY, "");
        // Example: realName empty and a mobile number stored gives the number as the label; both
        // empty gives a blank label.
        if (realName != null && !"".equals(realName)) {
            userName.setText(realName);
        } else {
            userName.setText(mobile);
        }
    }

    private void initView() {

        // Read but not used in this method; the avatar comes from loadHeadImage.
        String headIcon =
                (String) PreferenceUtils.get(context, AppConstants.HEAD_ICON_KEY, "");

        // Later methods that write to headImage, userName or versionNameText depend on these
        // assignments having run.
        headImage = (CircleImageView) rootView.findViewById(R.id.head_img);

        versionNameText = (TextView) rootView.findViewById(R.id.tv_versionName);

        // The same MainApplication.versionName is sent by checkVersion and compared with the
        // server's answer, so the label matches what was checked.
        versionNameText.setText(MainApplication.versionName);

        userName = (TextView) rootView.findViewById(R.id.user_name);

        medicalServiceLayout =
                (RelativeLayout) rootView.findViewById(R.id.rel_medical_service);

        myDataLayout = (RelativeLayout) rootView.findViewById(R.id.rel_my_data);

        revisePasswordLayout =
                (RelativeLayout) rootView.findViewById(R.id.rel_revise_password);

        feedbackLayout = (RelativeLayout) rootView.findViewById(R.id.rel_feedback);

        settingLayout = (RelativeLayout) rootView.findViewById(R.id.rel_setting);

        versionUpdateLayout =
                (RelativeLayout) rootView.findViewById(R.id.ref_version_update);

        // Every clickable view shares this fragment as its listener, and onClick dispatches on the
        // view id.
        headImage.setOnClickListener(this);

        medicalServiceLayout.setOnClickListener(this);

        myDataLayout.setOnClickListener(this);

        revisePasswordLayout.setOnClickListener(this);

        feedbackLayout.setOnClickListener(this);

        settingLayout.setOnClickListener(this);

        versionUpdateLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // The avatar and the "my data" row open the same screen with request code 33, the only
            // code onActivityResult handles.
            case R.id.head_img:
                intent = new Intent(context, MyDataActivity.class);
                startActivityForResult(intent, 33);
                break;
            case R.id.rel_medical_service:
                // Comparing against the literal first means a null flag still selects
                // SickServiceNullActivity instead of throwing.
                if ("1".equals(serviceFlag)) {
                    startActivity(new Intent(context, SickServiceActivity.class));
                } else {
                    startActivity(new Intent(context, SickServiceNullActivity.class));
                }
                break;
            case R.id.rel_my_data:
                intent = new Intent(context, MyDataActivity.class);
                startActivityForResult(intent, 33);
                break;
            case R.id.rel_revise_password:
                intent = new Intent(context, EditPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_feedback:
                intent = new Intent(context, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_setting:
                intent = new Intent(context, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.ref_version_update:
                // An empty network type counts as offline, and this is checked before
                // hasNewVersion, so offline users get the no-internet toast even when an update is
                // known.
                if (TextUtils.isEmpty(NetworkUtils.getNetworkType(context))) {
                    AppUtils.showToastResourceDefault(R.string.tip_no_internet);
                } else {
                    // hasNewVersion, updateMessage and updateUrl are set only by checkVersion's
                    // response callback.
                    if (hasNewVersion) {
                        new AlertDialog.Builder(context)
                                .setTitle("版本更新")
                                .setMessage("版本更新功能展示：\n\n" + updateMessage)
                                .setPositiveButton("立即更新",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int i) {
                                                // Hands the app-name resource id as "titleId" and
                                                // updateUrl as "url" to UpdateVersionService,
                                                // started through the context.
                                                Intent intent = new Intent(
                                                        context,
                                                        UpdateVersionService.class);
                                                intent.putExtra("titleId",
                                                        R.string.app_name);
                                                intent.putExtra("url", updateUrl);
                                                context.startService(intent);
                                            }
                                        }
                                )
                                .setNegativeButton("以后再说",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Only dismisses; hasNewVersion stays true, so the
                                                // next tap shows the dialog again.
                                                dialog.dismiss();
                                            }
                                        }
                                ).show();
                    } else {
                        AppUtils.showToast("当前版本已是最新版本!");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are ignored, so the avatar and name are refreshed even when
        // MyDataActivity returns without saving.
        switch (requestCode) {
            case 33:
                // Uses the literal key "userIconPath", the same key loadHeadImage reads.
                String userIconPath =
                        (String) PreferenceUtils.get(context, "userIconPath", "");
                if (userIconPath != null && !"".equals(userIconPath)) {
                    Bitmap userBitmap = BitmapFactory.decodeFile(userIconPath);
                    // Unlike loadHeadImage, a failed decode here keeps the current image and sends
                    // no network request.
                    if (userBitmap != null) {
                        headImage.setImageBitmap(userBitmap);
                    }
                }
                realName =
                        (String) PreferenceUtils.get(context, AppConstants.REAL_NAME_KEY, "");
                mobile =
                        (String) PreferenceUtils.get(context, AppConstants.MOBILE_KEY, "");
                if (realName != null && !"".equals(realName)) {
                    userName.setText(realName);
                } else {
                    userName.setText(mobile);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 查询是否有医疗服务的标志
        serviceFlag =
                (String) PreferenceUtils.get(context, AppConstants.OPEN_STATUS_KEY,
                        "0");
    }

    private void loadServerHeadImage() {

        // An absent uid falls back to "" and is sent as is.
        String uid =
                (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
        // The callback assigns myInfo and then loads the image, so myInfo stays null until a
        // successful response.
        HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/user/get_info##1.0.0##", new String[]{"uid"}, new String[]{uid}), new ApiJsonResponseHandler() {
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                myInfo = JSON.parseObject(baseEntry.getData(), MyInfo.class);
                if (myInfo != null && myInfo.getHead_icon() != null
                        && !"".equals(myInfo.getHead_icon())) {
                    // The stored head_icon value is passed as the image_name parameter of the
                    // image endpoint.
                    String img_url = ApiUrls.buildUrlWithParams("/api/get_image", new String[]{"image_name"}, new String[]{myInfo.getHead_icon()});
                    // Glide scales the image with fitCenter into headImage and replaces whatever
                    // loadHeadImage had set.
                    Glide.with(context).load(img_url)
                            .fitCenter()
                            .into(headImage);
                }
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                // Only delegates to the base handler; the avatar stays as loadHeadImage left it.
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
            }
        });

    }

    /**
     * Example: a path is stored but the file is gone, so decodeFile returns null and the server
     * lookup runs; no stored path goes straight to the server lookup.
     */
    public void loadHeadImage() {
        String userIconPath =
                (String) PreferenceUtils.get(context, "userIconPath", "");
        if (userIconPath != null && !"".equals(userIconPath)) {
            Bitmap userBitmap = BitmapFactory.decodeFile(userIconPath);
            // The bitmap is set even when null, which clears any earlier image before the network
            // lookup.
            headImage.setImageBitmap(userBitmap);
            if (userBitmap == null) {
                loadServerHeadImage();
            }
        } else {
            loadServerHeadImage();
        }
    }

    /**
     * 监测版本是否更新
     */
    private void checkVersion() {
        // Sends the running versionName as the "version" parameter; the handler is built with
        // "UTF-8".
        HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/get_current_version##1.0.0##",
                new String[]{"version"}, new String[]{MainApplication.versionName}),
                new ApiJsonResponseHandler("UTF-8") {
                    @Override
                    public void onResponseReady(BaseEntry baseEntry) {
                        super.onResponseReady(baseEntry);
                        VersionEntity versionEntity =
                                JSON.parseObject(baseEntry.getData(), VersionEntity.class);

                        // Plain string equality decides: local "1.2.0" against server "1.2.0"
                        // means no update, and any other non-blank server version counts as new.
                        if (versionEntity == null
                                || AppUtils.isBlank(versionEntity.getVersion())
                                || MainApplication.versionName.equals(
                                versionEntity.getVersion())) {

                            // 不需要更新
                            AppCacheManager.setNeedUpdate(context, false);
                            // The result is stored through AppCacheManager as well as in
                            // hasNewVersion.
                            hasNewVersion = false;

                        } else {
                            // 需要更新
                            updateMessage = versionEntity.getUpdate_msg();
                            // These two fields keep the values from the last response that
                            // reported an update; a later no-update response clears only
                            // hasNewVersion.
                            updateUrl = versionEntity.getUrl();
                            AppCacheManager.setNeedUpdate(context, true);
                            hasNewVersion = true;
                        }
                    }
                });
    }
}
