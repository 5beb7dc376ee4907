/*
 * Shared helpers for group screen tests: setting the login preferences, reading group records from
 * the server's JSON state, and driving ListViews and popups the way a user would. Lookup helpers
 * scan linearly and return null when nothing matches, while row and scrollTo throw an
 * AssertionError instead. Touch helpers dispatch MotionEvents and then idle the main looper, so
 * posted clicks and scrolls run before the test checks anything.
 */
package com.landatro.doctormrb.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Logs in demo doctor U1 (as LoginActivity saves it) and reads the stand-in's groups. */
public abstract class GroupTestBase extends AppTestBase {

    /**
     * Writes the values straight into preferences; doctor id and hospital number are set only when
     * openStatus is "1", and are empty strings otherwise.
     */
    protected static void login(String uid, String openStatus) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        PreferenceUtils.put(c, AppConstants.UID_KEY, uid);
        PreferenceUtils.put(c, AppConstants.OPEN_STATUS_KEY, openStatus);
        PreferenceUtils.put(c, AppConstants.DOCTOR_ID_KEY, "1".equals(openStatus) ? "D1001" : "");
        PreferenceUtils.put(c, AppConstants.HOSPITAL_NO_KEY, "1".equals(openStatus) ? "H001" : "");
    }

    protected static JSONObject group(String groupid) {
        // Scans the "groups" array in order; the first match wins, and null means no group has
        // that id.
        for (Object o : server.state().getJSONArray("groups")) {
            if (groupid.equals(((JSONObject) o).getString("groupid"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    protected static JSONObject groupNamed(String name) {
        for (Object o : server.state().getJSONArray("groups")) {
            if (name.equals(((JSONObject) o).getString("group_name"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /**
     * group returns null for an unknown id, so this then throws a NullPointerException.
     */
    protected static List<String> members(String groupid) {
        return group(groupid).getJSONArray("members").toJavaList(String.class);
    }

    /** Texts of the given text view in every row the list's adapter holds. */
    protected static List<String> column(ListView lv, int textId) {
        List<String> out = new ArrayList<>();
        // Each row is built by the adapter with no convertView, so rows off screen count too,
        // unlike row and scrollTo, which see only drawn children.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Rows without the text view are skipped, so the result can be shorter than the
            // adapter count.
            TextView tv = row == null ? null : (TextView) row.findViewById(textId);
            if (tv != null) {
                out.add(tv.getText().toString());
            }
        }
        return out;
    }

    /** The list's row showing this text (the row must be on screen). */
    protected static View row(ListView lv, String text) {
        // Only drawn children are searched, so a row scrolled off screen is not found.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (findByText(lv.getChildAt(i), text) != null) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A tap on a list row where it is drawn; the list clicks the row once its pressed state has shown. */
    protected static void tapRow(Activity activity, View row) {
        touch(activity, row);
        // Idles for the pressed-state duration so ListView's delayed item click runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    /** Scrolls the list as a finger does, half its height at a time, until a row shows this text; rows scrolled off are reused. */
    protected static View scrollTo(ListView lv, String text) {
        // Gives up after 50 steps of half a height, roughly 25 list heights of scrolling.
        for (int i = 0; i < 50; i++) {
            for (int c = 0; c < lv.getChildCount(); c++) {
                if (findByText(lv.getChildAt(c), text) != null) {
                    return lv.getChildAt(c);
                }
            }
            // Scrolls by pixels; rows scrolled off are reused, so a returned view is valid only
            // until the next scroll.
            lv.scrollListBy(lv.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Next page of a pull-to-refresh list: show its end and let the looper run. */
    protected static void toEnd(ListView lv) {
        // Selecting the last position scrolls it into view; ListView's count includes header and
        // footer views.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the list's end, then a short slow drag, as a user who scrolls to the bottom and stops. */
    protected static void scrollToEnd(ListView lv) {
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        float x = lv.getWidth() / 2f;
        float y = lv.getHeight() / 2f;
        // The distance clears the touch slop by 4; with a slop of 8, d is 12 and the events go to
        // y, y+13, y+14 and y+15.
        float d = ViewConfiguration.get(lv.getContext()).getScaledTouchSlop() + 4;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Events are 500 ms apart, so the drag is slow.
            MotionEvent e = MotionEvent.obtain(t, t + i * 500, actions[i], x, y + (i == 0 ? 0 : d + i), 0);
            lv.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest popup, which must be showing. */
    protected static PopupWindow shownPopup() {
        // Fails the test if the latest popup is not showing.
        PopupWindow p = latestPopup();
        org.junit.Assert.assertTrue(p.isShowing());
        return p;
    }

    protected static PopupWindow latestPopup() {
        // Read from the application shadow, so a popup from any activity counts.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    protected static String component(Intent i) {
        // Throws if the intent has no explicit component.
        return i.getComponent().getClassName();
    }
}
