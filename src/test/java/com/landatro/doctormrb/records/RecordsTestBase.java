/*
 * Shared steps for the records tests: logging in the demo doctor and reading patients, visits and
 * list rows. Expected lists are built from the server state by patient, visits and diagnoses,
 * while shown lists come from the screen through visitList, rows, row and shownDiagnoses. The two
 * sides compare equal only when the screen lists this doctor's or all visits, newest first. follow
 * ties a tap to the detail screen it starts, waiting because starts can come from asynchronous
 * work.
 */
package com.landatro.doctormrb.records;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.jhlibrary.refresh.PullToRefreshListView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the records tests: the logged-in demo doctor and reading list rows. */
public abstract class RecordsTestBase extends AppTestBase {

    /** Logs the demo doctor in as the login screen leaves it (uid, doctor id and open service saved). */
    protected static void loggedIn() {
        // These keys are read when a screen starts, so loggedIn must run before start.
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.UID_KEY, "U1");
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.DOCTOR_ID_KEY, "D1001");
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.OPEN_STATUS_KEY, "1");
    }

    protected static JSONObject patient(String pid) {
        for (Object o : server.state().getJSONArray("patients")) {
            if (pid.equals(((JSONObject) o).getString("pid"))) {
                return (JSONObject) o;
            }
        }
        // An unknown pid fails the test with the pid as its message.
        throw new AssertionError(pid);
    }

    /** The patient's visits, newest first, only this doctor's when doctorId is given. */
    protected static List<JSONObject> visits(String pid, String doctorId) {
        List<JSONObject> visits = new ArrayList<>();
        for (Object o : patient(pid).getJSONArray("visits")) {
            JSONObject v = (JSONObject) o;
            // A null doctorId keeps every visit.
            if (doctorId == null || doctorId.equals(v.getString("doctor_id"))) {
                visits.add(v);
            }
        }
        // Sorts by start_date_time, newest first: times 100, 300, 200 become 300, 200, 100. The
        // sort is stable, so visits with equal times keep their server order.
        visits.sort((a, b) -> Long.compare(b.getLongValue("start_date_time"), a.getLongValue("start_date_time")));
        return visits;
    }

    protected static List<String> diagnoses(String pid, String doctorId) {
        List<String> out = new ArrayList<>();
        for (JSONObject v : visits(pid, doctorId)) {
            out.add(v.getString("diagnosis"));
        }
        return out;
    }

    protected static ListView visitList(Activity a) {
        // The pull-to-refresh wrapper holds the real ListView, whose adapter and headers the other
        // helpers read.
        return ((PullToRefreshListView) a.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
    }

    /** Rows of a list with its header rows left out. */
    protected static int rows(ListView lv) {
        ListAdapter adapter = lv.getAdapter();
        // Returns -1 before an adapter is set, so a wait on rows > 0 keeps waiting. For example,
        // 21 items with 1 header give 20 rows.
        return adapter == null ? -1 : adapter.getCount() - lv.getHeaderViewsCount();
    }

    /** The row view the list's adapter makes for data row i (header rows skipped). */
    protected static View row(ListView lv, int i) {
        // Builds a fresh row view from the adapter rather than reading a drawn child, so rows
        // scrolled off screen can still be read.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visits' diagnoses as the visit list shows them. */
    protected static List<String> shownDiagnoses(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(lv); i++) {
            // Reads every data row through row, so the whole list is compared, not only the part
            // on screen.
            out.add(text(row(lv, i), R.id.tv_visited_decribe));
        }
        return out;
    }

    protected static MenberDetailActivity follow(Activity from) {
        // A one-slot array lets the wait condition store the intent it found, since the lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        // Waits until the screen has started something, then builds MenberDetailActivity from that
        // intent without checking its class.
        waitFor(() -> (next[0] = nextStarted(from)) != null);
        return start(MenberDetailActivity.class, next[0]);
    }
}
