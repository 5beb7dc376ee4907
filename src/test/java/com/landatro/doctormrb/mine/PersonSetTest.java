/*
 * Tests the mine tab of the main screen. Both tests start from preferences written by loggedIn,
 * then open MainActivity on the mine fragment. opened clicks one row and reads the class of the
 * screen it started; each call consumes one started intent, so the rows are checked one at a time,
 * in order. The first test also waits for the update check to set its preference flag before
 * tapping the update row.
 */
package com.landatro.doctormrb.mine;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.activity.mine.EditPasswordActivity;
import com.landatro.doctormrb.activity.mine.FeedbackActivity;
import com.landatro.doctormrb.activity.mine.MyDataActivity;
import com.landatro.doctormrb.activity.mine.SettingActivity;
import com.landatro.doctormrb.activity.mine.SickServiceActivity;
import com.landatro.doctormrb.activity.mine.SickServiceNullActivity;
import com.landatro.doctormrb.utils.AppCacheManager;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PersonSetTest extends MineTestBase {

    private static MainActivity mineTab() {
        return start(MainActivity.class, new Intent().putExtra("fragment", "mine"));
    }

    /**
     * Returns the class name of the screen the row started. The intent is consumed here, so the
     * next call sees only the next click's screen.
     */
    private static String opened(MainActivity main, int row) {
        main.findViewById(row).performClick();
        return nextStarted(main).getComponent().getClassName();
    }

    /** Name, server avatar and version; every row opens its screen; the update row reports the check. */
    @Test
    public void mineTabShowsDoctorAndOpensItsRows() {
        loggedIn("U1", "13800138000", "张明", "1");
        MainActivity main = mineTab();
        assertEquals("张明", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        // The shown version must match the application's versionName.
        assertEquals(MainApplication.versionName, ((TextView) main.findViewById(R.id.tv_versionName)).getText().toString());
        // Glide shows the server image (fading in over the layout's icon)
        final ImageView head = (ImageView) main.findViewById(R.id.head_img);
        // Either drawable type counts, because during a fade-in Glide can leave a
        // TransitionDrawable in place of its own.
        waitFor(() -> head.getDrawable() instanceof GlideDrawable || head.getDrawable() instanceof TransitionDrawable);

        assertEquals(SickServiceActivity.class.getName(), opened(main, R.id.rel_medical_service));
        assertEquals(MyDataActivity.class.getName(), opened(main, R.id.rel_my_data));
        // Tapping the avatar opens the same profile screen as the my-data row.
        assertEquals(MyDataActivity.class.getName(), opened(main, R.id.head_img));
        assertEquals(EditPasswordActivity.class.getName(), opened(main, R.id.rel_revise_password));
        assertEquals(FeedbackActivity.class.getName(), opened(main, R.id.rel_feedback));
        assertEquals(SettingActivity.class.getName(), opened(main, R.id.rel_setting));

        // the stand-in offers 2.0.0, which differs from the installed version
        waitFor(() -> (Boolean) PreferenceUtils.get(main, AppCacheManager.KEY_NEED_UPDATE, false));
        main.findViewById(R.id.ref_version_update).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must offer 立即更新, which appears only when an update is pending.
        assertNotNull(findByText(dialog.getWindow().getDecorView(), "立即更新"));
    }

    /** Without a real name the mobile is shown; with the service closed the row leads to SickServiceNull. */
    @Test
    public void mineTabFallsBackToMobileAndClosedService() {
        loggedIn("U2", "13900139000", "", "0");
        MainActivity main = mineTab();
        // An empty real name makes the tab show the mobile number instead.
        assertEquals("13900139000", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        // Open status 0 sends the service row to SickServiceNullActivity rather than
        // SickServiceActivity.
        assertEquals(SickServiceNullActivity.class.getName(), opened(main, R.id.rel_medical_service));
    }
}
