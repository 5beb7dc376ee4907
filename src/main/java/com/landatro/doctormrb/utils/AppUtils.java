package com.landatro.doctormrb.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.landatro.doctormrb.MainApplication;

/**
 * 通用工具：提示信息、字符串判空、隐藏软键盘
 */
public class AppUtils {

    /**
     * showToast 复用的同一个 Toast，新消息直接替换正在显示的消息
     */
    private static Toast toast;

    private static Context getContext() {
        return MainApplication.getAppContext();
    }

    /**
     * 显示提示，连续调用时只替换文字，不会排队
     */
    public static void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * 显示系统默认样式的短提示，每次新建
     */
    public static void showToastDefault(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 用字符串资源显示提示
     */
    public static void showToastResource(int resId) {
        showToast(getContext().getString(resId));
    }

    /**
     * 用字符串资源显示系统默认样式的短提示
     */
    public static void showToastResourceDefault(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * null、空串或只有空白字符时为 true
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 隐藏 view 所在窗口的软键盘
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
