/*
 * Checks MainActivity's tabs. The fragment extra chooses the first page. Clicking a tab layout
 * shows its fragment in fragment_container and turns that tab's text blue_color. Back gives an
 * exit toast instead of finishing. The second test drives the activity from pause through to
 * resume on the same instance and checks that the tabs reuse their fragments instead of adding new
 * ones. Both tests save uid U1 before starting.
 */
package com.landatro.doctormrb.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.fragment.InformationFragment;
import com.landatro.doctormrb.fragment.PersonSetFragment;
import com.landatro.doctormrb.fragment.SickFragment;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    /**
     * Returns the first fragment that is added, not hidden and placed in fragment_container, which
     * skips hidden tab pages kept in the manager. It returns null when none is shown.
     */
    private static Fragment shown(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden() && f.getId() == R.id.fragment_container) {
                return f;
            }
        }
        return null;
    }

    private static boolean marked(MainActivity activity, int textId) {
        // A tab counts as marked only when its text colour equals blue_color exactly.
        int blue = activity.getResources().getColor(R.color.blue_color);
        return ((TextView) activity.findViewById(textId)).getCurrentTextColor() == blue;
    }

    /** The fragment extra picks the first tab, the tabs switch pages and mark themselves, back asks once more. */
    @Test
    public void tabsSwitchPagesAndBackAsksAgain() {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.UID_KEY, "U1");
        MainActivity activity = start(MainActivity.class, new Intent().putExtra("fragment", "information"));
        assertTrue(shown(activity) instanceof InformationFragment);
        assertTrue(marked(activity, R.id.tab2_text));

        activity.findViewById(R.id.tab3_layout).performClick();
        waitFor(() -> shown(activity) instanceof PersonSetFragment);
        assertTrue(marked(activity, R.id.tab3_text));
        assertFalse(marked(activity, R.id.tab2_text));

        activity.findViewById(R.id.tab1_layout).performClick();
        waitFor(() -> shown(activity) instanceof SickFragment);
        assertTrue(marked(activity, R.id.tab1_text));
        assertFalse(marked(activity, R.id.tab3_text));

        // onKeyDown is called directly instead of dispatching a key, so only the activity's own
        // back handling runs. One press must toast and must not finish.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.exit_once_more), lastToast());
        assertFalse(activity.isFinishing());
    }

    /** After Home and back, a tab shows the page it had, and no second copy of it is added. */
    @Test
    public void tabsKeepTheirPagesAfterHome() {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.UID_KEY, "U1");
        // setup runs create, start and resume, and the controller is kept so the lifecycle can be
        // driven later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment", "sick")).setup();
        MainActivity activity = controller.get();
        Fragment sick = shown(activity);
        assertTrue(sick instanceof SickFragment);
        touch(activity, activity.findViewById(R.id.tab3_layout));
        waitFor(() -> shown(activity) instanceof PersonSetFragment);

        // Going Home and back is played as pause, stop, restart, start and resume on the same
        // instance.
        controller.pause().stop().restart().start().resume();
        touch(activity, activity.findViewById(R.id.tab1_layout));
        // assertSame demands the very same SickFragment instance, not a new one of the same class.
        assertSame(sick, shown(activity));
        int pages = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            pages += f.getId() == R.id.fragment_container ? 1 : 0;
        }
        // Only the groups and mine pages were ever opened. Two fragments in the container
        // therefore means neither tab added a second copy on return.
        assertEquals(2, pages);
    }
}
