/*
 * Shows a full-screen, translucent chooser with camera, gallery and cancel options. It starts
 * nothing itself and only reports the user's choice to an ActionListener as a string. The two
 * constructors differ only in which context inflates the layout, and both end by wiring click
 * handlers through initListeners. Choosing the camera first deletes an old temp_photo.jpg from
 * external storage.
 */
package com.landatro.doctormrb.popup;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.fragment.PersonSetFragment;

import java.io.File;

public class PhotoActionPopup extends PopupWindow {

    /**
     * 头像选择弹框Popwindow
     */

    private View contentView;
    /**
     * Set only by the Activity constructor; the fragment constructor leaves it null.
     */
    private Activity activity;
    private PersonSetFragment fragment;

    /**
     * Receives "action-camera" or "action-gallery". Cancel and touches outside the options send
     * nothing.
     */
    public interface ActionListener {
        void onAction(String str);
    }

    /**
     * May stay null, in which case the option clicks only dismiss the popup.
     */
    private ActionListener listener;

    /**
     * The background 0x90000000 is ARGB black with alpha 0x90 (144 of 255), about 56% opaque,
     * which dims the screen behind the sheet.
     */
    public PhotoActionPopup(Activity activity) {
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

    /**
     * Inflates with fragment.getActivity(), so the fragment must already be attached when this
     * runs.
     */
    public PhotoActionPopup(PersonSetFragment fragment) {
        super();
        this.fragment = fragment;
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
                //删除旧的临时照片
                File mFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
                if (mFile.exists()) {
                    mFile.delete();
                }
                // Dismissed before the listener runs, so whatever the listener opens appears with
                // the popup already gone.
                dismiss();
                String action = "action-camera";
                if (listener != null) listener.onAction(action);
            }
        });

        //相册
        contentView.findViewById(R.id.tv_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                String action = "action-gallery";
                if (listener != null) listener.onAction(action);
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


    /**
     * 申请读取内存权限
     */
    private void requestStoragePermission() {
        // Requests read access with request code 122 only when it is not yet granted; the result
        // arrives in the activity's permission callback.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 122);
        }
    }

    //展示在底部
    public void showAtBottom(View v) {
        //全屏底部显示
        showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }


    public ActionListener getListener() {
        return listener;
    }

    public void setListener(ActionListener clickMenuListener) {
        this.listener = clickMenuListener;
    }
}
