/*
 * Shows the same full-screen chooser as PhotoActionPopup but starts the target screens itself. The
 * album option opens PhotosActivity directly. The camera option first checks permission in a way
 * chosen by API level, then checks for camera hardware, and only then opens CameraActivity. Both
 * constructors set the activity field, and every startActivityForResult goes through it, so
 * results come back to that activity's onActivityResult.
 */
package com.landatro.doctormrb.popup;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.mine.photo.CameraActivity;
import com.landatro.doctormrb.activity.mine.photo.PhotosActivity;
import com.landatro.doctormrb.fragment.PersonSetFragment;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.CameraPermissionUtils;

/**
 * Full-screen chooser for camera or album. The host activity must handle request codes REQUEST_CAMERA
 * (camera), REQUEST_ALBUM (album) and REQUEST_CAMERA_PERMISSION (camera permission) in its result callbacks.
 */
public class PhotoSelectPopup extends PopupWindow {

    /**
     * 头像选择弹框Popwindow
     */

    private View contentView;
    /**
     * The Activity constructor's activity, or the fragment constructor's fragment's activity.
     */
    private Activity activity;
    /**
     * Reassigned on every camera tap from CameraPermissionUtils. It is compared against
     * PERMISSION_DENIED (-1), PERMISSION_GRANTED (0) and 4096, and that last value has no action
     * in either branch.
     */
    private int permissionState;
    private static final int SINGLE_FLAG = 1;
    private PersonSetFragment fragment;


    public PhotoSelectPopup(Activity activity) {
        super();
        this.activity = activity;
        //设置宽度
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置高度
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置获取焦点
        setFocusable(true);
        //设置触摸
        setTouchable(true);
        //设置失去焦点
        setOutsideTouchable(true);
        //设置半透明背景
        setBackgroundDrawable(new ColorDrawable(0x90000000));
        //设置布局
        setContentView(LayoutInflater.from(activity).inflate(R.layout.popup_photo_select, null));
        //设置动画
        setAnimationStyle(R.style.bottomToTopAnim);
        //设置监听器
        initListeners();
    }

    public PhotoSelectPopup(PersonSetFragment fragment) {
        super();
        this.fragment = fragment;
        // Taken from the fragment at construction, so results of the screens started here go to
        // the activity, not to the fragment.
        this.activity = fragment.getActivity();
        //设置宽度
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置高度
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置获取焦点
        setFocusable(true);
        //设置触摸
        setTouchable(true);
        //设置失去焦点
        setOutsideTouchable(true);
        //设置半透明背景
        setBackgroundDrawable(new ColorDrawable(0x90000000));
        //设置布局
        setContentView(LayoutInflater.from(fragment.getActivity()).inflate(R.layout.popup_photo_select, null));
        //设置动画
        setAnimationStyle(R.style.bottomToTopAnim);
        //设置监听器
        initListeners();
    }


    //设置监听器
    private void initListeners() {
        //获取contentView
        contentView = getContentView();
        //根View触摸监听
        View rootView = contentView.findViewById(R.id.root_view);
        // Any touch that reaches the root view dismisses the popup. Returning false leaves the
        // event unconsumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        });


        //拍照
        contentView.findViewById(R.id.tv_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the permission check, so a permission prompt, dialog or toast
                // appears without the popup in front of it.
                dismiss();
                // From API 23 the camera permission can be requested at runtime. Below that it is
                // fixed at install, so the legacy path can only tell the user to change it in
                // settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkCameraPermission();
                } else {
                    checkCameraPermissionLegacy();//权限兼容问题
                }
            }
        });

        //相册
        contentView.findViewById(R.id.tv_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                //选择相册
                Intent intent = new Intent(activity, PhotosActivity.class);
                // REQUEST_ALBUM must match the album branch of the host's onActivityResult.
                activity.startActivityForResult(intent, AppConstants.REQUEST_ALBUM);
            }
        });

        //取消
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    //打开照相机
    private void openCameraActivity() {
        Intent intent_camera = new Intent(activity, CameraActivity.class);
        // REQUEST_CAMERA must match the camera branch of the host's onActivityResult.
        activity.startActivityForResult(intent_camera, AppConstants.REQUEST_CAMERA);
    }


    //展示在底部
    public void showAtBottom(View v) {
        //全屏底部显示
        showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    //判读是否有摄像头
    private boolean hasCamera(Context context) {
        // FEATURE_CAMERA covers only a camera facing away from the screen, so a device with just a
        // front camera takes the "no camera" branch.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    //检查摄像头权限6.0以上需要主动向用户申请
    @TargetApi(Build.VERSION_CODES.M)
    private void checkCameraPermission() {
        //检查摄像头权限
        permissionState = CameraPermissionUtils.checkCameraPermission(activity);
        // The permission is queried before the hardware check, so permissionState is updated even
        // when no camera is found.
        if (hasCamera(activity)) {
            // The grant arrives in the host's onRequestPermissionsResult with code REQUEST_CAMERA_PERMISSION. The
            // camera is not opened from here after that grant.
            if (permissionState == PackageManager.PERMISSION_DENIED) {
                //没有权限,必须主动申请
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, AppConstants.REQUEST_CAMERA_PERMISSION);
            } else if (permissionState == PackageManager.PERMISSION_GRANTED) {
                //有权限
                openCameraActivity();
            } else if (permissionState == 4096) {
            }
        } else {
            // Shown when hasCamera is false; the camera is not opened.
            AppUtils.showToast("未检测到相机");
        }
    }

    //检查摄像头权限6.0一下权限检查兼容处
    private void checkCameraPermissionLegacy() {
        //检查摄像头权限
        permissionState = CameraPermissionUtils.checkCameraPermission(activity);
        if (hasCamera(activity)) {
            // No request is made here. A non-cancelable dialog asks the user to enable the
            // permission in the phone's app settings, and its button only closes it.
            if (permissionState == PackageManager.PERMISSION_DENIED) {
                //没有权限,API在6.0以下
                new AlertDialog.Builder(activity).setCancelable(false)
                        .setTitle("获取拍照权限失败")
                        .setMessage("请尝试在手机应用权限管理中打开权限")
                        .setPositiveButton("确定", null)
                        .show();
            } else if (permissionState == PackageManager.PERMISSION_GRANTED) {
                //有权限
                openCameraActivity();
            } else if (permissionState == 4096) {
            }
        } else {
            AppUtils.showToast("未检测到相机");
        }
    }

    /**
     * 申请读取内存权限
     */
    private void requestStoragePermission() {
        // The request code 122 is a literal here, so the host's permission callback must test for
        // that exact number.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 122);
        }
    }
}
