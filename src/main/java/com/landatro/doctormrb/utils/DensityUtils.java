/*
 * Converts dp sizes to pixels and puts fragments into the page's R.id.fragment_container, either
 * on top of what is already there or in its place, with an optional back-stack entry.
 */
package com.landatro.doctormrb.utils;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.landatro.doctormrb.R;

/**
 * 尺寸换算和 Fragment 切换
 */
public class DensityUtils {

    /**
     * dp 转 px，四舍五入
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive sizes to the nearest pixel: 3dp at density
        // 1.5 is 4.5, plus 0.5 gives 5.0, cast to 5.
        return (int) (dp * density + 0.5f);
    }

    /**
     * 把 fragment 添加到页面的 R.id.fragment_container 中
     *
     * @param addToBackStack 是否加入回退栈
     */
    public static void addFragment(FragmentActivity activity, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // add keeps the fragments already in the container, so the new one is drawn over them;
        // replaceFragment removes them instead.
        ft.add(R.id.fragment_container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // commitAllowingStateLoss does not throw when the activity has already saved its state,
        // but the change can then be lost when the activity is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * 用 fragment 替换页面 R.id.fragment_container 中的内容
     *
     * @param addToBackStack 是否加入回退栈
     */
    public static void replaceFragment(FragmentActivity activity, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }
}
