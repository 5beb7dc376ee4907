/*
 * Collects a feedback message and optional photos, then posts them together as one JSON body.
 * Photos come back from the camera, album and preview screens through onActivityResult into
 * selectedFiles, which is then passed to the PhotoGridAdapter. Submission and the exit check both
 * read the adapter's list, not the field. The camera and album screens are only opened from
 * onRequestPermissionsResult, after the needed permission is granted; a denial can lead to a
 * dialog that points to the app settings. Leaving by the title-bar arrow or the back key goes
 * through confirmExit, which asks before discarding unsent text or photos.
 */
package com.landatro.doctormrb.activity.mine;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.ContainsEmojiEditText;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.adapter.PhotoGridAdapter;
import com.landatro.doctormrb.activity.mine.photo.CameraActivity;
import com.landatro.doctormrb.activity.mine.photo.PhotosActivity;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.SettingsNavigator;
import com.landatro.doctormrb.utils.ImageUtil;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.DeviceUtils;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.DeviceUtil;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView titleBar;
    private ImageButton leftButton;
    private TextView rightText;

    private ContainsEmojiEditText contentEdit;

    private GridView photoGrid;

    private PhotoGridAdapter photoAdapter;

    private LinearLayout rootView;

    /**
     * Holds the picked photo files across picker returns. Request REQUEST_PHOTO_PREVIEW replaces the whole list;
     * the other request codes append to it.
     */
    private ArrayList<File> selectedFiles = new ArrayList<>();

    /**
     * Kept in a field so the dialog's own button listeners can dismiss it through
     * FeedbackActivity.this.dialog.
     */
    private CustomedDialog dialog;

    /**
     * Set once in onCreate from DeviceUtil.needsManualPermissionSetting(); while it is false, a
     * denied permission never brings up the settings dialog.
     */
    private boolean canShowRationale = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_feedback);
        canShowRationale = DeviceUtil.needsManualPermissionSetting();
        // initViews must run before initTitleBar and initListeners, because both use titleBar,
        // leftButton, rightText and photoAdapter, which it assigns.
        initViews();
        initTitleBar();
        initListeners();
    }

    @Override
    public void initWidget() {

    }

    private void initViews() {
        rootView = (LinearLayout) findViewById(R.id.ll_root_view);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        leftButton = titleBar.getBtnLeft();
        rightText = titleBar.getRightText();

        contentEdit = (ContainsEmojiEditText) findViewById(R.id.et_feedback_content);

        photoGrid = (GridView) findViewById(R.id.gv_photos);

        photoAdapter = new PhotoGridAdapter(this);
        photoAdapter.setRootView(rootView);
        photoGrid.setAdapter(photoAdapter);
    }

    private void initTitleBar() {
        titleBar.setTitleText("意见反馈");
        titleBar.setBtnLeft(R.drawable.left_arrow);
        titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.regist_bar_color));
        titleBar.setRightText("提交");
    }

    private void initListeners() {
        leftButton.setOnClickListener(this);
        rightText.setOnClickListener(this);
        // Touching the root layout takes the photo grid out of delete mode and refreshes it.
        // Returning false leaves the touch unconsumed, so the event still reaches normal handling.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (photoAdapter != null) {
                    boolean isDelete = photoAdapter.isDeleteMode();
                    if (isDelete) {
                        photoAdapter.setDeleteMode(false);
                        photoAdapter.notifyDataSetChanged();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both ids belong to views inside TitleBarView, which initViews reached through
        // getRightText and getBtnLeft.
        switch (v.getId()) {
            case R.id.title_tv_right:
                hideKeyboard();
                submitFeedback();
                break;

            case R.id.title_btn_left:
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0); // 强制隐藏键盘
                confirmExit();
                break;
        }
    }

    /**
     * Finishes at once when both the text and the adapter's photo list are empty. Otherwise it
     * shows a confirm dialog: confirm dismisses it and finishes, cancel only dismisses it. For
     * example, an empty text with one photo still asks before leaving.
     */
    private void confirmExit() {
        String content = contentEdit.getText().toString();
        ArrayList<File> fileList = photoAdapter.getPhotoFiles();
        if ((content != null && !"".equals(content)) || (fileList != null && fileList.size() > 0)) {
            dialog = CustomedDialog.getInstance(mContext, CustomedDialog.MODE_ALERT, "",
                    "您的意见反馈还没有提交，确定要返回吗？", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FeedbackActivity.this.dialog.dismiss();
                            finish();
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FeedbackActivity.this.dialog.dismiss();
                        }
                    });
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // REQUEST_CAMERA and REQUEST_ALBUM match the CameraActivity and PhotosActivity launches in
        // onRequestPermissionsResult.
        switch (requestCode) {
            // Appends each path from the "filelist" extra to selectedFiles, then refreshes the
            // grid with the grown list.
            case 4112:
                if (intent != null) {
                    ArrayList<String> filelist = intent.getStringArrayListExtra("filelist");
                    for (String s : filelist) {
                        File file = new File(s);
                        selectedFiles.add(file);
                    }
                    photoAdapter.setPhotoFiles(selectedFiles);
                }
                break;
            // Builds the "M_LIST" paths into a fresh list first, then clears and refills
            // selectedFiles. The selectedFiles instance is kept and only its contents are
            // replaced.
            case AppConstants.REQUEST_PHOTO_PREVIEW:
                if (intent != null) {
                    ArrayList<File> fileList = new ArrayList<>();
                    ArrayList<String> filePath = intent.getStringArrayListExtra("M_LIST");
                    for (int i = 0; i < filePath.size(); i++) {
                        String s = filePath.get(i);
                        File file = new File(s);
                        fileList.add(file);
                    }
                    selectedFiles.clear();
                    selectedFiles.addAll(fileList);
                    photoAdapter.setPhotoFiles(selectedFiles);
                }
                break;
            case AppConstants.REQUEST_CAMERA:
                /**
                 * 添加照片：
                 */
                if (intent != null) {
                    ArrayList<String> filelist = intent.getStringArrayListExtra("filelist");
                    // An absent or empty list leaves selectedFiles and the grid untouched.
                    if (filelist != null && filelist.size() > 0) {
                        for (String s : filelist) {
                            File file = new File(s);
                            selectedFiles.add(file);
                        }
                        photoAdapter.setPhotoFiles(selectedFiles);
                    }
                }
                break;
            case AppConstants.REQUEST_ALBUM:
                /**
                 * 添加照片：
                 */
                if (intent != null) {
                    // Album results arrive under the "photos" extra rather than "filelist"; their
                    // paths are appended after any photos already picked.
                    ArrayList<String> photoPathList = intent.getStringArrayListExtra("photos");

                    if (photoPathList != null && photoPathList.size() > 0) {
                        for (String path : photoPathList) {
                            File file = new File(path);
                            selectedFiles.add(file);
                        }
                        photoAdapter.setPhotoFiles(selectedFiles);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first result decides whether the album opens. With no break, this case then
            // falls into the next one, so any denied entry can still raise the settings dialog,
            // even after the album was launched.
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(mContext, PhotosActivity.class);
                    startActivityForResult(intent, AppConstants.REQUEST_ALBUM);
                }
                // 继续检查是否有被拒绝的权限
            case 50:
                // An empty grantResults counts as all granted in allPermissionsGranted, so a
                // cancelled request shows no dialog.
                if (!allPermissionsGranted(grantResults)) {
                    if (canShowRationale) {
                        showPermissionDialog();
                    }
                }
                break;

            // Unlike the album case, a denial here only skips the camera launch and never shows
            // the settings dialog.
            case AppConstants.REQUEST_CAMERA_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent_camera = new Intent(this, CameraActivity.class);
                    startActivityForResult(intent_camera, AppConstants.REQUEST_CAMERA);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Cancel finishes the whole feedback screen, not just the dialog. The settings button opens
     * the app's system settings page through SettingsNavigator and leaves this screen open.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("帮助");
        builder.setMessage("我们需要获取您的存储权限和摄像头使用权限，否则，您将无法使用牌照相关的功能。");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsNavigator.openAppSettings(FeedbackActivity.this);
            }
        });

        builder.show();
    }

    /**
     * Returns false as soon as one entry equals PERMISSION_DENIED; for example, {GRANTED, DENIED}
     * gives false. An empty array gives true because the loop never runs.
     */
    private boolean allPermissionsGranted(@NonNull int[] grantResults) {
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            }
        }
        return allGranted;
    }

    /**
     * 提交反馈
     */
    private void submitFeedback() {
        String version = getVersionName(mContext);
        String userId = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
        // TextUtils.isEmpty is also true for null, so a missing uid is sent as "".
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        }
        String devicePlat = DeviceUtils.getDevicePlatform(this);
        String content = contentEdit.getText().toString();
        StringEntity stringEntity = null;

        ArrayList<File> fileList = photoAdapter.getPhotoFiles();

        // Either text or at least one photo is enough to send. Only when both are missing does it
        // show the toast and send nothing.
        if (content.length() == 0 && (fileList == null || fileList.size() == 0)) {
            AppUtils.showToast("请填写意见反馈内容");
        } else {

            final JSONObject json = new JSONObject();

            /**
             * 将照片转为base64编码
             */
            JSONArray jsonArray = null;
            if (fileList != null && fileList.size() > 0) {
                jsonArray = new JSONArray();
                for (int i = 0; i < fileList.size(); i++) {
                    File file = fileList.get(i);
                    // Each photo is sent as a thumbnail: ImageUtil.getThumbnail produces a bitmap,
                    // which becomes bytes. Base64.NO_WRAP keeps each encoded string free of line
                    // breaks inside the JSON array.
                    Bitmap thumbBmp = ImageUtil.getThumbnail(file);
                    byte[] bytes = ImageUtil.bitmapToBytes(thumbBmp);
                    String s = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    jsonArray.put(s);
                }
            }

            try {
                json.put("uid", userId);
                json.put("device_plat", devicePlat);
                json.put("version", version);
                json.put("content", content);
                // With no photos jsonArray is still null, and Android's JSONObject.put removes the
                // key for a null value, so the body then carries no "files" field.
                json.put("files", jsonArray);
                // The JSON text is encoded with AppConstants.CHARSET_NAME and sent below with the
                // application/json MIME type.
                stringEntity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpRequester.postEntity(mContext,
                    ApiUrls.buildUrlWithParams("/api/feedback##1.0.0##", new String[0], new String[0]),
                    stringEntity,
                    ContentType.APPLICATION_JSON.getMimeType(),
                    new ApiJsonResponseHandler("utf-8") {
                        @Override
                        public void onResponseReady(BaseEntry baseEntry) {
                            AppUtils.showToast("提交成功");
                            finish();
                        }
                    });
        }
    }

    /**
     * 获取当前应用的版本号
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back-key press is consumed (returns true) and routed to confirmExit, so the system
        // does not finish the activity itself. Other keys and other actions go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            confirmExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
