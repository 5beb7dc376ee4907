/*
 * Watches the window's global layouts to tell when the soft keyboard appears or goes away. It
 * compares the visible frame with the root view's height and tells one listener only about
 * changes.
 */
package com.landatro.doctormrb.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘显示/隐藏监听
 */
public class KeyboardUtils {

    /**
     * 软键盘状态变化回调
     */
    public interface KeyboardListener {
        void onSoftKeyboardChanged(int keyboardHeight, boolean visible);
    }

    /**
     * 监听 activity 的软键盘：可见区域比窗口矮出屏幕高度的 1/4 以上时认为键盘弹出。
     * 只在状态变化时回调
     */
    public static void observeSoftKeyboard(Activity activity, final KeyboardListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Each registration keeps its own last state, starting as hidden, so a keyboard that
            // is already up at the first layout is reported.
            private boolean lastVisible = false;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                decorView.getWindowVisibleDisplayFrame(frame);
                int rootHeight = decorView.getRootView().getHeight();
                int keyboardHeight = rootHeight - frame.bottom;
                // Example: a root height of 1920 and a visible frame bottom of 1100 give 820,
                // which is above 480, so the keyboard counts as shown.
                boolean visible = keyboardHeight > rootHeight / 4;
                if (visible != lastVisible) {
                    lastVisible = visible;
                    // A hidden keyboard is reported with height 0, not with the measured gap.
                    listener.onSoftKeyboardChanged(visible ? keyboardHeight : 0, visible);
                }
            }
        });
    }
}
