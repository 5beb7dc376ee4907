/*
 * Checks the patient detail's visit tab and the visit detail it opens. allVisitsOf logs in, opens
 * the detail as a group would, switches the filter popup to 全部 and waits for rows; ReportClassTest
 * and ReportViewerTest start from it. Expected visits and diagnoses come from the test data
 * through visits and diagnoses, so the assertions follow the data rather than fixed lists.
 */
package com.landatro.doctormrb.records;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;
import com.landatro.doctormrb.activity.group.VisitDetailActivity;
import com.landatro.doctormrb.bean.MedicalRecordDetail;
import com.landatro.doctormrb.scanreport.DiagnoseReportScanActivity;
import com.landatro.doctormrb.scanreport.bean.DocIndex;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VisitTest extends RecordsTestBase {

    /** The patient detail as a group opens it, with the filter set to 全部. */
    static MenberDetailActivity allVisitsOf(String pid) {
        loggedIn();
        MenberDetailActivity detail = start(MenberDetailActivity.class, new Intent().putExtra("from", "groupDetail")
                .putExtra("pid", pid).putExtra("name", "n").putExtra("age", "70").putExtra("sex", 1)
                .putExtra("attention_flag", 1).putExtra("groupId", "G1"));
        // The filter is changed through its popup. This click opens the popup, and the latest
        // popup window is the one it just showed.
        detail.findViewById(R.id.line_related_to_me).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.linear_all).performClick();
        // The test waits for rows after the switch, since the list reloads for the new filter.
        waitFor(() -> rows(visitList(detail)) > 0);
        return detail;
    }

    /** All visits page by 20, rows show type (by code: 0 门诊, 1 出院, 2 体检, else 急诊), date and diagnosis; an icon opens its type's documents; a row its visit. */
    @Test
    public void visitListPagesOpensReportTypeAndVisit() {
        MenberDetailActivity detail = allVisitsOf("P1");
        ListView lv = visitList(detail);
        assertEquals(20, rows(lv));
        // Selecting the last row loads the second page, which adds 2 rows for a total of 22.
        lv.setSelection(lv.getCount() - 1);
        waitFor(() -> rows(lv) == 22);
        // A null second argument asks for all visits, in the order the list shows them.
        assertEquals(diagnoses("P1", null), shownDiagnoses(lv));
        StringBuilder types = new StringBuilder();
        // One visit id per type name. indexOfVisit turns each id into its row through the data's
        // order.
        for (String id : new String[]{"V00001", "V00010", "V00015", "V00006"}) {
            types.append(text(row(lv, indexOfVisit(id)), R.id.tv_medical_record_type_name));
        }
        assertEquals("门诊出院体检急诊", types.toString());

        View first = row(lv, 0);
        // The expected date is built from the same millisecond value with the same pattern and
        // default time zone, rather than written out.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date(1718328600000L)), text(first, R.id.tv_visited_time));
        GridView icons = first.findViewById(R.id.gv_types);
        View icon = icons.getAdapter().getView(1, null, icons);
        // The icon label is the type name followed by its document count, here one 检查 document.
        assertEquals("检查1", text(icon, R.id.tv_icon_name));
        icon.findViewById(R.id.tv_icon_name).performClick();
        Intent[] next = new Intent[1];
        // The start may come after an asynchronous step, so the test waits for it instead of
        // reading it once.
        waitFor(() -> (next[0] = nextStarted(detail)) != null);
        assertEquals(DiagnoseReportScanActivity.class.getName(), next[0].getComponent().getClassName());
        List<DocIndex> docs = (List<DocIndex>) next[0].getSerializableExtra("docIndexes");
        assertEquals("胸部CT平扫", docs.get(0).getReport_name());
        // A single document, so total_count is "1" and position is "0", with the type name passed
        // as diagnose_name.
        assertEquals(Arrays.asList("1", "0", "检查"), Arrays.asList(next[0].getStringExtra("total_count"),
                next[0].getStringExtra("position"), next[0].getStringExtra("diagnose_name")));

        // Data index 2 is list position 3, because positions run one ahead; that is why get(2) is
        // the expected diagnosis.
        lv.performItemClick(row(lv, 2), 3, 0);
        Intent visit = nextStarted(detail);
        assertEquals(VisitDetailActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals(diagnoses("P1", null).get(2), ((MedicalRecordDetail) visit.getSerializableExtra("visitDetail")).getDiagnosis());
    }

    /** A patient with no visit of this doctor shows the no-data text on the visit tab and, tapped, the report tab. */
    @Test
    public void emptyTabsSayNoData() {
        loggedIn();
        MenberDetailActivity detail = start(MenberDetailActivity.class, new Intent().putExtra("from", "groupDetail")
                .putExtra("pid", "P26").putExtra("name", "n").putExtra("age", "70").putExtra("attention_flag", 1));
        // The test waits until the list is hidden, which signals the empty result has arrived.
        waitFor(() -> !detail.findViewById(R.id.pull_to_refresh_listview).isShown());
        assertTrue(detail.findViewById(R.id.tv_no_data).isShown());
        assertEquals("暂无数据", text(detail.getWindow().getDecorView(), R.id.tv_no_data));
        touch(detail, detail.findViewById(R.id.line_classify));
        // The id must resolve to a ListView and be hidden, so the check only passes once the
        // report tab's list has replaced the visit tab's.
        waitFor(() -> detail.findViewById(R.id.pull_to_refresh_listview) instanceof ListView
                && !detail.findViewById(R.id.pull_to_refresh_listview).isShown());
        assertTrue(detail.findViewById(R.id.tv_no_data).isShown());
    }

    /**
     * Finds the visit's index in visits("P1", null), the order the list shows. An unknown id
     * throws AssertionError so the test fails.
     */
    private static int indexOfVisit(String visitId) {
        List<com.alibaba.fastjson.JSONObject> visits = visits("P1", null);
        for (int i = 0; i < visits.size(); i++) {
            if (visitId.equals(visits.get(i).getString("visit_id"))) {
                return i;
            }
        }
        throw new AssertionError(visitId);
    }

    /** The visit's fields, its reports by type (a document opens the viewer), the documents without report, show/hide. */
    @Test
    public void visitDetailShowsReportsAndDocumentsWithoutReport() {
        MenberDetailActivity detail = allVisitsOf("P1");
        visitList(detail).performItemClick(null, 1, 0);
        VisitDetailActivity visit = start(VisitDetailActivity.class, nextStarted(detail));
        View root = visit.getWindow().getDecorView();
        assertEquals("2型糖尿病", text(root, R.id.tv_diagnosis));
        assertEquals("门诊", text(root, R.id.tv_visit_type_name));
        assertEquals("张明", text(root, R.id.tv_visit_doctor_name));

        ListView reports = visit.findViewById(R.id.listview);
        waitFor(() -> reports.getAdapter() != null);
        // The visit's reports fall into four type groups, and the first group is 检验.
        assertEquals(4, reports.getAdapter().getCount());
        View lab = reports.getAdapter().getView(0, null, reports);
        assertEquals("检验", text(lab, R.id.tv_report_type_name));
        ViewGroup labDocs = lab.findViewById(R.id.line_report_docs);
        assertEquals("[生化]肝功能", text(labDocs.getChildAt(1), R.id.tv_no_report_name));
        labDocs.getChildAt(1).performClick();
        Intent viewer = nextStarted(visit);
        assertEquals(DiagnoseReportScanActivity.class.getName(), viewer.getComponent().getClassName());
        // The second 检验 document opens the viewer at position 1 of all 5 documents of the visit.
        assertEquals(Arrays.asList("5", "1"), Arrays.asList(viewer.getStringExtra("total_count"), viewer.getStringExtra("position")));

        ListView none = visit.findViewById(R.id.listview_no_report);
        assertEquals(View.VISIBLE, visit.findViewById(R.id.tv_no_data).getVisibility());
        assertEquals("[尿常规]尿常规", text(none.getAdapter().getView(0, null, none), R.id.tv_no_report_name));

        View hidden = visit.findViewById(R.id.line_hide);
        visit.findViewById(R.id.line_show_hide).performClick();
        assertEquals(View.VISIBLE, hidden.getVisibility());
        visit.findViewById(R.id.line_show_hide).performClick();
        // Hiding runs an animation. Setting its start to 0 and asking for the transformation at
        // 1000 ms drives it past its end, after which the view must be GONE.
        hidden.getAnimation().setStartTime(0);
        hidden.getAnimation().getTransformation(1000, new Transformation());
        assertEquals(View.GONE, hidden.getVisibility());
    }
}
