/*
 * Checks changing the doctor's avatar from the profile screen. The photo popup offers camera or
 * album, and both lead to ImageCropActivity, which starts the capture or pick intent and returns
 * the cropped file path as "image-path". The tests act as the outside app by writing a JPEG where
 * the intent points and feeding results back with receiveResult. returnTo then passes each
 * screen's result to the screen that started it. Legacy graphics mode is used because its bitmap
 * shadows record their source file, which shownFile reads.
 */
package com.landatro.doctormrb.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.activity.mine.MyDataActivity;
import com.landatro.doctormrb.imagezoomcrop.ImageCropActivity;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Legacy graphics: shown bitmaps tell the file they were decoded from. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AvatarTest extends MineTestBase {

    @Before
    public void grant() {
        // Runs before each test and grants the application storage read and camera permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** A real JPEG, as the camera app or the gallery holds it. */
    static File jpeg(File file, int w, int h) throws IOException {
        // Creates any missing parent folders, since the target can sit in a directory that does
        // not exist yet.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.ORANGE);
        // Only the left half is filled orange and the rest stays black, so the image is not a
        // single colour.
        g.fillRect(0, 0, w / 2, h);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Kept from chooseAvatar so the crop result can be returned against the intent that started
     * the crop screen.
     */
    private Intent cropStart;

    /** Taps the avatar and picks camera or album in the photo popup; follows to the crop screen. */
    private ImageCropActivity chooseAvatar(MyDataActivity data, int option) {
        data.findViewById(R.id.head_img).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(option).performClick();
        cropStart = nextStarted(data);
        assertEquals(ImageCropActivity.class.getName(), cropStart.getComponent().getClassName());
        return start(ImageCropActivity.class, cropStart);
    }


    /** From the mine tab, a camera photo is cropped, uploaded as head_icon and shown on both screens. */
    @Test
    public void cameraPhotoBecomesTheAvatar() throws Exception {
        // U2 has no server avatar yet, so no image load races the new one
        loggedIn("U2", "13900139000", "", "0");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "mine"));
        main.findViewById(R.id.head_img).performClick();
        Intent profile = nextStarted(main);
        MyDataActivity data = start(MyDataActivity.class, profile);
        // Waits for the profile to load; tv_name shows 请填写 when the doctor has no name.
        waitFor(() -> "请填写".equals(MyDataTest.text(data, R.id.tv_name)));
        ImageCropActivity crop = chooseAvatar(data, R.id.tv_camera);

        Intent capture = nextStarted(crop);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 1200×900 JPEG is written at the output Uri's path, and the result carries no data
        // because the file already holds the photo.
        jpeg(new File(out.getPath()), 1200, 900);
        shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
        crop.findViewById(R.id.btn_crop_confirm).performClick();
        // This path later shows up in preferences and as the source file of both shown bitmaps.
        String path = shadowOf(crop).getResultIntent().getStringExtra("image-path");
        returnTo(data, cropStart, crop);

        waitFor(() -> "上传头像成功".equals(lastToast()));
        String icon = MyDataTest.doctor("U2").getString("head_icon");
        // The stored head_icon starts with head_ and the uid, and ends in .jpg.
        assertTrue(icon, icon.startsWith("head_U2_") && icon.endsWith(".jpg"));
        assertEquals(path, PreferenceUtils.get(data, "userIconPath", ""));
        assertEquals(path, shownFile(data.findViewById(R.id.head_img)));

        data.findViewById(R.id.title_btn_left).performClick();
        returnTo(main, profile, data);
        // Leaving the profile returns isEdit true, after which the mine tab shows the same file.
        assertTrue(shadowOf(data).getResultIntent().getBooleanExtra("isEdit", false));
        assertEquals(path, shownFile(main.findViewById(R.id.head_img)));
    }

    private static String shownFile(android.view.View image) {
        return shadowOf(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap()).getCreatedFromPath();
    }

    /** A cancelled album pick comes back as error_msg and changes nothing; a picked file is cropped to a square. */
    @Test
    public void albumPickFailsOrCrops() throws Exception {
        loggedIn("U1", "13800138000", "张明", "1");
        MyDataActivity data = MyDataTest.openProfile("张明");
        ImageCropActivity crop = chooseAvatar(data, R.id.tv_photo);
        Intent pick = nextStarted(crop);
        // A cancelled pick: the profile toasts the returned message, and head_icon and
        // userIconPath stay unchanged.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_CANCELED, null);
        returnTo(data, cropStart, crop);
        assertEquals("已取消选择图片", lastToast());
        assertEquals("head.png", MyDataTest.doctor("U1").getString("head_icon"));
        assertEquals("", PreferenceUtils.get(data, "userIconPath", ""));

        crop = chooseAvatar(data, R.id.tv_photo);
        pick = nextStarted(crop);
        // The picked image is 300×500; cropping to a square keeps the shorter side, so the result
        // is 300×300.
        File picked = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"), 300, 500);
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop.findViewById(R.id.btn_crop_confirm).performClick();
        android.graphics.Bitmap square = android.graphics.BitmapFactory.decodeFile(
                shadowOf(crop).getResultIntent().getStringExtra("image-path"));
        assertEquals(300, square.getWidth());
        assertEquals(300, square.getHeight());
    }
}
