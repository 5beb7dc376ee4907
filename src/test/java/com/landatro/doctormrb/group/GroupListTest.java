/*
 * Drives the group list tab of MainActivity against the server's group data, checking its rows,
 * its popup menu actions, the intents it starts and its reload after a result. Each test logs a
 * doctor in through preferences, starts MainActivity on the "sick" fragment and waits for the
 * adapter to fill. It then clicks or taps and reads the next started intent. Results are fed back
 * with receiveResult carrying a "data" extra of true. The reload checks depend on server state
 * being changed between the click and that result.
 */
package com.landatro.doctormrb.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.activity.group.AllPatientActivity;
import com.landatro.doctormrb.activity.group.GroupDetailActivity;
import com.landatro.doctormrb.activity.group.ReviseGroupActivity;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupListTest extends GroupTestBase {

    /** Groups with counts, default first and saved; + menu, 添加患者 and a row open their screens; a change reloads. */
    @Test
    public void listShowsGroupsOpensScreensAndReloads() {
        // With open status "1", login also stores a doctor id and hospital number, not just the
        // uid.
        login("U1", "1");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "sick"));
        ListView lv = main.findViewById(R.id.listview);
        // Loading is asynchronous and the adapter stays null until the first answer, so both
        // checks guard the column read.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("我的关注", "高血压", "糖尿病", "术后随访"), column(lv, R.id.tv_group_name));
        assertEquals(Arrays.asList("5", "22", "3", "0"), column(lv, R.id.tv_patient_count));
        // The first row, 我的关注, has groupid G1 in the server data, and that id is what gets saved
        // as the attention group.
        assertEquals("G1", PreferenceUtils.get(main, AppConstants.MY_ATTENTION_GROUP_ID_KEY, ""));

        main.findViewById(R.id.line_add).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.add_new_group).performClick();
        Intent add = nextStarted(main);
        assertEquals(ReviseGroupActivity.class.getName(), component(add));
        assertEquals("add", add.getStringExtra("where"));

        main.findViewById(R.id.line_add_patient).performClick();
        Intent all = nextStarted(main);
        assertEquals(AllPatientActivity.class.getName(), component(all));
        // The extra is read as a raw List because only its size is checked.
        assertEquals(3, ((java.util.List<?>) all.getSerializableExtra("list")).size());

        // Passing a null view at position 1 picks the second row, 高血压, which is G2 with a count of
        // 22.
        lv.performItemClick(null, 1, 0);
        Intent detail = nextStarted(main);
        assertEquals(GroupDetailActivity.class.getName(), component(detail));
        assertEquals("G2", detail.getStringExtra("groupId"));
        assertEquals("高血压", detail.getStringExtra("groupName"));
        assertTrue(detail.getBooleanExtra("isHasPatient", false));

        // the group was renamed elsewhere; coming back with a change reloads the list
        group("G2").put("group_name", "高血压随访");
        // The server state changed before the result arrives, so the new name can only show up
        // through a real reload; waitFor polls until it does.
        shadowOf(main).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("data", true));
        waitFor(() -> column(lv, R.id.tv_group_name).contains("高血压随访"));
    }

    /** A failed load (unknown doctor) shows the empty view, which retries. */
    @Test
    public void failedLoadShowsEmptyView() {
        // U404 is unknown to the server, so the load fails and the empty view shows in place of
        // the list.
        login("U404", "1");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "sick"));
        View empty = main.findViewById(R.id.line_no_data);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.listview).getVisibility());
        // Switching to U1 before the click lets the retry from the empty view load U1's four
        // groups.
        login("U1", "1");
        empty.performClick();
        ListView lv = main.findViewById(R.id.listview);
        waitFor(() -> lv.getVisibility() == View.VISIBLE && lv.getAdapter() != null);
        assertEquals(4, lv.getAdapter().getCount());
    }

    /** A finger's tap through the window at this point of it; a list clicks its row once the pressed state has shown. */
    private static void tapAt(Activity a, float x, float y) {
        // Down and up share one time stamp, so together they form a single tap at one point.
        long t = SystemClock.uptimeMillis();
        // The events go to the decor view, so whatever now lies under (x, y) in window coordinates
        // receives them, even if the row once drawn there is gone.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
        // ListView posts its item click after the pressed-state delay, and idling the main looper
        // that long lets the click run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getPressedStateDuration()));
    }

    /** A reload that brings no groups leaves no rows, and a tap where a group was opens nothing. */
    @Test
    public void reloadWithNoGroupsLeavesNoRows() {
        login("U1", "1");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "sick"));
        ListView lv = main.findViewById(R.id.listview);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
        View row = row(lv, "高血压");
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The row's centre is taken in window coordinates before the reload, so the later tap
        // lands where 高血压 was drawn.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        tapRow(main, row);
        Intent detail = nextStarted(main);
        assertEquals("G2", detail.getStringExtra("groupId"));

        // From here the get_all call answers with no groups.
        server.empty("/api/group/get_all");
        shadowOf(main).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("data", true));
        // The loading dialog closing marks the reload as done; the latest dialog must exist at
        // this point.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        tapAt(main, x, y);
        // A null from nextStarted shows the tap started nothing, and zero children shows the list
        // drew no rows.
        assertNull(nextStarted(main));
        assertEquals(0, lv.getChildCount());
    }
}
