/*
 * Exercises the group sort screen: its first-use guide popups, reordering rows by their drag
 * handles, saving the order to the server, and the list tab showing that order afterwards. Rows
 * are moved by dispatching down, move and up events straight to the ListView. The main looper
 * idles after each event so the drag handling runs in order. The sort screen is opened from
 * MainActivity's popup menu and started with the captured intent. Its result intent is then handed
 * back to MainActivity, which reloads.
 */
package com.landatro.doctormrb.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.activity.group.GroupSortActivity;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupSortTest extends GroupTestBase {

    private static void touch(ListView lv, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // All events use the same time stamp, and each one is recycled after dispatch because a
        // fresh one is obtained every call.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        lv.dispatchTouchEvent(e);
        e.recycle();
        // Idling after each event lets work posted by the drag handling finish before the next
        // event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags row from by its handle onto row to. */
    private static void drag(ListView lv, int from, int to) {
        View handle = lv.getChildAt(from).findViewById(R.id.drag_list_item_image);
        // Starts from the handle's own bounds, then shifts them into the list's coordinates so the
        // handle's centre becomes the touch point.
        Rect r = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        lv.offsetDescendantRectToMyCoords(handle, r);
        View target = lv.getChildAt(to);
        touch(lv, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        // Move and up land on the target row's vertical centre, in the same list coordinates as
        // the handle.
        touch(lv, MotionEvent.ACTION_MOVE, r.centerX(), (target.getTop() + target.getBottom()) / 2f);
        touch(lv, MotionEvent.ACTION_UP, r.centerX(), (target.getTop() + target.getBottom()) / 2f);
    }

    /** The guide on first use, a drag to a new order, 保存 sends group/resort and the list shows the order. */
    @Test
    public void guideDragSaveAndListShowsOrder() {
        login("U1", "1");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "sick"));
        ListView groups = main.findViewById(R.id.listview);
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 4);
        main.findViewById(R.id.line_add).performClick();
        latestPopup().getContentView().findViewById(R.id.group_order).performClick();
        Intent i = nextStarted(main);
        GroupSortActivity sort = start(GroupSortActivity.class, i);

        // Calling onWindowFocusChanged(true) directly is what brings up the first guide popup.
        sort.onWindowFocusChanged(true);
        PopupWindow first = latestPopup();
        assertTrue(first.isShowing());
        first.getContentView().findViewById(R.id.iv_next).performClick();
        PopupWindow second = latestPopup();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        second.getContentView().findViewById(R.id.iv_know).performClick();
        // Closing the second guide stores "User_Guide" under USER_GUIDE_KEY.
        assertEquals("User_Guide", PreferenceUtils.get(sort, AppConstants.USER_GUIDE_KEY, ""));

        ListView lv = sort.findViewById(R.id.listview);
        // The rows start as 高血压, 糖尿病, 术后随访; moving row 0 onto row 2 gives 糖尿病, 术后随访, 高血压.
        drag(lv, 0, 2);
        assertEquals(Arrays.asList("糖尿病", "术后随访", "高血压"), column(lv, R.id.drag_list_item_text));

        sort.findViewById(R.id.line_save).performClick();
        waitFor(sort::isFinishing);
        assertEquals("分组排序成功", lastToast());
        // group_order follows the new positions: G3 (糖尿病) is 0, G4 (术后随访) is 1 and G2 (高血压) is 2.
        assertEquals(2, group("G2").getIntValue("group_order"));
        assertEquals(0, group("G3").getIntValue("group_order"));
        assertEquals(1, group("G4").getIntValue("group_order"));

        shadowOf(main).receiveResult(i, Activity.RESULT_OK, shadowOf(sort).getResultIntent());
        // The default group 我的关注 stays first, ahead of the sorted groups.
        waitFor(() -> column(groups, R.id.tv_group_name).equals(Arrays.asList("我的关注", "糖尿病", "术后随访", "高血压")));
    }

    /** Started without the list, the screen shows its empty state and 保存 just closes it. */
    @Test
    public void withoutListShowsEmptyState() {
        login("U1", "1");
        GroupSortActivity sort = start(GroupSortActivity.class, new Intent());
        // Started with an empty intent, the screen has no list extra and shows its empty state.
        assertEquals(View.VISIBLE, sort.findViewById(R.id.frame_null_state).getVisibility());
        touch(sort, sort.findViewById(R.id.line_save));
        assertTrue(sort.isFinishing());
    }
}
