/*
 * Tests the add and edit modes of the group editing screen, chosen by the "where" extra, and its
 * checks on group names. Text goes into the name and description fields, a colour view is clicked,
 * and the title bar's right text acts as save. After saving, the test waits for the screen to
 * finish and reads the group back from server state. In edit mode, the groupId, groupName,
 * describe and groupColor extras fill the form, and the result intent carries the new name and a
 * hasChange flag.
 */
package com.landatro.doctormrb.group;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.activity.group.ReviseGroupActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviseGroupTest extends GroupTestBase {

    private static TextView save(Activity a) {
        // Save is the TitleBarView's right text, not a separate button.
        return ((TitleBarView) a.findViewById(R.id.title_bar)).getRightText();
    }

    private static void type(Activity a, String name, String describe) {
        ((EditText) a.findViewById(R.id.et_group_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_group_describe)).setText(describe);
    }

    /** A new group with name, description and colour, then an edit of an existing one. */
    @Test
    public void createsAndEditsGroup() {
        login("U1", "1");
        ReviseGroupActivity add = start(ReviseGroupActivity.class, new Intent().putExtra("where", "add"));
        type(add, "康复期Rehab1", "出院后");
        // Clicking iv_group_color9 stores ui_color as "color9".
        add.findViewById(R.id.iv_group_color9).performClick();
        save(add).performClick();
        waitFor(add::isFinishing);
        // The new group's id is not known to the test, so it is found by name.
        JSONObject g = groupNamed("康复期Rehab1");
        assertEquals("出院后", g.getString("describe_txt"));
        assertEquals("color9", g.getString("ui_color"));
        ShadowActivity sa = shadowOf(add);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertTrue(sa.getResultIntent().getBooleanExtra("data", false));

        ReviseGroupActivity edit = start(ReviseGroupActivity.class, new Intent().putExtra("where", "edit")
                .putExtra("groupId", "G3").putExtra("groupName", "糖尿病").putExtra("describe", "")
                .putExtra("groupColor", "color5"));
        assertEquals("糖尿病", ((EditText) edit.findViewById(R.id.et_group_name)).getText().toString());
        type(edit, "糖尿病随访", "每月复查");
        edit.findViewById(R.id.iv_group_color2).performClick();
        save(edit).performClick();
        waitFor(edit::isFinishing);
        assertEquals("糖尿病随访", group("G3").getString("group_name"));
        assertEquals("每月复查", group("G3").getString("describe_txt"));
        assertEquals("color2", group("G3").getString("ui_color"));
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals("糖尿病随访", result.getStringExtra("group_name"));
        assertTrue(result.getBooleanExtra("hasChange", false));
    }

    /** Blank and non-letter names are refused locally, a taken name by the server; save comes back each time. */
    @Test
    public void refusesBadNames() {
        login("U1", "1");
        ReviseGroupActivity a = start(ReviseGroupActivity.class, new Intent().putExtra("where", "add"));
        EditText name = a.findViewById(R.id.et_group_name);
        int before = server.state().getJSONArray("groups").size();

        save(a).performClick();
        assertEquals("分组名不能为空", lastToast());
        // Save stays clickable after a refusal, so the user can try again.
        assertTrue(save(a).isClickable());

        // The space breaks the letters-and-digits rule.
        type(a, "高血压 2", "");
        save(a).performClick();
        assertEquals("分组名只能包含中文、英文和数字", lastToast());
        assertTrue(save(a).isClickable());

        // Twenty characters are already at the limit, and the toast shows while typing, without
        // any save.
        name.setText("一二三四五六七八九十一二三四五六七八九十");
        assertEquals("分组名不能超过20个字", lastToast());
        // A 21st character is cut off, leaving 20.
        name.setText("一二三四五六七八九十一二三四五六七八九十多");
        assertEquals(20, name.getText().length());

        type(a, "糖尿病", "");
        save(a).performClick();
        // The server's refusal comes back asynchronously; save becoming clickable again marks its
        // arrival.
        waitFor(() -> save(a).isClickable());
        assertEquals("分组名称已存在", lastToast());
        assertFalse(a.isFinishing());
        // None of the refused attempts added a group.
        assertEquals(before, server.state().getJSONArray("groups").size());
        assertNull(groupNamed("高血压 2"));
    }
}
