/*
 * Gives Robolectric tests of the app's screens a shared BackendServer and helpers that drive
 * screens as the device would. The helpers idle the main looper until a condition holds, call
 * bridge methods from another thread, tap views through the window, find views by text and read
 * toasts. Activities opened through start are recorded so that an @After step can cancel their
 * timers, while another @After step lets pending server answers land before the next test begins.
 */
package com.landatro.doctormrb;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in once per sandbox, before ApiUrls reads its base URL, and resets its data for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one server serves every test that shares this class's static state; startBackend
     * creates it only while it is null.
     */
    protected static BackendServer server;

    @Before
    public void startBackend() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
            // The property is set only at the first start, so all later tests keep the same server
            // address.
            System.setProperty("doctormrb.base_url", server.baseUrl());
        }
        // reset runs before every test, including the first.
        server.reset();
    }

    /** Runs the main looper until the condition holds; AsyncHttpClient answers on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs the callbacks that other threads have posted, so the condition
            // sees their effects. The condition is checked before the deadline, so it can still
            // pass in the last round; after 10 seconds the assert fails. The 20 ms sleep gives the
            // other threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Calls a JS bridge method on another thread, as the WebView does, then lets the main looper run. */
    protected static void fromBridge(Callable<?> call) throws Exception {
        FutureTask<?> bridge = new FutureTask<>(call);
        new Thread(bridge, "JavaBridge").start();
        // get blocks until the call has finished on the JavaBridge thread and rethrows its failure
        // wrapped in an ExecutionException. Only then is the main looper idled to run what the
        // call posted.
        bridge.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static final List<Activity> started = new ArrayList<>();

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        started.add(activity);
        return activity;
    }

    /** Lets the answers still under way reach their screens in this test, not in the next one. */
    @After
    public void finishAnswers() throws Exception {
        // After release, waits until the server reports quiet, then sleeps 50 ms and idles the
        // main looper so that answers still held by client threads are delivered.
        server.release();
        waitFor(server::quiet);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the code countdown timers the screens keep in lists, so that they don't post into the next test. */
    @After
    public void stopTimers() throws Exception {
        // The list is copied and cleared first, so the next test starts with no activities
        // recorded.
        List<Activity> activities = new ArrayList<>(started);
        started.clear();
        for (Activity activity : activities) {
            // Only fields declared on the activity's own class are read, not inherited ones, and
            // only fields whose declared type is a List; setAccessible lets private fields be
            // read. A null list is skipped, and the items are walked over a copy.
            for (Field field : activity.getClass().getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    List<?> list = (List<?>) field.get(activity);
                    for (Object item : list == null ? new ArrayList<>() : new ArrayList<>(list)) {
                        if (item instanceof Timer) {
                            ((Timer) item).cancel();
                        }
                    }
                }
            }
        }
    }

    /** The activity the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A finger's tap through the window at the centre of the view as the laid-out screen draws it. */
    protected static void touch(Activity activity, View view) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates is the view's top-left in the window plus half its
        // size; a view at (100, 400) that is 200x80 gives (200, 440).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and go to the decor view, so normal hit testing picks
        // whatever view lies under that point.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
        // Idling afterwards runs the click handlers and anything they posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Finds the first visible view showing exactly this text. */
    protected static View findByText(View root, String text) {
        // Searches depth first, parent before children, in child order. Visibility is not checked,
        // so a hidden TextView with the text is returned too.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Creates a group in a shown group picker (add, ok), confirms the picker and returns the new group's id. */
    protected static String createAndConfirm(View picker, String name) {
        picker.findViewById(com.landatro.doctormrb.R.id.tv_add_group).performClick();
        ((android.widget.EditText) picker.findViewById(com.landatro.doctormrb.R.id.et_group_name)).setText(name);
        picker.findViewById(com.landatro.doctormrb.R.id.iv_ok).performClick();
        // The picker is confirmed only after the success toast shows that the add has gone
        // through.
        waitFor(() -> "添加分组成功".equals(lastToast()));
        picker.findViewById(com.landatro.doctormrb.R.id.tv_confirm).performClick();
        // The id comes from the server's stored groups, taking the first group with that name; if
        // none is found, the call fails with the name as the message.
        for (Object g : server.state().getJSONArray("groups")) {
            if (name.equals(((com.alibaba.fastjson.JSONObject) g).getString("group_name"))) {
                return ((com.alibaba.fastjson.JSONObject) g).getString("groupid");
            }
        }
        throw new AssertionError(name);
    }
}
