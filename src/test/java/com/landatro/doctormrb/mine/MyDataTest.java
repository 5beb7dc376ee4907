/*
 * Tests the profile screen: editing name, 擅长领域, sex and title through editor screens and dialogs,
 * then checking the server copy and a reload. follow opens an editor and records its start intent
 * in a shared static field, which save and abandon later use to hand the editor's result back, so
 * each follow must come before the matching save or abandon. The doctor helper reads the server's
 * doctors list to confirm what user/edit stored.
 */
package com.landatro.doctormrb.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.activity.mine.DataDetailActivity;
import com.landatro.doctormrb.activity.mine.GoodAtFieldActivity;
import com.landatro.doctormrb.activity.mine.MyDataActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MyDataTest extends MineTestBase {

    /**
     * Linear search over the server's doctors; returns null when no uid matches.
     */
    static JSONObject doctor(String uid) {
        for (Object o : server.state().getJSONArray("doctors")) {
            if (uid.equals(((JSONObject) o).getString("uid"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the name, because the profile is filled in after an asynchronous load.
     */
    static MyDataActivity openProfile(String expectedName) {
        MyDataActivity data = start(MyDataActivity.class, new Intent());
        waitFor(() -> expectedName.equals(text(data, R.id.tv_name)));
        return data;
    }

    /** Saves an editor screen through its 保存 and hands its result back to the profile. */
    private static void save(MyDataActivity data, Activity editor) {
        editor.findViewById(R.id.title_tv_right).performClick();
        returnTo(data, nextStartedIntent, editor);
    }

    /**
     * Holds the intent from the latest follow; a second follow overwrites it before an earlier
     * editor is saved.
     */
    private static Intent nextStartedIntent;

    /**
     * Clicks a profile row, checks which screen it started, and builds that screen from the same
     * intent.
     */
    private static <T extends Activity> T follow(MyDataActivity data, int row, Class<T> type) {
        data.findViewById(row).performClick();
        nextStartedIntent = nextStarted(data);
        assertEquals(type.getName(), nextStartedIntent.getComponent().getClassName());
        return start(type, nextStartedIntent);
    }

    /** Types into an editor and leaves it by touching its back arrow. */
    private static void abandon(MyDataActivity data, int row, Class<? extends Activity> type) {
        // Both editor screens use et_good_field for their text, so one helper can type into
        // either.
        Activity editor = follow(data, row, type);
        ((EditText) editor.findViewById(R.id.et_good_field)).setText("心内科");
        touch(editor, editor.findViewById(R.id.title_btn_left));
        returnTo(data, nextStartedIntent, editor);
    }

    /**
     * The dialog view is fetched once, so both the option and its 确定 are found in the same, newest
     * dialog.
     */
    private static void pick(String option) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        findByText(dialog, option).performClick();
        findByText(dialog, "确定").performClick();
    }

    /** An empty or too short name is refused; name, 擅长领域, sex and title are edited from the profile, sent through user/edit, shown on return to the mine tab and after a reload; an editor left by its back arrow (texts drawn at their real width) saves nothing. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileEditsAreSavedAndShownAgain() {
        // Open status 0 leaves the identity rows editable, and the empty name makes the profile
        // show its placeholders.
        loggedIn("U2", "13900139000", "", "0");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "mine"));
        main.findViewById(R.id.rel_my_data).performClick();
        Intent profile = nextStarted(main);
        MyDataActivity data = start(MyDataActivity.class, profile);
        waitFor(() -> "请填写".equals(text(data, R.id.tv_name)));
        assertEquals("请选择", text(data, R.id.tv_sex));

        DataDetailActivity name = follow(data, R.id.rel_name, DataDetailActivity.class);
        EditText nameEdit = (EditText) name.findViewById(R.id.et_good_field);
        // An empty name and a one-character name are both refused by toast. No result intent is
        // set, so nothing returns to the profile.
        name.findViewById(R.id.title_tv_right).performClick();
        assertEquals("请填写姓名", lastToast());
        nameEdit.setText("张");
        name.findViewById(R.id.title_tv_right).performClick();
        assertEquals("请填写正确的姓名", lastToast());
        assertNull(shadowOf(name).getResultIntent());
        nameEdit.setText("李华");
        save(data, name);
        waitFor(() -> "李华".equals(text(data, R.id.tv_name)));

        GoodAtFieldActivity field = follow(data, R.id.rel_field, GoodAtFieldActivity.class);
        ((EditText) field.findViewById(R.id.et_good_field)).setText("糖尿病足");
        // The counter shows typed characters out of 400: 糖尿病足 is 4 characters.
        assertEquals("4/400", text(field, R.id.tv_count));
        save(data, field);
        waitFor(() -> "糖尿病足".equals(text(data, R.id.tv_field)));
        // The office editor is left by its back arrow after typing, so dept_name stays empty on
        // the server.
        abandon(data, R.id.rel_office, DataDetailActivity.class);
        // Leaving the field editor by its back arrow must keep the saved 糖尿病足.
        abandon(data, R.id.rel_field, GoodAtFieldActivity.class);

        data.findViewById(R.id.rel_sex).performClick();
        pick("女");
        waitFor(() -> "女".equals(text(data, R.id.tv_sex)));

        data.findViewById(R.id.rel_call).performClick();
        pick("主任医师");
        waitFor(() -> "主任医师".equals(text(data, R.id.tv_call)));

        JSONObject u2 = doctor("U2");
        assertEquals("李华", u2.getString("real_name"));
        assertEquals("糖尿病足", u2.getString("good_field"));
        // The server stores 女 as sex "2".
        assertEquals("2", u2.getString("sex"));
        assertEquals("主任医师", u2.getString("profession"));
        assertEquals("", u2.getString("dept_name"));

        data.findViewById(R.id.title_btn_left).performClick();
        // Hands the profile's result to the mine tab, which must then show the new name.
        shadowOf(main).receiveResult(profile, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
        assertEquals("李华", text(main, R.id.user_name));

        // A fresh profile screen reloads from the server, proving the edits were stored and not
        // only shown.
        MyDataActivity again = openProfile("李华");
        assertEquals("女", text(again, R.id.tv_sex));
        assertEquals("主任医师", text(again, R.id.tv_call));
        assertEquals("糖尿病足", text(again, R.id.tv_field));
    }

    /** With the service open, name, hospital and office are locked; 擅长领域 opens on the shown value with its count. */
    @Test
    public void openServiceLocksIdentityRows() {
        // Open status 1 is the case in which the name, hospital and office rows stop accepting
        // clicks.
        loggedIn("U1", "13800138000", "张明", "1");
        MyDataActivity data = openProfile("张明");
        assertFalse(data.findViewById(R.id.rel_name).isClickable());
        assertFalse(data.findViewById(R.id.rel_hospital).isClickable());
        assertFalse(data.findViewById(R.id.rel_office).isClickable());
        assertEquals("男", text(data, R.id.tv_sex));
        assertEquals("主治医师", text(data, R.id.tv_call));

        GoodAtFieldActivity field = follow(data, R.id.rel_field, GoodAtFieldActivity.class);
        assertEquals("高血压、冠心病的诊治", ((EditText) field.findViewById(R.id.et_good_field)).getText().toString());
        // 高血压、冠心病的诊治 is 10 characters, the 、 included, so the counter reads 10/400.
        assertEquals("10/400", text(field, R.id.tv_count));
    }

    /** Offline: cached values show with the timeout toast, and 擅长领域 opens empty rather than crashing. */
    @Test
    public void offlineProfileShowsCacheAndFieldEditorOpens() {
        loggedIn("U2", "13900139000", "李华", "0");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load fails at once; the screen shows cached preference values
        // with the timeout toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        MyDataActivity data = start(MyDataActivity.class, new Intent());
        assertEquals("网络连接超时，请稍后重试", lastToast());
        assertEquals("李华", text(data, R.id.tv_name));
        GoodAtFieldActivity field = follow(data, R.id.rel_field, GoodAtFieldActivity.class);
        // With no loaded field value, the editor opens on empty text.
        assertEquals("", ((EditText) field.findViewById(R.id.et_good_field)).getText().toString());
    }
}
