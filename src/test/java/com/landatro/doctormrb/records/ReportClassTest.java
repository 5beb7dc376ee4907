/*
 * Drives the patient detail's report-category tab and checks both what it shows and which activity
 * it starts. The static helpers reportTypes and openClass walk from the tab to a type row, then a
 * class row, then the CheckItemDetailActivity that opens, and other test classes reuse them to
 * reach the class viewer. Tests edit the patient's JSON from patient(...) in place, and later
 * loads see those edits, so an edit must land before the request it is meant to change. Most
 * assertions read the extras of the next started intent.
 */
package com.landatro.doctormrb.records;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.group.CheckItemDetailActivity;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;
import com.landatro.doctormrb.scanreport.DiagnoseClassfyReportScanActivity;
import com.landatro.doctormrb.scanreport.bean.DocIndex;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportClassTest extends RecordsTestBase {

    /** The report categories tab of the patient detail, filter 全部, with its rows laid out. */
    static ListView reportTypes(MenberDetailActivity detail) {
        // Clicking the tab starts the load, and the list may be created or filled later, so the
        // lookup itself runs inside the wait.
        detail.findViewById(R.id.line_classify).performClick();
        // A one-element array lets the lambda hand back the view it found, since a lambda can
        // capture only effectively final locals.
        ListView[] lv = new ListView[1];
        // The wait needs laid-out children, not just an adapter, because callers call getChildAt
        // right away.
        waitFor(() -> (lv[0] = detail.findViewById(R.id.pull_to_refresh_listview)) != null
                && lv[0].getAdapter() != null && lv[0].getChildCount() > 0);
        return lv[0];
    }

    /** The class list of CheckItemDetail that the patient's type row and class row open. */
    static CheckItemDetailActivity openClass(MenberDetailActivity detail, String type, String reportClass) {
        ListView types = reportTypes(detail);
        // Only rows currently laid out are searched, so a type or class outside the drawn rows is
        // not found.
        for (int i = 0; i < types.getChildCount(); i++) {
            View row = types.getChildAt(i);
            if (type.equals(text(row, R.id.tv_report_type_name))) {
                // The item click expands the type row, which makes its nested class list visible,
                // so the class rows are searched only after this click.
                types.performItemClick(row, i, i);
                ViewGroup classes = row.findViewById(R.id.listview);
                for (int j = 0; j < classes.getChildCount(); j++) {
                    // Every class row with a matching name is clicked, not only the first, so
                    // duplicate names would start more than one activity.
                    if (reportClass.equals(text(classes.getChildAt(j), R.id.tv_check_item_name))) {
                        classes.getChildAt(j).performClick();
                    }
                }
            }
        }
        // The click only records an intent; start turns it into the CheckItemDetailActivity that
        // is returned.
        return start(CheckItemDetailActivity.class, nextStarted(detail));
    }

    /** The patient's report types with counts; a type opens its classes, a class its documents with the extras CheckItemDetail reads. */
    @Test
    public void reportTypesOpenClassesAndClassDocuments() {
        MenberDetailActivity detail = VisitTest.allVisitsOf("P1");
        ListView types = reportTypes(detail);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < types.getChildCount(); i++) {
            shown.add(text(types.getChildAt(i), R.id.tv_report_type_name) + text(types.getChildAt(i), R.id.tv_report_type_count));
        }
        // Each entry is the type name followed by its count, in row order; for example, 检验23 means
        // 23 documents of type 检验.
        assertEquals(Arrays.asList("体检1", "病历1", "处方1", "病理1", "检查2", "检验23", "其他1"), shown);

        // Index 5 is the 检验 row, going by the order asserted just above.
        View lab = types.getChildAt(5);
        ViewGroup classes = lab.findViewById(R.id.listview);
        types.performItemClick(lab, 5, 5);
        assertEquals(View.VISIBLE, classes.getVisibility());
        assertEquals("血常规22", text(classes.getChildAt(1), R.id.tv_check_item_name) + text(classes.getChildAt(1), R.id.tv_check_item_count));
        classes.getChildAt(1).performClick();
        Intent open = nextStarted(detail);
        assertEquals(CheckItemDetailActivity.class.getName(), open.getComponent().getClassName());
        // The default here is true, so this check proves the extra is actually set to false under
        // 全部.
        assertFalse(open.getBooleanExtra("isAboutMine", true));
        // report_type 1 is the code for 检验, the same code the titles test in ReportViewerTest maps
        // to that title.
        assertEquals(Arrays.asList("血常规", "P1", "1", "22"), Arrays.asList(open.getStringExtra("report_class"),
                open.getStringExtra("pid"), open.getStringExtra("report_type"), open.getStringExtra("report_count")));
        // A second click on the same row collapses its class list again.
        types.performItemClick(lab, 5, 5);
        assertEquals(View.GONE, classes.getVisibility());

        CheckItemDetailActivity check = start(CheckItemDetailActivity.class, open);
        assertEquals("22", text(check.getWindow().getDecorView(), R.id.tv_check_item_count));
        ListView docs = visitList(check);
        // The first page holds 20 rows; selecting the last row loads the next page, which brings
        // the total to the full 22.
        waitFor(() -> rows(docs) == 20);
        docs.setSelection(docs.getCount() - 1);
        waitFor(() -> rows(docs) == 22);
        // Clicking list position 21, the last of the 22 documents, gives the position extra "20",
        // one less than the position clicked.
        docs.performItemClick(null, 21, 0);
        Intent scan = nextStarted(check);
        assertEquals(DiagnoseClassfyReportScanActivity.class.getName(), scan.getComponent().getClassName());
        List<DocIndex> list = (List<DocIndex>) scan.getSerializableExtra("docIndexes");
        assertEquals(Arrays.asList("20", "22", "检验", "myclassfy", "血常规"), Arrays.asList(scan.getStringExtra("position"),
                scan.getStringExtra("total_count"), scan.getStringExtra("diagnose_name"), scan.getStringExtra("from"),
                scan.getStringExtra("report_class")));
        assertEquals(22, list.size());
        // 22 documents came from two list pages of up to 20 (20 + 2), and the viewer receives
        // pageNumber 3.
        assertEquals(3, scan.getIntExtra("pageNumber", 0));
    }

    /** With the filter 与我相关: the types count only this doctor's documents, and the class list asks for them too. */
    @Test
    public void aboutMineCountsOnlyMyDocuments() {
        // No filter change is made here, unlike in allVisitsOf, so the detail keeps the filter it
        // opens with.
        loggedIn();
        MenberDetailActivity detail = start(MenberDetailActivity.class, new Intent().putExtra("from", "groupDetail")
                .putExtra("pid", "P1").putExtra("name", "n").putExtra("age", "70").putExtra("attention_flag", 1));
        ListView types = reportTypes(detail);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < types.getChildCount(); i++) {
            shown.add(text(types.getChildAt(i), R.id.tv_report_type_name) + text(types.getChildAt(i), R.id.tv_report_type_count));
        }
        // Only the 检验 count is checked: 18 here against 23 under 全部. The message prints the whole
        // list if the check fails.
        assertTrue(shown.toString(), shown.contains("检验18"));
        CheckItemDetailActivity check = openClass(detail, "检验", "血常规");
        // 17 of the 22 血常规 documents count under this filter, and the class header and the loaded
        // rows must agree on that number.
        assertEquals("17", text(check.getWindow().getDecorView(), R.id.tv_check_item_count));
        waitFor(() -> rows(visitList(check)) == 17);
    }

    /** A finger's pull up from the middle of the view as drawn, far enough to load from the end. */
    private static void pullUp(Activity activity, View view) {
        // Pending main-thread work is flushed first, so layout and window location are current
        // before the coordinates are read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // One pixel past the touch slop, so the first move counts as a drag and not a tap.
        float slop = ViewConfiguration.get(activity).getScaledTouchSlop() + 1;
        // Three heights: the down point, a point just past the slop, and a point 150 dp further
        // up, converted to pixels with the display density.
        float[] ys = {y, y - slop, y - slop - 150 * activity.getResources().getDisplayMetrics().density};
        // Four events but only three heights: Math.min(i, 2) makes the UP event reuse the last
        // height.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // All events share down time t and are 50 ms apart. Each goes to the decor view, so
            // the whole window's touch handling sees it, and is then recycled.
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], x, ys[Math.min(i, 2)], 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        // The looper is idled again so the load the gesture started gets processed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A class whose first page comes back empty shows the documents that a pull up brings once they are filed. */
    @Test
    public void emptyFirstPageThenPullUpShowsFiledDocuments() {
        // Every 血常规 document of P1 is moved into 未归档, and references are kept so the documents can
        // be moved back after the first load.
        List<JSONObject> blood = new ArrayList<>();
        for (Object v : patient("P1").getJSONArray("visits")) {
            for (Object d : ((JSONObject) v).getJSONArray("documents")) {
                if ("血常规".equals(((JSONObject) d).getString("report_class"))) {
                    blood.add((JSONObject) d);
                    ((JSONObject) d).put("report_class", "未归档");
                }
            }
        }
        CheckItemDetailActivity check = start(CheckItemDetailActivity.class, new Intent().putExtra("report_class", "血常规")
                .putExtra("pid", "P1").putExtra("report_type", "1").putExtra("report_name", "血常规").putExtra("report_count", "22"));
        // The loading dialog closing marks the end of the first, empty request. Restoring the
        // class before that point would make the first page non-empty.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        for (JSONObject d : blood) {
            d.put("report_class", "血常规");
        }
        ListView docs = visitList(check);
        pullUp(check, docs);
        // 22 documents are back in the class, yet only 2 rows are expected: at 20 per page, the
        // page the pull up brings holds just the last 2.
        waitFor(() -> rows(docs) == 2);
    }
}
