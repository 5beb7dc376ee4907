/*
 * Checks the order of analytics events recorded in MobclickAgent.events. The list is cleared first
 * so that only the events from one setup and pause of MainActivity on the mine tab are compared.
 */
package com.landatro.doctormrb.base;

import android.content.Intent;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class AnalyticsTest extends AppTestBase {

    /** The activity and its shown fragment report their page start on resume and their page end on pause. */
    @Test
    public void pagesReportStartAndEnd() {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.UID_KEY, "U1");
        MobclickAgent.events.clear();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment", "mine")).setup();
        main.pause();
        // On resume, the activity's pageStart comes before its resume event and the fragment's
        // pageStart after; on pause, the fragment ends first, then the activity page, then the
        // pause event.
        assertEquals(Arrays.asList("pageStart:activity.MainActivity", "resume:MainActivity", "pageStart:PersonSetFragment",
                "pageEnd:PersonSetFragment", "pageEnd:activity.MainActivity", "pause:MainActivity"), MobclickAgent.events);
    }
}
