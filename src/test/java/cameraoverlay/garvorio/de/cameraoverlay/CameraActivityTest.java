/*
 * Drives CameraActivity under Robolectric from the intent that the CameraOverlay plugin starts
 * through a CordovaHost. The tests check its picture-size choice, letterboxing, preview start,
 * camera release on pause, buttons and delayed shutter. Each test opens its own screens with fresh
 * options, and the host is closed after each test. Views and mipmaps are found by name through
 * FakeR, so the checks do not depend on the R class's package. Screens.PictureCamera supplies a
 * real JPEG where a shot is needed, and NoCamera makes Camera.open fail.
 */
package cameraoverlay.garvorio.de.cameraoverlay;

import static cameraoverlay.garvorio.de.cameraoverlay.Screens.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.apache.cordova.CordovaHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private final CordovaHost host = new CordovaHost();

    @After
    public void close() {
        host.close();
    }

    /**
     * Width and height go in as strings inside an object literal, as the page passes them:
     * open("600", "450") sends {width: '600', height: '450'}.
     */
    private CameraActivity open(String width, String height) throws Exception {
        return Screens.openCamera(Screens.cameraIntent(host, "{width: '" + width + "', height: '" + height + "'}"));
    }

    private static View view(Activity activity, String id) {
        return activity.findViewById(new FakeR(activity).getId("id", id));
    }

    /** Whether the ImageView with this id shows the mipmap of this name. */
    private static boolean shows(Activity activity, String id, String mipmap) {
        ImageView view = (ImageView) view(activity, id);
        // Robolectric's drawable shadow remembers the resource id it was created from, and
        // comparing that id with the mipmap's id tells which icon the button shows.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == new FakeR(activity).getId("mipmap", mipmap);
    }

    @Test
    public void opensTheCameraWithItsPictureSizeLetterboxedAndTheMask() throws Exception {
        CameraActivity activity = open("600", "450");

        // The screen got through setup without closing itself; closesWhenNoCameraCanBeOpened
        // checks the opposite case.
        assertFalse(activity.isFinishing());
        // No 600x450 picture size: the same-ratio sizes wider than the request win, the widest last.
        assertEquals("800x600", activity.imageWidth + "x" + activity.imageHeight);
        // The 4:3 preview size 320x240 on the 320x470 screen: 115 px above and below.
        assertEquals(320, activity.camera.getParameters().getPreviewSize().width);
        View preview = view(activity, "preview");
        // The four paddings are joined into one string so that a mismatch shows all of them. The
        // 320x240 preview already fills the 320 px width, so the side padding is 0. The spare
        // height is 470 - 240 = 230 px, which splits into 115 at the top and 115 at the bottom.
        assertEquals("0 115 0 115", preview.getPaddingLeft() + " " + preview.getPaddingTop() + " "
                + preview.getPaddingRight() + " " + preview.getPaddingBottom());
        // The live picture starts on the layout's SurfaceView once its surface is there.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view(activity, "CameraOverlayFragment")).getFakeSurfaceHolder();
        // The fake holder never creates its surface by itself. Calling surfaceCreated on every
        // callback registered with it is what lets the preview start.
        holder.getCallbacks().forEach(callback -> callback.surfaceCreated(holder));
        assertTrue(shadowOf(activity.camera).isPreviewing());
        // The camera must draw into this very holder, not into the holder of some other
        // SurfaceView.
        assertSame(holder, shadowOf(activity.camera).getPreviewDisplay());
        assertEquals(View.VISIBLE, view(activity, "overlay_layout").getVisibility());
        assertTrue(shows(activity, "button_showMask", "mask_on"));

        // With disableImageOverlay true, the mask layout is GONE rather than INVISIBLE, so it
        // takes no space.
        CameraActivity withoutMask = Screens.openCamera(
                Screens.cameraIntent(host, "{width: '800', height: '600', disableImageOverlay: true}"));
        assertEquals(View.GONE, view(withoutMask, "overlay_layout").getVisibility());
    }

    @Test
    public void pictureSizeRuleKeepsAnExactSizeAndFallsBackToAnotherRatio() throws Exception {
        // 640x480 is offered as it is, so it is kept and not replaced by a larger size.
        CameraActivity exact = open("640", "480");
        assertEquals("640x480", exact.imageWidth + "x" + exact.imageHeight);
        // No 3:1 size: of the other ratios, the last one wider than the request.
        CameraActivity otherRatio = open("300", "100");
        assertEquals("800x600", otherRatio.imageWidth + "x" + otherRatio.imageHeight);
        // Both 0: the camera's first size.
        CameraActivity none = open("0", "0");
        assertEquals("320x240", none.imageWidth + "x" + none.imageHeight);
    }

    @Test
    public void pausedScreenLetsGoOfTheCameraAndTakesItBackOnResume() throws Exception {
        // Focus changes are driven by hand alongside pause and resume, because the screen's camera
        // handling follows focus as well as the lifecycle.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
                Screens.cameraIntent(host, "{width: '800', height: '600'}")).setup().windowFocusChanged(true);
        // Kept before pausing, because resume puts a camera in the field again and the release
        // check must look at the old one.
        Camera first = controller.get().camera;
        controller.pause().windowFocusChanged(false);
        assertTrue(shadowOf(first).isReleased());

        controller.resume().windowFocusChanged(true);
        // Back in focus, the preview size is set and the live picture runs again.
        assertFalse(shadowOf(controller.get().camera).isReleased());
        assertTrue(shadowOf(controller.get().camera).isPreviewing());
    }

    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void closesWhenNoCameraCanBeOpened() throws Exception {
        // Not made visible: a finished screen's window never gets the focus.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                Screens.cameraIntent(host, "{width: '800', height: '600'}")).create().start().resume().get();
        // The screen closes itself on that failure instead of letting the exception out, so the
        // controller still returns an activity, and it is finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void maskButtonHidesAndShowsTheOverlay() throws Exception {
        CameraActivity activity = open("800", "600");
        // Each click toggles the overlay and its icon together, and a second click restores both.
        click(activity, "button_showMask");
        assertEquals(View.GONE, view(activity, "overlay_layout").getVisibility());
        assertTrue(shows(activity, "button_showMask", "mask_off"));
        click(activity, "button_showMask");
        assertEquals(View.VISIBLE, view(activity, "overlay_layout").getVisibility());
        assertTrue(shows(activity, "button_showMask", "mask_on"));
    }

    @Test
    public void flashButtonSwitchesFlashOffAndOn() throws Exception {
        CameraActivity activity = open("800", "600");
        // Two presses give off and then on, which matches a toggle that starts at on.
        click(activity, "button_changeFlashMode");
        assertEquals("off", activity.camera.getParameters().getFlashMode());
        assertTrue(shows(activity, "button_changeFlashMode", "flash_off"));
        click(activity, "button_changeFlashMode");
        assertEquals("on", activity.camera.getParameters().getFlashMode());
        assertTrue(shows(activity, "button_changeFlashMode", "flash_on"));
    }

    @Test
    @Config(shadows = Screens.PictureCamera.class)
    public void shutterTakesThePictureOneSecondLaterAndOpensThePreview() throws Exception {
        CameraActivity activity = open("800", "600");
        // The shutter and exit buttons are disabled and the progress layout is shown at once, so
        // neither button can be pressed while the picture is pending.
        click(activity, "imageView_foto");
        assertFalse(activity.fotoButton.isClickable());
        assertFalse(activity.exitButton.isClickable());
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        // Robolectric's main looper runs delayed tasks only when idled. At 999 ms the shot is just
        // short of its second, and the next 1 ms reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImagePreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CameraActivity.REQUEST_CODE, started.requestCode);
        // PictureCamera keeps its own array and hands the screen a clone, so equal arrays show
        // that the bytes came through DataHolder unchanged.
        assertArrayEquals(Screens.PictureCamera.picture, CameraActivity.DataHolder.getInstance().getData());
        Camera.Size pictureSize = activity.camera.getParameters().getPictureSize();
        // The 800x600 size chosen from the request is the one set on the camera for the shot.
        assertEquals("800x600", pictureSize.width + "x" + pictureSize.height);
        assertTrue(activity.fotoButton.isClickable());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());

        // Back within the second: the closed screen takes no picture.
        ActivityController<CameraActivity> closed = Robolectric.buildActivity(CameraActivity.class, activity.getIntent()).setup();
        click(closed.get(), "imageView_foto");
        closed.get().onBackPressed();
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(closed.get()).peekNextStartedActivityForResult());
    }

    @Test
    public void exitButtonClosesWithResultCanceled() throws Exception {
        CameraActivity activity = open("800", "600");
        // Exit finishes with RESULT_CANCELED; CameraOverlayTest shows that the plugin turns this
        // into an error answer.
        click(activity, "button_exit");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
