/*
 * Robolectric tests for GroupDetailActivity, the member list of one group. They cover removing
 * members, renaming and recolouring through ReviseGroupActivity, dissolving, paging, the default
 * group, and the closed-service dialog. detail() builds the intent extras the screen reads, and
 * open() returns once the first load has either filled the list or shown the empty view. Each
 * action is reached through the more menu (menu()) or the confirm dialog (confirm()). Results are
 * checked against the fake server's groups and against the result intent returned by the back
 * button.
 */
package com.landatro.doctormrb.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.activity.OpenSickServiceActivity;
import com.landatro.doctormrb.activity.group.AddPatientActivity;
import com.landatro.doctormrb.activity.group.GroupDetailActivity;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;
import com.landatro.doctormrb.activity.group.ReviseGroupActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupDetailTest extends GroupTestBase {

    /**
     * Builds the extras GroupDetailActivity reads; is_default 1 marks the default group, whose
     * more menu is hidden.
     */
    private static Intent detail(String groupId, String name, int isDefault) {
        return new Intent().putExtra("groupId", groupId).putExtra("groupName", name).putExtra("groupColor", "color3")
                .putExtra("decrise", "").putExtra("is_default", isDefault);
    }

    private static GroupDetailActivity open(Intent i) {
        GroupDetailActivity a = start(GroupDetailActivity.class, i);
        ListView lv = a.findViewById(R.id.pull_to_refresh_listview);
        View empty = a.findViewById(R.id.line_null_data);
        // Either an adapter or the visible empty view means the first load has finished, whatever
        // its outcome.
        waitFor(() -> lv.getAdapter() != null || empty.getVisibility() == View.VISIBLE);
        return a;
    }

    private static PopupWindow menu(Activity a) {
        a.findViewById(R.id.line_more).performClick();
        return shownPopup();
    }

    /**
     * Presses the positive button of the most recent dialog, which every confirm step here goes
     * through.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
    }

    /** Opened from the list, members show; 移出患者 removes the picked ones; 修改 (again with the new colour) and 添加患者 open their screens; a row opens the patient. */
    @Test
    public void membersRemoveAndOpen() {
        login("U1", "1");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "sick"));
        ListView groups = main.findViewById(R.id.listview);
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 4);
        // Position 2 of MainActivity's group list opens G3, whose members are P3, P6 and P9 in
        // that order.
        groups.performItemClick(null, 2, 0);
        GroupDetailActivity a = open(nextStarted(main));
        ListView lv = a.findViewById(R.id.pull_to_refresh_listview);
        assertEquals(java.util.Arrays.asList("刘志强", "赵丽华", "吴国平"), column(lv, R.id.tv_name));

        menu(a).getContentView().findViewById(R.id.revise).performClick();
        Intent revise = nextStarted(a);
        assertEquals(ReviseGroupActivity.class.getName(), component(revise));
        // ReviseGroupActivity is run on its own from the captured intent, and its result is handed
        // back to the detail screen by hand.
        ReviseGroupActivity edit = start(ReviseGroupActivity.class, revise);
        ((EditText) edit.findViewById(R.id.et_group_name)).setText("糖尿病二型");
        edit.findViewById(R.id.iv_group_color7).performClick();
        ((com.landatro.doctormrb.View.TitleBarView) edit.findViewById(R.id.title_bar)).getRightText().performClick();
        waitFor(edit::isFinishing);
        shadowOf(a).receiveResult(revise, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("糖尿病二型", ((android.widget.TextView) a.findViewById(R.id.tv_group_name)).getText().toString());
        assertEquals("糖尿病二型", group("G3").getString("group_name"));
        // Opening 修改 again must pass the colour just chosen, color7, not the colour from the
        // starting intent.
        menu(a).getContentView().findViewById(R.id.revise).performClick();
        assertEquals("color7", nextStarted(a).getStringExtra("groupColor"));
        menu(a).getContentView().findViewById(R.id.add_more).performClick();
        assertEquals(AddPatientActivity.class.getName(), component(nextStarted(a)));

        menu(a).getContentView().findViewById(R.id.remove_menber).performClick();
        // In removal mode, taps on the first and third rows pick P3 and P9, so only P6, 赵丽华, is
        // left.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        lv.performItemClick(lv.getChildAt(2), 2, 0);
        waitFor(() -> true);
        a.findViewById(R.id.tv_remove_menber).performClick();
        confirm();
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals(java.util.Arrays.asList("P6"), members("G3"));
        assertEquals(java.util.Arrays.asList("赵丽华"), column(lv, R.id.tv_name));

        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent patient = nextStarted(a);
        assertEquals(MenberDetailActivity.class.getName(), component(patient));
        assertEquals("P6", patient.getStringExtra("pid"));
        assertEquals("groupDetail", patient.getStringExtra("from"));

        // The back button must report data=true because members were removed and the group was
        // renamed.
        a.findViewById(R.id.line_back_group).performClick();
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("data", false));
    }

    /** A long press enters removal; paging adds the next page at the end and stops on an empty one. */
    @Test
    public void longPressAndPaging() {
        login("U1", "1");
        GroupDetailActivity a = open(detail("G2", "高血压", 0));
        ListView lv = a.findViewById(R.id.pull_to_refresh_listview);
        assertEquals(20, lv.getAdapter().getCount());
        // G2 shows 20 members first, the next page brings 2 more, and an empty page ends paging
        // with the 没有更多数据 toast.
        scrollToEnd(lv);
        waitFor(() -> lv.getAdapter().getCount() == 22);
        scrollToEnd(lv);
        waitFor(() -> "没有更多数据".equals(lastToast()));
        assertEquals(22, lv.getAdapter().getCount());

        // A long press on a row enters removal mode without going through the menu.
        lv.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_remove_menber).getVisibility());
        a.findViewById(R.id.tv_remove_menber).performClick();
        // Removing with nothing picked only shows a toast.
        assertEquals("请选择要移出的患者", lastToast());
    }

    /** 解散 needs the exact group name; a mistyped one leaves the group, the right one removes it. */
    @Test
    public void dissolveNeedsExactName() {
        login("U1", "1");
        GroupDetailActivity a = open(detail("G4", "术后随访", 0));
        menu(a).getContentView().findViewById(R.id.dissolve).performClick();
        PopupWindow dissolve = shownPopup();
        View box = dissolve.getContentView();
        ((EditText) box.findViewById(R.id.et_name)).setText("术后");
        box.findViewById(R.id.ok).performClick();
        assertEquals("请填写正确的小组名称", lastToast());
        waitFor(() -> true);
        assertNotNull(group("G4"));

        ((EditText) box.findViewById(R.id.et_name)).setText("术后随访");
        box.findViewById(R.id.ok).performClick();
        waitFor(a::isFinishing);
        assertNull(group("G4"));
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("data", false));
    }

    /** The default group has no menu; without open service, 添加患者 offers the open-service screen. */
    @Test
    public void defaultGroupAndClosedService() {
        login("U2", "0");
        GroupDetailActivity a = open(detail("G5", "我的关注", 1));
        // is_default 1 hides the more menu.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.line_more).getVisibility());
        // With service closed, 添加患者 asks in a dialog first. Confirming closes it and starts the
        // open-service screen with "groupDetail" as the caller.
        a.findViewById(R.id.btn_add_menber).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        confirm();
        assertFalse(d.isShowing());
        Intent open = nextStarted(a);
        assertEquals(OpenSickServiceActivity.class.getName(), component(open));
        assertEquals("groupDetail", open.getStringExtra("sickService"));
    }

    /** A tap on the loading row while the next page loads opens nothing; the page then shows. */
    @Test
    public void tapOnLoadingRowOpensNothing() {
        login("U1", "1");
        GroupDetailActivity a = open(detail("G2", "高血压", 0));
        ListView lv = a.findViewById(R.id.pull_to_refresh_listview);
        // Holds the next-page answer. scrollListBy by the list height plus an idle looper brings
        // the loading footer on screen as the last child.
        server.hold("/api/group/get_group_details");
        scrollToEnd(lv);
        lv.scrollListBy(lv.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        View loading = lv.getChildAt(lv.getChildCount() - 1);
        assertNotNull(findByText(loading, "正在加载..."));
        // A tap on the footer must start nothing. After release, the held page arrives and the
        // count reaches 22.
        tapRow(a, loading);
        assertNull(nextStarted(a));
        server.release();
        waitFor(() -> lv.getAdapter().getCount() == 22);
    }

    /** After members were removed, coming back from a member with no change still reports the change. */
    @Test
    public void removalStaysReportedAfterUnchangedMember() {
        login("U1", "1");
        GroupDetailActivity a = open(detail("G3", "糖尿病", 0));
        ListView lv = a.findViewById(R.id.pull_to_refresh_listview);
        menu(a).getContentView().findViewById(R.id.remove_menber).performClick();
        tapRow(a, lv.getChildAt(0));
        a.findViewById(R.id.tv_remove_menber).performClick();
        confirm();
        // Waits for both the shorter list and the closed dialog, so the removal has fully finished
        // before a member is opened.
        waitFor(() -> lv.getAdapter().getCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(members("G3").contains("P3"));

        tapRow(a, lv.getChildAt(0));
        Intent patient = nextStarted(a);
        assertEquals(MenberDetailActivity.class.getName(), component(patient));
        // The member screen reports no change. The removal earlier must still make the back button
        // report data=true.
        shadowOf(a).receiveResult(patient, Activity.RESULT_OK, new Intent().putExtra("data", false));
        a.findViewById(R.id.line_back_group).performClick();
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("data", false));
    }

    /** After a removal from the first page, scrolling to the end still loads the rest of the group. */
    @Test
    public void pagingGoesOnAfterRemoval() {
        login("U1", "1");
        GroupDetailActivity a = open(detail("G2", "高血压", 0));
        ListView lv = a.findViewById(R.id.pull_to_refresh_listview);
        // Keeps the first-page adapter so the wait can tell when the list was rebuilt after the
        // removal.
        android.widget.ListAdapter firstPage = lv.getAdapter();
        lv.getChildAt(0).performLongClick();
        tapRow(a, lv.getChildAt(0));
        a.findViewById(R.id.tv_remove_menber).performClick();
        confirm();
        // G2 has 22 members, and removing P1 leaves 21. The rebuilt first page shows 20, so the
        // next page must bring exactly the one left.
        waitFor(() -> lv.getAdapter() != firstPage && lv.getAdapter().getCount() == 20);
        assertFalse(members("G2").contains("P1"));
        scrollToEnd(lv);
        waitFor(() -> column(lv, R.id.tv_name).contains("郑长青"));
        // 21 names with both 郑长青 and 宋慧敏 present means the page after the removal neither skipped
        // nor repeated a member.
        assertEquals(21, column(lv, R.id.tv_name).size());
        assertTrue(column(lv, R.id.tv_name).contains("宋慧敏"));
    }

    /** A member of unknown sex (0) shows no sex icon, also in a row that showed another member. */
    @Test
    public void unknownSexShowsNoIcon() {
        login("U1", "1");
        for (Object o : server.state().getJSONArray("patients")) {
            com.alibaba.fastjson.JSONObject p = (com.alibaba.fastjson.JSONObject) o;
            if ("P20".equals(p.getString("pid"))) {
                // Sets P20's sex to 0 in server state before opening, so the first load already
                // carries it.
                p.put("sex", 0);
            }
        }
        GroupDetailActivity a = open(detail("G2", "高血压", 0));
        ListView lv = a.findViewById(R.id.pull_to_refresh_listview);
        // No drawable may remain from a member shown earlier in the reused row.
        assertNull(((ImageView) scrollTo(lv, "梁立新").findViewById(R.id.iv_sex)).getDrawable());
    }
}
