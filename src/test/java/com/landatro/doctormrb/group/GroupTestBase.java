package com.landatro.doctormrb.group;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.utils.AppConstants2;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Logs in demo doctor U1 (as LoginActivity saves it) and reads the stand-in's groups. */
public abstract class GroupTestBase extends AppTestBase {

    protected static void login(String uid, String openStatus) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        PreferenceUtils.put(c, AppConstants2.UID_KEY, uid);
        PreferenceUtils.put(c, AppConstants2.OPEN_STATUS_KEY, openStatus);
        PreferenceUtils.put(c, AppConstants2.DOCTOR_ID_KEY, "1".equals(openStatus) ? "D1001" : "");
        PreferenceUtils.put(c, AppConstants2.HOSPITAL_NO_KEY, "1".equals(openStatus) ? "H001" : "");
    }

    protected static JSONObject group(String groupid) {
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

    protected static List<String> members(String groupid) {
        return group(groupid).getJSONArray("members").toJavaList(String.class);
    }

    /** Texts of the given text view in every row the list's adapter holds. */
    protected static List<String> column(ListView lv, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView tv = row == null ? null : (TextView) row.findViewById(textId);
            if (tv != null) {
                out.add(tv.getText().toString());
            }
        }
        return out;
    }

    protected static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    protected static void click(View root, String text) {
        View v = findByText(root, text);
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    protected static String component(Intent i) {
        return i.getComponent().getClassName();
    }
}
