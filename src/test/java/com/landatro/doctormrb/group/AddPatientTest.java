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

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddPatientTest extends GroupTestBase {

    private static ListView open(AddPatientActivity[] out) {
        login("U1", "1");
        out[0] = start(AddPatientActivity.class, new Intent().putExtra("groupId", "G3"));
        ListView lv = ((PullToRefreshListView) out[0].findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
        return lv;
    }

    /** J16: members show 已添加, 添加 puts a patient into the group, a row opens the patient, back reports the change. */
    @Test
    public void addsPatientToGroup() {
        AddPatientActivity[] a = new AddPatientActivity[1];
        ListView lv = open(a);
        assertEquals(View.VISIBLE, row(lv, "刘志强").findViewById(R.id.tv_added).getVisibility());
        View wang = row(lv, "王建国");
        assertEquals(View.GONE, wang.findViewById(R.id.tv_added).getVisibility());
        wang.findViewById(R.id.tv_operation).performClick();
        waitFor(() -> members("G3").contains("P1"));
        waitFor(() -> row(lv, "王建国").findViewById(R.id.tv_added).getVisibility() == View.VISIBLE);
        assertEquals("添加成功", lastToast());

        lv.performItemClick(row(lv, "王建国"), 1, 0);
        Intent detail = nextStarted(a[0]);
        assertEquals(MenberDetailActivity.class.getName(), component(detail));
        assertEquals("100001", detail.getStringExtra("patientId"));
        assertEquals("addPatient", detail.getStringExtra("from"));

        ((TitleBarView) a[0].findViewById(R.id.title_bar)).getBtnLeft().performClick();
        assertTrue(shadowOf(a[0]).getResultIntent().getBooleanExtra("data", false));
    }

    /** J16 rule: the next page loads at the end and paging stops on an empty page; search sends the keyword. */
    @Test
    public void pagingAndSearch() {
        AddPatientActivity[] a = new AddPatientActivity[1];
        ListView lv = open(a);
        assertEquals(21, lv.getCount());
        toEnd(lv);
        waitFor(() -> lv.getCount() == 26);
        toEnd(lv);
        waitFor(() -> "没有更多数据了".equals(lastToast()));
        assertEquals(26, lv.getCount());

        ((TitleBarView) a[0].findViewById(R.id.title_bar)).getBtnRight().performClick();
        EditText search = a[0].findViewById(R.id.et_search2);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索内容", lastToast());
        search.setText("国");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> lv.getCount() == 3);
        assertEquals(Arrays.asList("王建国", "吴国平"), column(lv, R.id.tv_patient_name));
    }
}
