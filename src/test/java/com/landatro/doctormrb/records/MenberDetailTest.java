package com.landatro.doctormrb.records;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.group.AddPatientActivity;
import com.landatro.doctormrb.activity.group.AllPatientActivity;
import com.landatro.doctormrb.activity.group.GroupDetailActivity;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MenberDetailTest extends RecordsTestBase {

    /** J18: opened from a group (pid alone) it shows the patient, their visits with me, then all visits. */
    @Test
    public void fromGroupShowsPatientAndFiltersVisits() {
        loggedIn();
        GroupDetailActivity group = start(GroupDetailActivity.class, new Intent()
                .putExtra("groupId", "G1").putExtra("groupName", "G1").putExtra("isHasPatient", true));
        ListView members = group.findViewById(R.id.pull_to_refresh_listview);
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() > 0);
        int p1 = -1;
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if ("王建国".equals(text(members.getAdapter().getView(i, null, members), R.id.tv_name))) {
                p1 = i;
            }
        }
        members.performItemClick(null, p1, 0);
        MenberDetailActivity detail = follow(group);

        assertEquals("王建国", text(detail.getWindow().getDecorView(), R.id.tv_name));
        assertEquals(patient("P1").getIntValue("age") + "岁", text(detail.getWindow().getDecorView(), R.id.tv_age));
        ListView mine = visitList(detail);
        waitFor(() -> rows(mine) > 0);
        assertEquals(diagnoses("P1", "D1001"), shownDiagnoses(mine));

        detail.findViewById(R.id.line_related_to_me).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.linear_all).performClick();
        assertEquals("全部", text(detail.getWindow().getDecorView(), R.id.tv_related_to_me));
        waitFor(() -> visitList(detail) != mine && rows(visitList(detail)) > 0);
        assertEquals(diagnoses("P1", null).subList(0, 20), shownDiagnoses(visitList(detail)));
    }

    /** J18: opened from all patients and from add-patients (patientId), each shows that patient's visits. */
    @Test
    public void fromAllPatientsAndAddPatientsShowsThatPatientsVisits() {
        loggedIn();
        AllPatientActivity all = start(AllPatientActivity.class, new Intent());
        ListView list = visitList(all);
        waitFor(() -> rows(list) > 2);
        String name = text(row(list, 2), R.id.tv_patient_name);
        list.performItemClick(null, 3, 0);
        MenberDetailActivity detail = follow(all);
        assertEquals(name, text(detail.getWindow().getDecorView(), R.id.tv_name));
        waitFor(() -> rows(visitList(detail)) > 0);
        assertEquals(diagnoses(pidOf(name), "D1001"), shownDiagnoses(visitList(detail)));

        AddPatientActivity add = start(AddPatientActivity.class, new Intent().putExtra("groupId", "G4"));
        ListView addList = visitList(add);
        waitFor(() -> rows(addList) > 1);
        String other = text(row(addList, 1), R.id.tv_patient_name);
        addList.performItemClick(null, 2, 0);
        MenberDetailActivity detail2 = follow(add);
        assertEquals(other, text(detail2.getWindow().getDecorView(), R.id.tv_name));
        waitFor(() -> rows(visitList(detail2)) > 0);
        assertEquals(diagnoses(pidOf(other), "D1001"), shownDiagnoses(visitList(detail2)));
    }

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
