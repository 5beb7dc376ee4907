/*
 * Tests the mine tab's service row, whose target screen depends on the open status saved in
 * preferences. serviceRow seeds the uid and status, builds MainActivity on the mine fragment,
 * clicks the row and returns the intent it started. The controller is kept in main so a test can
 * pause and stop the same activity while another screen runs, then resume it.
 * closedServiceOffersOpening feeds a server reply to the opening page through
 * OpenSickServiceActivityTest.page, then checks that the row routes differently after resume.
 */
package com.landatro.doctormrb.activity.mine;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.activity.OpenSickServiceActivity;
import com.landatro.doctormrb.activity.OpenSickServiceActivityTest;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class SickServiceActivityTest extends AppTestBase {

    /**
     * Set by serviceRow(uid, openStatus); serviceRow() with no arguments needs that call first, or
     * main is null.
     */
    private ActivityController<MainActivity> main;

    private Intent serviceRow(String uid, String openStatus) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtils.put(app, AppConstants.UID_KEY, uid);
        PreferenceUtils.put(app, AppConstants.OPEN_STATUS_KEY, openStatus);
        // The preferences are written before setup so MainActivity reads them while it is created
        // and resumed.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment", "mine")).setup();
        return serviceRow();
    }

    /** 云病历服务 on the mine tab. */
    private Intent serviceRow() {
        main.get().findViewById(R.id.rel_medical_service).performClick();
        // Returns the intent that was started without starting its activity; tests pass it to
        // start themselves.
        return nextStarted(main.get());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** With the service open, the mine tab shows the hospital, whose row opens its details. */
    @Test
    public void openServiceShowsHospitalAndDetails() {
        Application app = RuntimeEnvironment.getApplication();
        // The detail screen shows these saved values, so they are stored before any screen starts.
        PreferenceUtils.put(app, AppConstants.HOSPITAL_NAME_KEY, "市第一人民医院");
        PreferenceUtils.put(app, AppConstants.REAL_NAME_KEY, "张明");
        PreferenceUtils.put(app, AppConstants.PROFESSION_KEY, "主治医师");
        // Status "1" routes the row to SickServiceActivity; "0" (in the next test) routes it to
        // SickServiceNullActivity.
        Intent next = serviceRow("U1", "1");
        assertEquals(SickServiceActivity.class.getName(), next.getComponent().getClassName());
        SickServiceActivity service = start(SickServiceActivity.class, next);
        assertEquals("市第一人民医院", text(service, R.id.tv_hospital));

        service.findViewById(R.id.tv_hospital).performClick();
        OpenHospitslDetailActivity detail = start(OpenHospitslDetailActivity.class, nextStarted(service));
        assertEquals("市第一人民医院", text(detail, R.id.tv_hospital_name));
        assertEquals("张明", text(detail, R.id.tv_doctor_name));
        assertEquals("主治医师", text(detail, R.id.tv_profession));
    }

    /** Without the service, the mine tab offers 开通, which opens the open-service screen as from the service screen; once the page opens it, the tab's row leads to the service. */
    @Test
    public void closedServiceOffersOpening() throws Exception {
        Intent next = serviceRow("U2", "0");
        assertEquals(SickServiceNullActivity.class.getName(), next.getComponent().getClassName());
        SickServiceNullActivity none = start(SickServiceNullActivity.class, next);
        none.findViewById(R.id.btn_open).performClick();
        Intent open = nextStarted(none);
        assertEquals(OpenSickServiceActivity.class.getName(), open.getComponent().getClassName());
        // "mine" marks this entry point, as "regist" does in RegistActivityTest.
        assertEquals("mine", open.getStringExtra("sickService"));

        // Stopping main as if another screen covered it means the restart and resume below run its
        // return path again.
        main.pause().stop();
        OpenSickServiceActivity opening = start(OpenSickServiceActivity.class, open);
        // A reply with error_code "0" and a hospital's data completes the opening and leads on to
        // the service screen.
        OpenSickServiceActivityTest.page(opening, "{\"error_code\":\"0\",\"data\":{\"doctor_id\":\"D2\",\"hospital_no\":\"H002\",\"hospital_name\":\"市中医院\"}}");
        assertEquals(SickServiceActivity.class.getName(), nextStarted(opening).getComponent().getClassName());
        main.restart().resume();
        // The row now leads to the service screen without the preferences being reseeded by the
        // test, so the opening flow itself updated the status.
        assertEquals(SickServiceActivity.class.getName(), serviceRow().getComponent().getClassName());
    }
}
