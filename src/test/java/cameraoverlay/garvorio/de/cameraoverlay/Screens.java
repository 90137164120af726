package cameraoverlay.garvorio.de.cameraoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.apache.cordova.CordovaHost;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Drives the two screens as a person would. Robolectric's camera delivers an empty picture:
 * PictureCamera makes it deliver a small JPEG.
 */
public class Screens {

    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /** The picture delivered last. */
        public static byte[] picture;

        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            picture = out.toByteArray();
            shutter.onShutter();
            jpeg.onPictureTaken(picture.clone(), camera);
        }
    }

    /** The intent that CameraOverlay.startCamera, called through the host with these options, starts. */
    public static Intent cameraIntent(CordovaHost host, String options) throws JSONException {
        host.call("CameraOverlay", "startCamera", "[" + options + "]");
        return shadowOf(host.activity).getNextStartedActivityForResult().intent;
    }

    /** Opens the screen that the manifest resolves the intent to; its window gets the focus as on a device. */
    public static CameraActivity openCamera(Intent intent) throws Exception {
        ActivityInfo screen = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        Class<? extends Activity> type = Class.forName(screen.name).asSubclass(Activity.class);
        return (CameraActivity) Robolectric.buildActivity(type, new Intent(intent)).setup().windowFocusChanged(true).get();
    }

    public static void click(Activity activity, String id) {
        activity.findViewById(new FakeR(activity).getId("id", id)).performClick();
    }

    /** Presses the shutter, waits its second, and opens the preview screen that it starts. */
    public static ImagePreviewActivity shoot(CameraActivity camera) {
        click(camera, "imageView_foto");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(camera).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ImagePreviewActivity.class, started).setup().get();
    }

    /** Hands what a finished screen set as its result to the screen that started it. */
    public static void handBack(Activity from, Activity to, Intent started) {
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
