/*
 * Robolectric tests for AllPatientActivity: following and unfollowing patients, putting them into
 * groups, paging, search, and the closed-service panel. The tests work against the fake server
 * from GroupTestBase and read group membership back from server.state(). Popups are reached
 * through shownPopup(), and groups created inline are looked up by name with groupNamed. Several
 * tests make one endpoint fail or come back empty before the tap that needs it. They then check
 * that the picker still confirms into the right groups. Row positions match patient ids because
 * position 0 is a non-patient row, so 黄文杰 at 7 is P7.
 */
package com.landatro.doctormrb.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.activity.OpenSickServiceActivity;
import com.landatro.doctormrb.activity.group.AllPatientActivity;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;
import com.landatro.jhlibrary.refresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AllPatientTest extends GroupTestBase {

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
    }

    /**
     * Scans every group in server state and returns true once any member list holds pid; it
     * returns false for an unknown pid or an empty group array.
     */
    private static boolean inAnyGroup(String pid) {
        for (Object g : server.state().getJSONArray("groups")) {
            if (((com.alibaba.fastjson.JSONObject) g).getJSONArray("members").contains(pid)) {
                return true;
            }
        }
        return false;
    }

    /** 关注 with a picked and an inline-created group, 管理 regroups, 取消关注 unfollows; the group list shows the counts. */
    @Test
    public void followRegroupUnfollow() {
        login("U1", "1");
        // Enters the screen the way the app does, from MainActivity's group list. It keeps the
        // started intent i so the result can be fed back with it at the end.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "sick"));
        ListView groups = main.findViewById(R.id.listview);
        // Four groups exist before this test creates any.
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 4);
        main.findViewById(R.id.line_add_patient).performClick();
        Intent i = nextStarted(main);
        AllPatientActivity a = start(AllPatientActivity.class, i);
        ListView lv = list(a);
        waitFor(() -> lv.getCount() == 21);

        // 取消关注
        row(lv, "王建国").findViewById(R.id.tv_manange).performClick();
        // Unfollow goes through the row menu and then the confirm dialog. Afterwards P1 must be in
        // no group, and the row must offer 关注 again.
        PopupWindow menu = shownPopup();
        menu.getContentView().findViewById(R.id.tv_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        waitFor(() -> !menu.isShowing());
        assertFalse(inAnyGroup("P1"));
        assertEquals(View.VISIBLE, row(lv, "王建国").findViewById(R.id.tv_operation).getVisibility());


        // First page 21 rows (20 patients plus the extra row), second page 5 more, then an empty
        // page that stops paging at 26.
        toEnd(lv);
        waitFor(() -> lv.getCount() == 26);
        toEnd(lv);
        waitFor(() -> "没有更多数据了".equals(lastToast()));
        assertEquals(26, lv.getCount());

        // 关注: pick 糖尿病 and create 新入院 inline
        row(lv, "谢红霞").findViewById(R.id.tv_operation).performClick();
        View add = shownPopup().getContentView();
        ListView picks = add.findViewById(R.id.listview);
        // At this point the picker lists the 3 groups a follow can choose.
        waitFor(() -> picks.getAdapter() != null && picks.getChildCount() == 3);
        row(picks, "糖尿病").performClick();
        add.findViewById(R.id.tv_add_group).performClick();
        ((EditText) add.findViewById(R.id.et_group_name)).setText("新入院");
        add.findViewById(R.id.iv_ok).performClick();
        waitFor(() -> "添加分组成功".equals(lastToast()));
        // The new group's id is read from server state only after the success toast, because the
        // id is assigned there.
        String created = groupNamed("新入院").getString("groupid");
        // Confirming posts the patient to both the picked group G3 and the one created inline.
        add.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> members("G3").contains("P23"));
        assertTrue(members(created).contains("P23"));
        // Once the follow lands, the row switches from 关注 to 管理.
        waitFor(() -> row(lv, "谢红霞").findViewById(R.id.tv_manange).getVisibility() == View.VISIBLE);

        // 管理: out of 糖尿病, into 术后随访
        row(lv, "谢红霞").findViewById(R.id.tv_manange).performClick();
        shownPopup().getContentView().findViewById(R.id.tv_new_group).performClick();
        View manage = shownPopup().getContentView();
        ListView mine = manage.findViewById(R.id.listview);
        // The picker now has 4 groups: the earlier three plus 新入院. Creating 复诊 inline makes 5, and
        // the wait checks both the server and the picker.
        waitFor(() -> mine.getAdapter() != null && mine.getChildCount() == 4);
        // Clicks toggle the check. 糖尿病 starts checked because P23 is in G3, so one click unchecks
        // it, and 术后随访 (G4) becomes checked. 新入院 is left checked without a click, which the last
        // assert relies on.
        row(mine, "糖尿病").performClick();
        row(mine, "术后随访").performClick();
        manage.findViewById(R.id.tv_add_group).performClick();
        ((EditText) manage.findViewById(R.id.et_group_name)).setText("复诊");
        manage.findViewById(R.id.iv_ok).performClick();
        waitFor(() -> groupNamed("复诊") != null && mine.getChildCount() == 5);
        manage.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> members("G4").contains("P23"));
        assertTrue(members(groupNamed("复诊").getString("groupid")).contains("P23"));
        assertFalse(members("G3").contains("P23"));
        assertTrue(members(created).contains("P23"));

        // 关注 with no group picked puts the patient into the default group
        row(lv, "韩福生").findViewById(R.id.tv_operation).performClick();
        View plain = shownPopup().getContentView();
        waitFor(() -> ((ListView) plain.findViewById(R.id.listview)).getChildCount() == 5);
        plain.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> members("G1").contains("P24"));

        // Position 23 is P23, because position 0 is the extra row.
        lv.performItemClick(row(lv, "谢红霞"), 23, 0);
        Intent detail = nextStarted(a);
        assertEquals(MenberDetailActivity.class.getName(), component(detail));
        assertEquals("P23", detail.getStringExtra("pid"));
        assertEquals("allPatient", detail.getStringExtra("from"));

        ((TitleBarView) a.findViewById(R.id.title_bar)).getBtnLeft().performClick();
        // Hands AllPatientActivity's result to MainActivity with the intent that started it, which
        // makes the group list reload and show the new groups.
        shadowOf(main).receiveResult(i, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        waitFor(() -> column(groups, R.id.tv_group_name).contains("新入院"));
        // One member count per row of the group list, in list order, now six rows after 新入院 and 复诊
        // were added.
        assertEquals(Arrays.asList("5", "1", "1", "21", "3", "1"), column(groups, R.id.tv_patient_count));
    }

    /** Without open service the panel offers the open-service screen; the search sends the keyword. */
    @Test
    public void closedServiceAndSearch() {
        // The "0" login is the closed-service case: the panel shows in place of the list.
        login("U2", "0");
        AllPatientActivity closed = start(AllPatientActivity.class, new Intent());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.line_no_open_service).getVisibility());
        closed.findViewById(R.id.btn_open).performClick();
        Intent open = nextStarted(closed);
        assertEquals(OpenSickServiceActivity.class.getName(), component(open));
        assertEquals("allpatient", open.getStringExtra("sickService"));

        login("U1", "1");
        AllPatientActivity a = start(AllPatientActivity.class, new Intent());
        ListView lv = list(a);
        waitFor(() -> lv.getCount() == 21);
        ((TitleBarView) a.findViewById(R.id.title_bar)).getBtnRight().performClick();
        EditText search = a.findViewById(R.id.et_search2);
        search.setText("梅");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // 3 rows: the extra row plus 徐玉梅 and 罗雪梅, the two names containing 梅.
        waitFor(() -> lv.getCount() == 3);
        assertEquals(Arrays.asList("徐玉梅", "罗雪梅"), column(lv, R.id.tv_patient_name));
    }

    private static android.content.Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in as U1 and returns once the first page shows 20 patients plus the extra row.
     */
    private static AllPatientActivity opened() {
        login("U1", "1");
        AllPatientActivity a = start(AllPatientActivity.class, new Intent());
        ListView lv = list(a);
        waitFor(() -> lv.getCount() == 21);
        return a;
    }

    /** The row of this patient, scrolled into view. */
    private static View shown(ListView lv, int position, String name) {
        // setSelection followed by an idle main looper lays out the row at that position, so row()
        // can find its view among the children.
        lv.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return row(lv, name);
    }

    /** A search that fails (server error) closes the wait dialog and shows the retry view. */
    @Test
    public void failedSearchClosesWaitDialog() {
        AllPatientActivity a = opened();
        // Fails the list endpoint only after the first load, so only the search request hits the
        // error.
        server.fail("/api/patient/get_all");
        touch(a, ((TitleBarView) a.findViewById(R.id.title_bar)).getBtnRight());
        EditText search = a.findViewById(R.id.et_search2);
        search.setText("梅");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View retry = a.findViewById(R.id.line_no_data);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A group checked and unchecked again before creating a group stays unchecked, and 关注 leaves it out. */
    @Test
    public void uncheckedGroupStaysOutAfterCreatingOne() {
        AllPatientActivity a = opened();
        ListView lv = list(a);
        shown(lv, 7, "黄文杰").findViewById(R.id.tv_operation).performClick();
        View add = shownPopup().getContentView();
        ListView picks = add.findViewById(R.id.listview);
        waitFor(() -> picks.getAdapter() != null && picks.getChildCount() == 3);
        // Two clicks check and then uncheck 糖尿病. Creating a group redraws the picker, and the test
        // checks that the old check does not come back into the confirm.
        row(picks, "糖尿病").performClick();
        row(picks, "糖尿病").performClick();
        add.findViewById(R.id.tv_add_group).performClick();
        ((EditText) add.findViewById(R.id.et_group_name)).setText("新入院");
        add.findViewById(R.id.iv_ok).performClick();
        waitFor(() -> "添加分组成功".equals(lastToast()));
        add.findViewById(R.id.tv_confirm).performClick();
        String created = groupNamed("新入院").getString("groupid");
        waitFor(() -> members(created).contains("P7"));
        // P7 must go only into the created group, not into G3, which was unchecked before the
        // creation.
        assertFalse(members("G3").contains("P7"));
    }

    /** 管理 of 刘志强 confirmed, then 管理 of 王建国 (P1) whose groups fail to load: that picker. */
    private static View manageAfterFailedGroupLoad() {
        AllPatientActivity a = opened();
        ListView lv = list(a);
        shown(lv, 3, "刘志强").findViewById(R.id.tv_manange).performClick();
        shownPopup().getContentView().findViewById(R.id.tv_new_group).performClick();
        View first = shownPopup().getContentView();
        ListView groups = first.findViewById(R.id.listview);
        // The first picker loads 刘志强's 3 groups and confirms them, which leaves that selection in
        // place when the next picker opens.
        waitFor(() -> groups.getAdapter() != null && groups.getChildCount() == 3);
        first.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> "分组成功".equals(lastToast()));

        // Only the patient-groups endpoint fails, so the second picker, for P1, opens with nothing
        // loaded and shows the timeout toast.
        server.fail("/api/patient/get_all_group");
        shown(lv, 1, "王建国").findViewById(R.id.tv_manange).performClick();
        shownPopup().getContentView().findViewById(R.id.tv_new_group).performClick();
        View second = shownPopup().getContentView();
        waitFor(() -> "网络连接超时，请稍后重试".equals(lastToast()));
        return second;
    }

    /** 管理 for a patient whose groups fail to load posts none of the previous patient's groups. */
    @Test
    public void manageWithFailedGroupsKeepsGroups() {
        View second = manageAfterFailedGroupLoad();
        second.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> "分组成功".equals(lastToast()));
        // G3 keeps exactly P3, P6 and P9, so P1 was not added from 刘志强's leftover picks.
        assertEquals(Arrays.asList("P3", "P6", "P9"), members("G3"));
    }

    /** 管理 for a patient whose groups fail to load can still create a group and put the patient in it. */
    @Test
    public void manageWithFailedGroupsCreatesGroup() {
        View second = manageAfterFailedGroupLoad();
        second.findViewById(R.id.tv_add_group).performClick();
        ((EditText) second.findViewById(R.id.et_group_name)).setText("复诊");
        second.findViewById(R.id.iv_ok).performClick();
        waitFor(() -> "添加分组成功".equals(lastToast()));
        second.findViewById(R.id.tv_confirm).performClick();
        String created = groupNamed("复诊").getString("groupid");
        waitFor(() -> members(created).contains("P1"));
        // The created group takes P1, and G3 still does not hold P1.
        assertFalse(members("G3").contains("P1"));
    }

    /** 关注 when the groups fail to load: 确定 follows the patient into the default group. */
    @Test
    public void followWhenGroupsFailToLoad() {
        // Takes P7 out of every group so that 黄文杰's row offers 关注 instead of 管理.
        for (Object g : server.state().getJSONArray("groups")) {
            ((com.alibaba.fastjson.JSONObject) g).getJSONArray("members").remove("P7");
        }
        // Stores G1 under the default-group key before the activity starts. The follow below is
        // expected to land in G1 even though the group list never loads.
        com.landatro.doctormrb.utils.PreferenceUtils.put(app(), com.landatro.doctormrb.utils.AppConstants.MY_ATTENTION_GROUP_ID_KEY, "G1");
        AllPatientActivity a = opened();
        server.fail("/api/group/get_all");
        shown(list(a), 7, "黄文杰").findViewById(R.id.tv_operation).performClick();
        View add = shownPopup().getContentView();
        waitFor(() -> "网络连接超时，请稍后重试".equals(lastToast()));
        add.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> members("G1").contains("P7"));
    }

    /** 关注 when the group list comes back without data: a group created in the popup takes the patient. */
    @Test
    public void followWhenNoGroupsComeBack() {
        for (Object g : server.state().getJSONArray("groups")) {
            ((com.alibaba.fastjson.JSONObject) g).getJSONArray("members").remove("P7");
        }
        AllPatientActivity a = opened();
        // server.empty makes the group list answer without data. The wait for the dialog to close
        // makes sure that answer has arrived before the group is created.
        server.empty("/api/group/get_all");
        shown(list(a), 7, "黄文杰").findViewById(R.id.tv_operation).performClick();
        View add = shownPopup().getContentView();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // createAndConfirm returns the new group's id, read after the popup's confirm.
        String created = createAndConfirm(add, "新入院");
        waitFor(() -> members(created).contains("P7"));
    }

    /** 管理 when the patient's groups come back without data: a group created in the popup takes the patient. */
    @Test
    public void manageWhenNoGroupsComeBack() {
        AllPatientActivity a = opened();
        server.empty("/api/patient/get_all_group");
        shown(list(a), 3, "刘志强").findViewById(R.id.tv_manange).performClick();
        shownPopup().getContentView().findViewById(R.id.tv_new_group).performClick();
        View manage = shownPopup().getContentView();
        waitFor(() -> manage.findViewById(R.id.line_no_group).getVisibility() == View.VISIBLE);
        String created = createAndConfirm(manage, "复诊");
        waitFor(() -> members(created).contains("P3"));
        // P3 stays in G3, since no loaded groups could be unchecked; confirm only adds the new
        // group.
        assertTrue(members("G3").contains("P3"));
    }

    /** A patient whose last visit has no diagnosis shows none, also in a row that showed another patient. */
    @Test
    public void noDiagnosisShowsNone() {
        // Same setup as in AddPatientTest: P20's blank diagnosis must not leave an earlier
        // patient's text in a reused row.
        for (Object o : server.state().getJSONArray("patients")) {
            com.alibaba.fastjson.JSONObject p = (com.alibaba.fastjson.JSONObject) o;
            if ("P20".equals(p.getString("pid"))) {
                p.getJSONArray("visits").getJSONObject(0).put("diagnosis", "");
            }
        }
        AllPatientActivity a = opened();
        View row = scrollTo(list(a), "梁立新");
        assertEquals("", ((android.widget.TextView) row.findViewById(R.id.tv_describe)).getText().toString());
    }
}
