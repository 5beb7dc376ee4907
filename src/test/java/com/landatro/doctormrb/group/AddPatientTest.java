/*
 * Robolectric tests for AddPatientActivity that run against the fake server held in GroupTestBase
 * and check both the screen and server.state(). Each test logs in, starts the activity for group
 * G3, and waits for either the list or the retry view. It then drives clicks, search and paging,
 * and checks rows, toasts, started intents and the result intent. Failure cases set one endpoint
 * to fail or hold before the step that calls it, then reset or release it, so where those calls
 * sit among the clicks matters.
 */
package com.landatro.doctormrb.group;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.activity.group.AddPatientActivity;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;
import com.landatro.jhlibrary.refresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddPatientTest extends GroupTestBase {

    /**
     * Returns the list and hands the activity back through the one-slot array, since callers need
     * both. The wait asks for more than one row because the list also counts one row that is not a
     * patient: a search matching two names gives a count of 3.
     */
    private static ListView open(AddPatientActivity[] out) {
        login("U1", "1");
        out[0] = start(AddPatientActivity.class, new Intent().putExtra("groupId", "G3"));
        ListView lv = ((PullToRefreshListView) out[0].findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
        return lv;
    }

    /** Members show 已添加, 添加 puts a patient into the group, a row opens the patient, back reports the change. */
    @Test
    public void addsPatientToGroup() {
        AddPatientActivity[] a = new AddPatientActivity[1];
        ListView lv = open(a);
        assertEquals(View.VISIBLE, row(lv, "刘志强").findViewById(R.id.tv_added).getVisibility());
        View wang = row(lv, "王建国");
        assertEquals(View.GONE, wang.findViewById(R.id.tv_added).getVisibility());
        // Taps 添加 on 王建国's row, then waits on server state before the row check, so the row is
        // checked only after the add answer came back.
        wang.findViewById(R.id.tv_operation).performClick();
        waitFor(() -> members("G3").contains("P1"));
        waitFor(() -> row(lv, "王建国").findViewById(R.id.tv_added).getVisibility() == View.VISIBLE);
        assertEquals("添加成功", lastToast());

        // Position 1 is the first patient because position 0 is the extra non-patient row.
        lv.performItemClick(row(lv, "王建国"), 1, 0);
        Intent detail = nextStarted(a[0]);
        assertEquals(MenberDetailActivity.class.getName(), component(detail));
        assertEquals("100001", detail.getStringExtra("patientId"));
        assertEquals("addPatient", detail.getStringExtra("from"));

        ((TitleBarView) a[0].findViewById(R.id.title_bar)).getBtnLeft().performClick();
        // The left title button finishes with data=true because a patient was added during this
        // visit.
        assertTrue(shadowOf(a[0]).getResultIntent().getBooleanExtra("data", false));
    }

    /** The next page loads at the end and paging stops on an empty page; search sends the keyword. */
    @Test
    public void pagingAndSearch() {
        AddPatientActivity[] a = new AddPatientActivity[1];
        ListView lv = open(a);
        // 21 is 20 patients plus the extra row. The second page adds 5 to make 26, and the next
        // scroll finds an empty page, so the count stays 26.
        assertEquals(21, lv.getCount());
        toEnd(lv);
        waitFor(() -> lv.getCount() == 26);
        toEnd(lv);
        waitFor(() -> "没有更多数据了".equals(lastToast()));
        assertEquals(26, lv.getCount());

        ((TitleBarView) a[0].findViewById(R.id.title_bar)).getBtnRight().performClick();
        EditText search = a[0].findViewById(R.id.et_search2);
        // An empty keyword is refused with a toast, and the list is left as it was.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索内容", lastToast());
        search.setText("国");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // 3 rows: the extra row plus the two patients whose names contain 国.
        waitFor(() -> lv.getCount() == 3);
        assertEquals(Arrays.asList("王建国", "吴国平"), column(lv, R.id.tv_patient_name));
    }

    /** A first load the server refuses (unknown doctor) closes the wait dialog and shows the retry view. */
    @Test
    public void refusedLoadClosesWaitDialog() {
        // This login is unknown to the server, so the first load is refused instead of failing
        // with an error.
        login("U404", "1");
        AddPatientActivity a = start(AddPatientActivity.class, new Intent().putExtra("groupId", "G3"));
        View retry = a.findViewById(R.id.line_no_data);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A first load that fails (server error) closes the wait dialog; the retry view then loads the list. */
    @Test
    public void failedLoadClosesWaitDialog() {
        login("U1", "1");
        // Set before start so that the very first list request fails.
        server.fail("/api/patient/get_all");
        AddPatientActivity a = start(AddPatientActivity.class, new Intent().putExtra("groupId", "G3"));
        View retry = a.findViewById(R.id.line_no_data);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Reset before touching retry so the reload succeeds and fills 20 patients plus the extra
        // row.
        server.reset();
        touch(a, retry);
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        waitFor(() -> lv.getAdapter() != null && lv.getCount() == 21);
    }

    /** After a failed first load, a patient added from a search is kept when the search is closed. */
    @Test
    public void searchAfterFailedLoad() {
        login("U1", "1");
        server.fail("/api/patient/get_all");
        AddPatientActivity a = start(AddPatientActivity.class, new Intent().putExtra("groupId", "G3"));
        View retry = a.findViewById(R.id.line_no_data);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        server.reset();
        touch(a, ((TitleBarView) a.findViewById(R.id.title_bar)).getBtnRight());
        EditText search = a.findViewById(R.id.et_search2);
        // Searches while the list never loaded; 2 rows means the one match plus the extra row.
        search.setText("王建国");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        waitFor(() -> lv.getCount() == 2);
        touch(a, row(lv, "王建国").findViewById(R.id.tv_operation));
        waitFor(() -> row(lv, "王建国").findViewById(R.id.tv_added).getVisibility() == View.VISIBLE);
        // Closing the search must bring the title bar back and keep the added state, which the
        // result intent then reports.
        touch(a, a.findViewById(R.id.tv_cancel));
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_bar).getVisibility());
        ((TitleBarView) a.findViewById(R.id.title_bar)).getBtnLeft().performClick();
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("data", false));
    }

    /** A patient whose last visit has no diagnosis shows none, also in a row that showed another patient. */
    @Test
    public void noDiagnosisShowsNone() {
        // Blanks P20's first-visit diagnosis in server state before the activity starts, so the
        // first load already carries it. scrollTo reaches 梁立新 through rows reused from earlier
        // patients.
        for (Object o : server.state().getJSONArray("patients")) {
            com.alibaba.fastjson.JSONObject p = (com.alibaba.fastjson.JSONObject) o;
            if ("P20".equals(p.getString("pid"))) {
                p.getJSONArray("visits").getJSONObject(0).put("diagnosis", "");
            }
        }
        AddPatientActivity[] a = new AddPatientActivity[1];
        ListView lv = open(a);
        assertEquals("", ((android.widget.TextView) scrollTo(lv, "梁立新").findViewById(R.id.tv_describe)).getText().toString());
    }

    /** Closing the search while an add from it is still under way keeps the screen up and the add reported. */
    @Test
    public void searchClosedWhileAdding() {
        AddPatientActivity[] a = new AddPatientActivity[1];
        ListView lv = open(a);
        touch(a[0], ((TitleBarView) a[0].findViewById(R.id.title_bar)).getBtnRight());
        EditText search = a[0].findViewById(R.id.et_search2);
        search.setText("王建国");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> lv.getCount() == 2);
        // Holds the add answer so the search can be closed while the request is still open;
        // release lets the answer arrive after the cancel.
        server.hold("/api/group/add_group_patient");
        touch(a[0], row(lv, "王建国").findViewById(R.id.tv_operation));
        touch(a[0], a[0].findViewById(R.id.tv_cancel));
        server.release();
        waitFor(() -> "添加成功".equals(lastToast()));
        assertTrue(members("G3").contains("P1"));
        ((TitleBarView) a[0].findViewById(R.id.title_bar)).getBtnLeft().performClick();
        assertTrue(shadowOf(a[0]).getResultIntent().getBooleanExtra("data", false));
    }
}
