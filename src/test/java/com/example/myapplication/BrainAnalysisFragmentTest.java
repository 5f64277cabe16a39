/*
 * Checks the brain analysis screen: analysing with no picture is refused, then a gallery picture
 * is loaded, sent to AiChatStub, which replies with its size, and the reply is forwarded to the
 * device. The loaded picture must still show after leaving and re-entering the screen. A second
 * test grants the camera permission and loads a photo written where the camera would put it.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

public class BrainAnalysisFragmentTest extends AppTestBase {

    /**
     * Writes a blank PNG of the given size, creating the parent folder because the camera photo
     * goes into a subfolder of the cache.
     */
    private void writePicture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void galleryPictureIsAnalysedAndReplySentToPc() throws Exception {
        connect();
        click(R.id.btn_nav_brain);
        click(R.id.btn_bra_analyze);
        assertEquals("未检测到图片，请选一张图再分析", text(R.id.tv_bra_status));

        File picture = new File(activity.getCacheDir(), "gallery.png");
        writePicture(picture, 64, 48);
        click(R.id.btn_bra_gallery);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        assertTrue(text(R.id.tv_bra_status).contains("已载入图片"));

        click(R.id.btn_bra_analyze);
        waitUntil(() -> text(R.id.tv_bra_status).equals("回复完成"));
        // The stub decodes the image from its data URL and reports its size, so 64 × 48 here
        // matches the picture written above.
        assertTrue(text(R.id.tv_bra_result).endsWith("图片大小：64 × 48 像素。"));
        click(R.id.btn_bra_send_direct);
        // The reply reaches the device as separate lines: the echo of the fixed prompt, then the
        // size line, then "^ENTER".
        assertTrue(received().startsWith("你发来了"));
        assertEquals("图片大小：64 × 48 像素。", received());
        assertEquals("^ENTER", received());

        // Leaving and returning detaches and re-attaches the screen, which rebuilds its views, yet
        // the picture must still be shown.
        click(R.id.btn_nav_main);
        click(R.id.btn_nav_brain);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_bra_placeholder).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_bra_image)).getDrawable());
    }

    @Test
    public void cameraAsksPermissionThenLoadsPhoto() throws Exception {
        click(R.id.btn_nav_brain);
        click(R.id.btn_bra_camera);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = activity.brainFragment.imageUri;
        // Plays the camera app's part by writing a picture at the cache path named by the Uri the
        // screen handed to the camera.
        writePicture(new File(new File(activity.getCacheDir(), "images"), photo.getLastPathSegment()), 40, 30);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertTrue(text(R.id.tv_bra_status).contains("已载入图片"));
        assertNotNull(activity.brainFragment.imageBase64);
    }
}
