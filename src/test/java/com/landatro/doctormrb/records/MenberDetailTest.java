/*
 * Tests the patient detail screen reached from a group, from all patients and from add-patients.
 * It covers the visit filter between this doctor's visits and all visits, and the follow and
 * manage group pickers when the group requests fail or return no data. Each path taps a patient
 * row and lets follow from RecordsTestBase wait for the started intent before building the detail
 * screen. Expected values come from the server state: diagnoses and visits for visit lists,
 * groupsOf for group membership, pidOf to map a shown name back to its pid.
 */
package com.landatro.doctormrb.records;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.group.AddPatientActivity;
import com.landatro.doctormrb.activity.group.AllPatientActivity;
import com.landatro.doctormrb.activity.group.GroupDetailActivity;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenberDetailTest extends RecordsTestBase {

    /** Opened from a group (pid alone) it shows the patient, their visits with me, then all visits. */
    @Test
    public void fromGroupShowsPatientAndFiltersVisits() {
        loggedIn();
        GroupDetailActivity group = start(GroupDetailActivity.class, new Intent()
                .putExtra("groupId", "G1").putExtra("groupName", "G1").putExtra("isHasPatient", true));
        ListView members = group.findViewById(R.id.pull_to_refresh_listview);
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() > 0);
        // Stays -1 if 王建国 is not in the list; the last matching row wins.
        int p1 = -1;
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if ("王建国".equals(text(members.getAdapter().getView(i, null, members), R.id.tv_name))) {
                p1 = i;
            }
        }
        members.performItemClick(null, p1, 0);
        MenberDetailActivity detail = follow(group);

        assertEquals("王建国", text(detail.getWindow().getDecorView(), R.id.tv_name));
        // The age row appends 岁 to the patient's stored age.
        assertEquals(patient("P1").getIntValue("age") + "岁", text(detail.getWindow().getDecorView(), R.id.tv_age));
        ListView mine = visitList(detail);
        waitFor(() -> rows(mine) > 0);
        // The default filter lists only visits with doctor D1001, the logged-in doctor id, newest
        // first.
        assertEquals(diagnoses("P1", "D1001"), shownDiagnoses(mine));

        detail.findViewById(R.id.line_related_to_me).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.linear_all).performClick();
        assertEquals("全部", text(detail.getWindow().getDecorView(), R.id.tv_related_to_me));
        // Switching the filter replaces the list, so the wait needs a different ListView object
        // with rows in it.
        waitFor(() -> visitList(detail) != mine && rows(visitList(detail)) > 0);
        // Only the first 20 of all visits are expected; subList throws if the patient has fewer
        // than 20.
        assertEquals(diagnoses("P1", null).subList(0, 20), shownDiagnoses(visitList(detail)));
    }

    /** Opened from all patients and from add-patients (patientId), each shows that patient's visits. */
    @Test
    public void fromAllPatientsAndAddPatientsShowsThatPatientsVisits() {
        loggedIn();
        AllPatientActivity all = start(AllPatientActivity.class, new Intent());
        ListView list = visitList(all);
        waitFor(() -> rows(list) > 2);
        String name = text(row(list, 2), R.id.tv_patient_name);
        // performItemClick counts header rows while row does not: position 3 is data row 2 plus
        // one header.
        list.performItemClick(null, 3, 0);
        MenberDetailActivity detail = follow(all);
        assertEquals(name, text(detail.getWindow().getDecorView(), R.id.tv_name));
        waitFor(() -> rows(visitList(detail)) > 0);
        assertEquals(diagnoses(pidOf(name), "D1001"), shownDiagnoses(visitList(detail)));

        AddPatientActivity add = start(AddPatientActivity.class, new Intent().putExtra("groupId", "G4"));
        ListView addList = visitList(add);
        waitFor(() -> rows(addList) > 1);
        String other = text(row(addList, 1), R.id.tv_patient_name);
        // Same offset as above: data row 1 is clicked as position 2.
        addList.performItemClick(null, 2, 0);
        MenberDetailActivity detail2 = follow(add);
        assertEquals(other, text(detail2.getWindow().getDecorView(), R.id.tv_name));
        waitFor(() -> rows(visitList(detail2)) > 0);
        assertEquals(diagnoses(pidOf(other), "D1001"), shownDiagnoses(visitList(detail2)));
    }

    /** The detail of 黄文杰 (P7, in no group), tapped where drawn in all patients. */
    private static MenberDetailActivity unfollowedFromAllPatients() {
        // Removes P7 from every group on the server, so the detail shows the patient as not
        // followed.
        for (Object g : server.state().getJSONArray("groups")) {
            ((com.alibaba.fastjson.JSONObject) g).getJSONArray("members").remove("P7");
        }
        AllPatientActivity all = start(AllPatientActivity.class, new Intent());
        ListView list = visitList(all);
        waitFor(() -> rows(list) > 0);
        // Scrolls so P7's row is drawn; only drawn children can be found and touched.
        list.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        View row = null;
        // Searches the drawn rows for 黄文杰. row stays null if it is not on screen, and the touch
        // then has nothing to hit.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findByText(list.getChildAt(i), "黄文杰") != null) {
                row = list.getChildAt(i);
            }
        }
        touch(all, row);
        // Advances the main looper by the pressed-state duration, so the click work queued by the
        // tap has run before follow looks for the started screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
        return follow(all);
    }

    /** The detail of the first member of group G3, tapped where drawn. */
    private static MenberDetailActivity firstOfGroupG3() {
        GroupDetailActivity group = start(GroupDetailActivity.class, new Intent()
                .putExtra("groupId", "G3").putExtra("groupName", "糖尿病").putExtra("isHasPatient", true));
        ListView members = group.findViewById(R.id.pull_to_refresh_listview);
        // Waits for drawn children, not just an adapter, because the first member is touched where
        // it is drawn.
        waitFor(() -> members.getAdapter() != null && members.getChildCount() > 0);
        touch(group, members.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
        return follow(group);
    }

    /** 关注 when the groups fail to load: 确定 follows the patient into the default group. */
    @Test
    public void followWhenGroupsFailToLoad() {
        loggedIn();
        // Sets G1 as the default group that 确定 follows into when no group was picked.
        com.landatro.doctormrb.utils.PreferenceUtils.put(RuntimeEnvironment.getApplication(),
                com.landatro.doctormrb.utils.AppConstants.MY_ATTENTION_GROUP_ID_KEY, "G1");
        MenberDetailActivity detail = unfollowedFromAllPatients();

        // Makes the group list request fail, so the picker opens without groups and shows the
        // timeout toast.
        server.fail("/api/group/get_all");
        touch(detail, detail.findViewById(R.id.line_attention));
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        waitFor(() -> "网络连接超时，请稍后重试".equals(lastToast()));
        picker.getContentView().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> "添加成功".equals(lastToast()));
        // Expects the first server group to be G1, the default set above, now holding P7.
        assertTrue(server.state().getJSONArray("groups").getJSONObject(0).getJSONArray("members").contains("P7"));
    }

    /** 管理 when the patient's groups fail to load: 确定 changes none of the patient's groups. */
    @Test
    public void manageWhenGroupsFailToLoad() {
        loggedIn();
        MenberDetailActivity detail = firstOfGroupG3();

        // Makes the patient's group request fail; 确定 must then report success without changing
        // membership.
        server.fail("/api/patient/get_all_group");
        touch(detail, detail.findViewById(R.id.line_manage));
        PopupWindow manage = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        manage.getContentView().findViewById(R.id.tv_new_group).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        waitFor(() -> "网络连接超时，请稍后重试".equals(lastToast()));
        picker.getContentView().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> "分组成功".equals(lastToast()));
        // P3's groups, in server order, must still be exactly G1, G2 and G3.
        assertEquals(java.util.Arrays.asList("G1", "G2", "G3"), groupsOf("P3"));
    }

    /** 关注 when the group list comes back without data: a group created in the picker takes the patient. */
    @Test
    public void followWhenNoGroupsComeBack() {
        loggedIn();
        MenberDetailActivity detail = unfollowedFromAllPatients();

        // An empty response leaves the picker with no groups, so a new one is created inside it.
        server.empty("/api/group/get_all");
        touch(detail, detail.findViewById(R.id.line_attention));
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Waits for the loading dialog to close before using the picker.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        String created = createAndConfirm(picker, "新入院");
        waitFor(() -> groupsOf("P7").contains(created));
    }

    /** 管理 when the patient's groups come back without data: a group created in the picker takes the patient. */
    @Test
    public void manageWhenNoGroupsComeBack() {
        loggedIn();
        MenberDetailActivity detail = firstOfGroupG3();

        server.empty("/api/patient/get_all_group");
        touch(detail, detail.findViewById(R.id.line_manage));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_new_group).performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The picker shows its no-group line once the empty result has been handled.
        waitFor(() -> picker.findViewById(R.id.line_no_group).getVisibility() == View.VISIBLE);
        String created = createAndConfirm(picker, "复诊");
        waitFor(() -> groupsOf("P3").contains(created));
        // Adding P3 to the created group must not remove it from G3.
        assertTrue(groupsOf("P3").contains("G3"));
    }

    /**
     * Returns the ids of every server group whose members include pid, in server order; the result
     * is empty if there are none.
     */
    private static java.util.List<String> groupsOf(String pid) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Object g : server.state().getJSONArray("groups")) {
            com.alibaba.fastjson.JSONObject o = (com.alibaba.fastjson.JSONObject) g;
            if (o.getJSONArray("members").contains(pid)) {
                out.add(o.getString("groupid"));
            }
        }
        return out;
    }

    /**
     * Returns the pid of the first patient with that name; an unknown name fails the test with the
     * name as its message.
     */
    private static String pidOf(String name) {
        for (Object o : server.state().getJSONArray("patients")) {
            com.alibaba.fastjson.JSONObject p = (com.alibaba.fastjson.JSONObject) o;
            if (name.equals(p.getString("name"))) {
                return p.getString("pid");
            }
        }
        throw new AssertionError(name);
    }
}
