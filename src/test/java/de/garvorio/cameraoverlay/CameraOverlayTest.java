/*
 * Calls the CameraOverlay plugin through a CordovaHost as the page would, and follows
 * startCamera's whole round: camera screen, shot, preview, save, and the result handed back to the
 * host activity. startCamera stores the intent it started in a field, because the final handBack
 * to the host must name that same intent. The answer carries the photo as its length and Base64,
 * and the saved file is gone afterwards. Leaving by exit gives an ERROR answer instead.
 */
package de.garvorio.cameraoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import java.io.File;

import cameraoverlay.garvorio.de.cameraoverlay.CameraActivity;
import cameraoverlay.garvorio.de.cameraoverlay.ImagePreviewActivity;
import cameraoverlay.garvorio.de.cameraoverlay.Screens;
import org.apache.cordova.CordovaHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.PictureCamera.class)
public class CameraOverlayTest {

    private final CordovaHost host = new CordovaHost();
    private Intent started;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void echoAnswersTheMessageAndRefusesAnEmptyOne() throws Exception {
        assertEquals("OK hello", host.call("CameraOverlay", "echo", "[\"hello\"]"));
        assertEquals("ERROR Expected one non-empty string argument.", host.call("CameraOverlay", "echo", "[\"\"]"));
    }

    /** Starts the camera screen as the page asks; the plugin puts the options into the intent. */
    private CameraActivity startCamera() throws Exception {
        started = Screens.cameraIntent(host, "{width: '800', height: '600', saveImage: false, disableImageOverlay: true}");
        // Each getBooleanExtra default is the opposite of the expected value, so a missing extra
        // fails the check.
        assertEquals("800", started.getStringExtra("IMAGE_WIDTH"));
        assertFalse(started.getBooleanExtra("SAVE_IMAGE", true));
        assertTrue(started.getBooleanExtra("DISABLE_IMAGE_OVERLAY", false));
        return Screens.openCamera(started);
    }

    @Test
    public void startCameraAnswersTheSavedPhotoAndDeletesItsFile() throws Exception {
        CameraActivity camera = startCamera();
        ImagePreviewActivity preview = Screens.shoot(camera);
        Screens.click(preview, "button_save");
        Screens.handBack(preview, camera, shadowOf(camera).getNextStartedActivityForResult().intent);
        String path = shadowOf(camera).getResultIntent().getStringExtra("CAMERA_OVERLAY_RESULT");
        // Only this hand-back lets the plugin see the path and send its answer to the host.
        Screens.handBack(camera, host.activity, started);

        byte[] picture = Screens.PictureCamera.picture;
        // CordovaHost renders the ARRAYBUFFER answer as length plus Base64, so both parts are
        // compared with the picture that PictureCamera delivered.
        assertEquals("OK " + picture.length + " bytes " + Base64.encodeToString(picture, Base64.NO_WRAP), host.answer());
        assertFalse(new File(path).exists());
    }

    @Test
    public void startCameraLeftWithExitAnswersAnError() throws Exception {
        CameraActivity camera = startCamera();
        Screens.click(camera, "button_exit");
        // No shot is taken; the host receives the camera screen's cancel directly.
        Screens.handBack(camera, host.activity, started);

        assertEquals("ERROR Error: Callback resultCode not OK! -1", host.answer());
    }
}
