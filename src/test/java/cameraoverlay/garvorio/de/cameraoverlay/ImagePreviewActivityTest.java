/*
 * Takes a picture through the camera screen with PictureCamera's small JPEG, opens the preview
 * screen that the camera screen starts, and checks what saving and cancelling hand back. The save
 * test runs once with saveImage false and once with true. Both rounds write the file under
 * /sdcard/DCIM/Camera and pass its path back through the camera screen, and only the second round
 * registers the path with the media scanner. Cancelling gives RESULT_CANCELED and leaves the
 * camera screen open.
 */
package cameraoverlay.garvorio.de.cameraoverlay;

import static cameraoverlay.garvorio.de.cameraoverlay.Screens.handBack;
import static cameraoverlay.garvorio.de.cameraoverlay.Screens.openCamera;
import static cameraoverlay.garvorio.de.cameraoverlay.Screens.shoot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CordovaHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.PictureCamera.class)
public class ImagePreviewActivityTest {

    private final CordovaHost host = new CordovaHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void saveWritesThePhotoAndTheCameraScreenHandsThePathOn() throws Exception {
        for (boolean saveImage : new boolean[]{false, true}) {
            // The scanner shadow's list of paths is static, so each round starts it empty before
            // checking it.
            ShadowMediaScannerConnection.reset();
            CameraActivity camera = openCamera(Screens.cameraIntent(host, "{width: '800', height: '600', saveImage: " + saveImage + "}"));
            ImagePreviewActivity preview = shoot(camera);
            ImageView shown = preview.findViewById(new FakeR(preview).getId("id", "imageView_takenImage"));
            // The preview screen decoded the JPEG into a bitmap, so the shown drawable holds one.
            assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
            Screens.click(preview, "button_save");

            assertTrue(preview.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
            String path = shadowOf(preview).getResultIntent().getStringExtra("CAMERA_OVERLAY_RESULT");
            File file = new File(path);
            try {
                assertEquals("/sdcard/DCIM/Camera", file.getParent());
                assertTrue(file.getName().matches("[^ :]+\\.jpg"));
                assertArrayEquals(Screens.PictureCamera.picture, Files.readAllBytes(file.toPath()));
                // The file is written in both rounds; saveImage decides only whether its path
                // reaches the media scanner.
                assertEquals(saveImage, ShadowMediaScannerConnection.getSavedPaths().contains(path));

                // The camera screen receives the preview's result as a device would deliver it,
                // then finishes with RESULT_OK and passes the same path on.
                handBack(preview, camera, shadowOf(camera).getNextStartedActivityForResult().intent);
                assertTrue(camera.isFinishing());
                assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
                assertEquals(path, shadowOf(camera).getResultIntent().getStringExtra("CAMERA_OVERLAY_RESULT"));
            } finally {
                // Deleted in finally so that a failed assertion leaves no file behind for the next
                // round.
                file.delete();
            }
        }
    }

    @Test
    public void cancelReturnsNoResultAndTheCameraScreenStaysOpen() throws Exception {
        CameraActivity camera = openCamera(Screens.cameraIntent(host, "{width: '800', height: '600'}"));
        ImagePreviewActivity preview = shoot(camera);
        Screens.click(preview, "button_cancel");

        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        handBack(preview, camera, shadowOf(camera).getNextStartedActivityForResult().intent);
        // After a cancel the camera screen stays open for another shot.
        assertFalse(camera.isFinishing());
    }
}
