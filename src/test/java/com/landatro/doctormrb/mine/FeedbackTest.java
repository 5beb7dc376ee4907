/*
 * Drives the feedback screen under Robolectric: typing text, adding photos through the camera and
 * album screens, removing photos, and either submitting or leaving. Every hop to another screen
 * follows the same order: a tap, nextStarted to capture the intent, start to build the target
 * screen, then returnTo to hand its result back to the caller. The helpers read the photo grid,
 * whose last adapter position holds the add cell, so photoCells and cell together locate both the
 * photos and the add button. Results are checked on screen (toasts, cell counts, finishing) and in
 * the server state that the submit writes to.
 */
package com.landatro.doctormrb.mine;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.mine.FeedbackActivity;
import com.landatro.doctormrb.activity.mine.photo.CameraActivity;
import com.landatro.doctormrb.activity.mine.photo.PhotoScanActivity;
import com.landatro.doctormrb.activity.mine.photo.PhotosActivity;
import com.landatro.doctormrb.activity.mine.photo.PhotosListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Base64;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: texts are drawn, and so touched, at their real width. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest extends MineTestBase {

    /**
     * Runs before each test. It grants storage and camera permissions and reports a camera feature
     * so the photo paths are not refused. It then logs in doctor U1, whose id the submit test
     * later expects in the stored feedback.
     */
    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        loggedIn("U1", "13800138000", "张明", "1");
    }

    /** The grid cell at position, after laying out the screen. */
    private static View cell(Activity a, int position) {
        // Runs pending main-thread work so the grid has laid out its children; before that,
        // getChildAt can return null.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) a.findViewById(R.id.gv_photos);
        // Only visible cells have child views, so the adapter position is shifted by the first
        // visible one. For example, position 3 with first visible 2 is child 1; a cell scrolled
        // off screen yields null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static int photoCells(FeedbackActivity fb) {
        // The adapter holds one extra trailing cell for adding, so it is left out of the count.
        // With one photo the count is 2, and the add cell sits at position 1, which is what
        // addPhoto taps.
        return ((GridView) fb.findViewById(R.id.gv_photos)).getAdapter().getCount() - 1;
    }

    /** Taps the add cell and an option of the photo popup; returns what the feedback screen started. */
    private static Intent addPhoto(FeedbackActivity fb, int option) {
        // The add cell's adapter position equals the photo count, because it follows the last
        // photo.
        touch(fb, cell(fb, photoCells(fb)).findViewById(R.id.iv_scale_preview));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // option is the id of a view in the popup; the tests pass tv_camera or tv_photo.
        popup.getContentView().findViewById(option).performClick();
        return nextStarted(fb);
    }

    /**
     * Like nextStarted, but also fails unless the started screen is of the given class.
     */
    private static Intent next(Activity a, Class<?> type) {
        Intent started = nextStarted(a);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return started;
    }


    /** Text (emoji dropped), a camera photo and two album photos, one deleted in preview and one in the grid; 提交 stores it all. */
    @Test
    public void feedbackWithPhotosIsSubmitted() throws Exception {
        // Two images in DCIM give the album a DCIM folder with exactly two photos to pick.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        AvatarTest.jpeg(new File(dcim, "a.jpg"), 400, 300);
        AvatarTest.jpeg(new File(dcim, "b.jpg"), 400, 300);
        FeedbackActivity fb = start(FeedbackActivity.class, new Intent());
        EditText content = (EditText) fb.findViewById(R.id.et_feedback_content);
        // The trailing surrogate pair is an emoji. The field must drop it and toast, leaving only
        // the Chinese text.
        content.setText("报告加载慢\uD83D\uDE00");
        assertEquals("报告加载慢", content.getText().toString());
        assertEquals("不支持输入表情", lastToast());

        Intent camera = addPhoto(fb, R.id.tv_camera);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        CameraActivity cam = start(CameraActivity.class, camera);
        Intent capture = nextStarted(cam);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes an image at the path the capture intent asked for, as a camera app would, before
        // reporting RESULT_OK. Without a file there, the camera screen has nothing to return.
        AvatarTest.jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480);
        shadowOf(cam).receiveResult(capture, Activity.RESULT_OK, null);
        // Must come after receiveResult, since returnTo asserts that the camera screen has already
        // finished.
        returnTo(fb, camera, cam);
        assertEquals(1, photoCells(fb));

        Intent album = addPhoto(fb, R.id.tv_photo);
        assertEquals(PhotosActivity.class.getName(), album.getComponent().getClassName());
        PhotosActivity photos = start(PhotosActivity.class, album);
        // The left title button leads from the photo grid to the folder list.
        touch(photos, photos.findViewById(R.id.title_tv_left));
        Intent folders = next(photos, PhotosListActivity.class);
        PhotosListActivity list = start(PhotosListActivity.class, folders);
        ListView rows = (ListView) list.findViewById(R.id.lv_photos_list);
        // Clicks every row whose filename is DCIM. A missing row clicks nothing, and the later
        // count check then fails.
        for (int i = 0; i < rows.getCount(); i++) {
            if ("DCIM".equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("filename"))) {
                rows.performItemClick(null, i, i);
            }
        }
        returnTo(photos, folders, list);
        // Selects both DCIM photos, then confirms with the right title button.
        cell(photos, 0).performClick();
        cell(photos, 1).performClick();
        photos.findViewById(R.id.title_tv_right).performClick();
        returnTo(fb, album, photos);
        // 3 = 1 camera photo + 2 album photos.
        assertEquals(3, photoCells(fb));

        ImageView thumb = cell(fb, 1).findViewById(R.id.iv_scale_preview);
        // The touch needs a laid-out, loaded thumbnail; touching a zero-height view would miss it.
        waitFor(() -> thumb.getHeight() > 0 && thumb.getDrawable() != null);
        touch(fb, thumb);
        Intent preview = next(fb, PhotoScanActivity.class);
        PhotoScanActivity scan = start(PhotoScanActivity.class, preview);
        scan.findViewById(R.id.tv_photo_scan_delete).performClick();
        scan.findViewById(R.id.iv_photo_scan_back).performClick();
        returnTo(fb, preview, scan);
        // Deleting in preview and going back drops one photo: 3 becomes 2.
        assertEquals(2, photoCells(fb));
        // long press turns on delete mode; the cross removes that photo
        cell(fb, 0).findViewById(R.id.iv_scale_preview).performLongClick();
        cell(fb, 0).findViewById(R.id.iv_delete_preview).performClick();
        assertEquals(1, photoCells(fb));

        // The right title button submits; success is shown asynchronously, hence the wait on the
        // toast.
        fb.findViewById(R.id.title_tv_right).performClick();
        waitFor(() -> "提交成功".equals(lastToast()));
        assertTrue(fb.isFinishing());
        JSONArray stored = server.state().getJSONArray("feedback");
        // The newest entry is the last one, since earlier tests may have stored feedback already.
        JSONObject last = stored.getJSONObject(stored.size() - 1);
        assertEquals("U1", last.getString("uid"));
        assertEquals("报告加载慢", last.getString("content"));
        // Two photos were removed, so only one of the three reaches the server.
        assertEquals(1, last.getJSONArray("files").size());
        for (Object f : last.getJSONArray("files")) {
            // Every stored file must be base64 text whose first decoded byte is 0xff. Text that is
            // not base64 makes decode throw, which also fails the test.
            assertEquals(0xff, Base64.getDecoder().decode((String) f)[0] & 0xff);
        }
    }

    /** Empty feedback is refused; leaving with typed text by the back arrow asks first, 取消 stays and 确定 leaves. */
    @Test
    public void emptyFeedbackRefusedAndUnsentTextAsks() {
        // The count before this test lets the final check prove that nothing was submitted,
        // whatever earlier tests stored.
        int before = server.state().getJSONArray("feedback").size();
        FeedbackActivity fb = start(FeedbackActivity.class, new Intent());
        // Submitting with empty content must only toast; the screen stays open.
        fb.findViewById(R.id.title_tv_right).performClick();
        assertEquals("请填写意见反馈内容", lastToast());
        assertFalse(fb.isFinishing());

        ((EditText) fb.findViewById(R.id.et_feedback_content)).setText("建议");
        // With unsent text, the back arrow asks before leaving instead of finishing.
        touch(fb, fb.findViewById(R.id.title_btn_left));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(findByText(ask.getWindow().getDecorView(), "您的意见反馈还没有提交，确定要返回吗？") != null);
        // 取消 closes the question and keeps the screen open.
        findByText(ask.getWindow().getDecorView(), "取消").performClick();
        assertFalse(fb.isFinishing());
        // The dialog must be opened again, because 取消 closed the first one.
        touch(fb, fb.findViewById(R.id.title_btn_left));
        findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertTrue(fb.isFinishing());
        // Leaving by 确定 discards the text, so the stored feedback count is unchanged.
        assertEquals(before, server.state().getJSONArray("feedback").size());
    }
}
