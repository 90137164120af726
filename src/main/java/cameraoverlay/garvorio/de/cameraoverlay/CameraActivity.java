/*
 * Runs a full-screen camera screen that captures a photo at a requested size, with an optional
 * overlay drawn on top of the preview. onCreate reads the target size and flags from the launching
 * intent. onResume opens the camera and adjusts the size to one the device supports.
 * onWindowFocusChanged then pads the preview to that size's aspect ratio. A capture stores the
 * JPEG bytes in the shared DataHolder, opens ImagePreviewActivity for a result, and passes that
 * result back to this activity's caller as CAMERA_OVERLAY_RESULT.
 */
package cameraoverlay.garvorio.de.cameraoverlay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.List;

public class CameraActivity extends Activity {

    /**
     * Null from onPause until the next onResume, and also when opening fails; null-checked in
     * onResume, the focus handler, the delayed capture and startAutoFocus.
     */
    Camera camera;
    Preview preview;
    Activity context;
    ProgressBar progressLayout;

    private static FakeR fakeR;
    ImageView fotoButton;
    ImageView exitButton;

    /**
     * Both flags are static and are set again from the extras on each onCreate;
     * ImagePreviewActivity reads savePhotoToGallery directly.
     */
    public static boolean savePhotoToGallery = false;
    public static boolean disableImageOverlay = false;

    /**
     * Starts as the size requested in the extras, and setSupportedPictureResolution may replace it
     * with a supported picture size on each resume.
     */
    int imageWidth;
    int imageHeight;

    /**
     * Pairs the startActivityForResult call for the preview screen with the check in
     * onActivityResult.
     */
    public static final int REQUEST_CODE = 501337887;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fakeR = new FakeR(this);
        // Layout, view and drawable ids are looked up through fakeR by resource type and name, not
        // through generated R constants.
        setContentView(fakeR.getId("layout", "activity_camera"));
        context = this;

        fotoButton = (ImageView) findViewById(fakeR.getId("id", "imageView_foto"));
        exitButton = (ImageView) findViewById(fakeR.getId("id", "button_exit"));
        progressLayout = (ProgressBar) findViewById(fakeR.getId("id", "progress_layout"));

        preview = new Preview(this, (SurfaceView) findViewById(fakeR.getId("id", "CameraOverlayFragment")));
        final FrameLayout frame = (FrameLayout) findViewById(fakeR.getId("id", "preview"));
        preview.setKeepScreenOn(true);
        frame.addView(preview);

        Intent intentCaptureImage = getIntent();
        // Both extras must be present as decimal strings, since parseInt throws on null or
        // non-numeric text; passing "0" for both lets setSupportedPictureResolution take the first
        // supported size.
        imageWidth = Integer.parseInt(intentCaptureImage.getStringExtra("IMAGE_WIDTH"));
        imageHeight = Integer.parseInt(intentCaptureImage.getStringExtra("IMAGE_HEIGHT"));
        savePhotoToGallery = intentCaptureImage.getBooleanExtra("SAVE_IMAGE", false);
        disableImageOverlay = intentCaptureImage.getBooleanExtra("DISABLE_IMAGE_OVERLAY", false);
        RelativeLayout maskView = (RelativeLayout) findViewById(fakeR.getId("id", "overlay_layout"));
        // Sets the overlay's starting state and its button icon; showMask toggles both later.
        if (disableImageOverlay) {
            maskView.setVisibility(View.GONE);
        } else {
            ImageView buttonMask = (ImageView) findViewById(fakeR.getId("id", "button_showMask"));
            maskView.setVisibility(View.VISIBLE);
            buttonMask.setImageResource(fakeR.getId("mipmap", "mask_on"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is released in onPause and onDestroy. This check therefore opens it again
        // each time the screen comes back, e.g. from the preview.
        if (camera == null) {
            try {
                camera = Camera.open(); // attempt to get a Camera instance
            } catch (RuntimeException e) {
                Log.d("Camera error!", e.getMessage());
            }
            if (camera != null) {
                camera.startPreview();
                // On a camera error the dead instance is released and a fresh one is opened into
                // the field and handed to the preview, so later calls use the new instance.
                camera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera mcamera) {
                        camera.release();
                        camera = Camera.open();
                        preview.setCamera(camera);
                        Log.d("Camera died", "error camera");
                    }
                });
                preview.setCamera(camera);
                startAutoFocus(camera);
                // The supported sizes are checked on every resume, so imageWidth and imageHeight
                // are final before setScreenMargins reads them in the focus callback.
                Camera.Parameters cameraParams = camera.getParameters();
                List<Camera.Size> supportedPictureSizes = cameraParams.getSupportedPictureSizes();
                setSupportedPictureResolution(supportedPictureSizes);
                hideNavigationBar();
            } else {
                // With no camera the screen closes itself rather than showing an empty preview.
                exitActivity();
            }
        }
    }

    public void closeCamera(View v) {
        exitActivity();
    }

    /**
     * Lets go of the camera so that other apps can open it while this screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            // Clears the preview's reference too, since the released instance must not be used
            // again.
            preview.setCamera(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus. It needs the camera that onResume opened, which a
        // paused screen no longer holds.
        if (camera != null) {
            setScreenMargins();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        // Make sure the request was successful (check the data on the returned intend and return false if this is not the case to the caller)
        Intent returnIntent = getIntent();
        // The launching intent is reused as the result, so the caller gets its own extras back
        // with CAMERA_OVERLAY_RESULT added, holding either the saved path or an error text.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("CAMERA_OVERLAY_RESULT")) {
                    // Get the result from ImagePreviewActivity (fullPathName)
                    String result = data.getStringExtra("CAMERA_OVERLAY_RESULT");
                    returnIntent.putExtra("CAMERA_OVERLAY_RESULT", result);
                    setResult(RESULT_OK, returnIntent);
                } else {
                    // The returned intent does not carry the result
                    returnIntent.putExtra("CAMERA_OVERLAY_RESULT", "Error: Callback does not contains CAMERA_OVERLAY_RESULT!");
                    setResult(RESULT_CANCELED, returnIntent);
                }
            } else {
                // resultCode is not -1
                returnIntent.putExtra("CAMERA_OVERLAY_RESULT", "Error: Callback resultCode not OK!");
                setResult(RESULT_CANCELED, returnIntent);
            }
        } else {
            // request code is different
            returnIntent.putExtra("CAMERA_OVERLAY_RESULT", "Error: Callback does not contain the requested code!");
            setResult(RESULT_CANCELED, returnIntent);
        }

        // A successful save closes this screen and delivers the result. Any other outcome keeps
        // the camera open for another try, and startAutoFocus ignores a null camera.
        if (resultCode == RESULT_OK) {
            exitActivity();
        } else {
            startAutoFocus(camera);
        }
    }

    /**
     * Picks a preview size with the picture's exact aspect ratio, then pads the preview frame so
     * the picture's shape is centred on the screen. Example: a 1920x1080 screen and a 4000x3000
     * image (ratio 1.333) give targetWidth 1080*1.333=1440 and targetHeight 1920/1.333=1440. Only
     * the width fits, so widthMargin=(1920-1440)/2=240 on each side and heightMargin stays 0.
     */
    private void setScreenMargins() {
        Camera.Parameters cameraParams = camera.getParameters();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        int screenWidth = size.x;
        int screenHeight = size.y;
        double screenRatio = (double) screenWidth / (double) screenHeight;
        double imageRatio = (double) imageWidth / (double) imageHeight;

        int targetWidth = 0, targetHeight = 0;
        int widthMargin = 0, heightMargin = 0;
        Camera.Size previewResolution = getSupportedPreviewResolution(imageRatio);
        // Without a preview size of matching ratio, both margins stay 0 and the padding is reset
        // to none.
        if (previewResolution != null) {
            // Preview size can only change while the preview is stopped, so it is started again
            // afterwards. The exception is ignored for the case where the preview is not running.
            try {
                camera.stopPreview();
            } catch (Exception e) {
            }
            cameraParams.setPreviewSize(previewResolution.width, previewResolution.height);
            camera.setParameters(cameraParams);
            camera.startPreview();
            if (screenRatio != imageRatio) {
                targetWidth = (int) ((double) screenHeight * imageRatio);
                targetHeight = (int) ((double) screenWidth / imageRatio);
                // Avoid false calculation
                if (screenHeight >= targetHeight) {
                    heightMargin = (screenHeight - targetHeight) / 2;
                }
                // Only one of the two targets fits inside the screen when the ratios differ, so
                // exactly one pair of margins becomes non-zero.
                if (screenWidth >= targetWidth) {
                    widthMargin = (screenWidth - targetWidth) / 2;
                }
            }
        }
        FrameLayout previewLayout = (FrameLayout) findViewById(fakeR.getId("id", "preview"));
        previewLayout.setPadding(widthMargin, heightMargin, widthMargin, heightMargin);

        // Adjust the overlay padding for specific screen ratios
        if (imageRatio > 1.34 && screenRatio > 1.76 && screenRatio < 1.78) {
            ImageView imageOverlay = (ImageView) findViewById(fakeR.getId("id", "imageView_overlay"));
            int horizontalPadding = getPXFromDP(80);
            int verticalPadding = getPXFromDP(40);
            imageOverlay.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding);
        } else if (imageRatio > 1.34 && screenRatio < 1.61) {
            ImageView imageOverlay = (ImageView) findViewById(fakeR.getId("id", "imageView_overlay"));
            int horizontalPadding = getPXFromDP(140);
            int verticalPadding = getPXFromDP(40);
            imageOverlay.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding);
        }
    }

    /**
     * Returns the first supported preview size, in the camera's list order, whose width/height
     * equals the given ratio as a double and that is no larger than the image in either dimension;
     * returns null if none does. For example, 1440x1080 matches a 4000x3000 image because both
     * divisions give the same double, while 1920x1080 does not.
     */
    public Camera.Size getSupportedPreviewResolution(double ratio) {
        Camera.Parameters cameraParams = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
        if (supportedPreviewSizes != null && !supportedPreviewSizes.isEmpty()) {
            int length = supportedPreviewSizes.size();
            for (int i = 0; i < length; i++) {
                Camera.Size previewSize = supportedPreviewSizes.get(i);
                int height = previewSize.height;
                int width = previewSize.width;
                double previewResolutionRatio = (double) width / (double) height;
                if (previewResolutionRatio == ratio) {
                    // Only a preview resolution that is not larger than the image
                    if (previewSize.width <= imageWidth && previewSize.height <= imageHeight) {
                        return previewSize;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scales by the screen density against the 160 dpi baseline, truncating toward zero: 80 dp at
     * 480 dpi gives 80*480/160 = 240 px.
     */
    public int getPXFromDP(int dp) {
        float scale = getBaseContext().getResources().getDisplayMetrics().densityDpi;
        return (int) ((double) (dp * scale) / DisplayMetrics.DENSITY_DEFAULT);
    }


    /**
     * Switches to continuous-picture focus only where the camera lists that mode. Otherwise the
     * parameters are written back unchanged, and a null camera is ignored.
     */
    public void startAutoFocus(Camera c) {
        if (c != null) {
            Camera.Parameters params = c.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // Autofocus mode is supported
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            c.setParameters(params);
        }
    }


    /**
     * Keeps the requested size if the camera lists it exactly. Otherwise, on the last index of the
     * outer loop, it scans for a replacement: a size with the same ratio is preferred over any
     * other, and among candidates a later size wider than the request replaces an earlier one.
     * Both dimensions 0 take the first listed size; an empty list or only one zero dimension
     * closes the screen.
     */
    public void setSupportedPictureResolution(List<Camera.Size> supportedPictureSizes) {
        //got the lists of supported picture sizes, now set resolution
        if (supportedPictureSizes != null && !supportedPictureSizes.isEmpty() && imageHeight != 0 && imageWidth != 0) {
            int length = supportedPictureSizes.size();
            int i = 0;
            while (i < length) {
                Camera.Size resolution = supportedPictureSizes.get(i);
                if (resolution.width == this.imageWidth && resolution.height == this.imageHeight) {
                    return; //camera already supports the selected resolution .
                } else if (i == (length - 1)) { //i==length-1 means all picture resolutions were checked, camera doesn't support the provided width and height
                    double imageRatio = (double) imageWidth / (double) imageHeight;
                    int j = 0;
                    Camera.Size preferredSize = null;
                    Camera.Size preferredSizeDifferentRatio = null;
                    // Example: a 1000x750 request and sizes [4000x3000, 1920x1080, 640x480].
                    // 4000x3000 has the same ratio and is wider, so it is taken. 1920x1080 becomes
                    // the other-ratio fallback. 640x480 has the same ratio but is narrower, which
                    // breaks the scan, so 4000x3000 is the result.
                    while (j < length) {
                        Camera.Size newResolution = supportedPictureSizes.get(j);
                        double newResolutionRatio = (double) newResolution.width / (double) newResolution.height;
                        if (imageRatio == newResolutionRatio) {
                            if (imageWidth < newResolution.width || preferredSize == null) {
                                preferredSize = newResolution;
                                j++;
                                continue;
                            }
                            // Stops scanning at the first same-ratio size that is not wider than
                            // the request once one is already held, so sizes after it are never
                            // looked at.
                            break;
                        }
                        if (imageWidth < newResolution.width || preferredSizeDifferentRatio == null) {
                            preferredSizeDifferentRatio = newResolution;
                        }
                        j++;
                    }
                    if (preferredSize != null) {
                        this.imageHeight = preferredSize.height;
                        this.imageWidth = preferredSize.width;
                    } else if (preferredSizeDifferentRatio != null) {
                        this.imageHeight = preferredSizeDifferentRatio.height;
                        this.imageWidth = preferredSizeDifferentRatio.width;
                    } else {
                        this.imageWidth = supportedPictureSizes.get(0).width;
                        this.imageHeight = supportedPictureSizes.get(0).height;
                    }
                }
                // After the replacement scan i reaches length, so the outer loop ends; the earlier
                // exact-match checks compared against the requested size, which changes only on
                // that last pass.
                i++;
            }
        } else if (imageHeight == 0 && imageWidth == 0) {
            imageWidth = supportedPictureSizes.get(0).width;
            imageHeight = supportedPictureSizes.get(0).height;
        } else {
            exitActivity();
        }
    }

    /**
     * Sticky immersive mode lets a swipe show the bars for a moment and then hides them again on
     * its own; on versions before KitKat nothing changes.
     */
    public void hideNavigationBar() {
        //hide navigation and status bar for fullscreen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Leaving through onBackPressed finishes the screen with whatever result setResult stored
     * last.
     */
    public void exitActivity() {
        onBackPressed();
    }

    /**
     * Disables both buttons so no second capture or exit can start. jpegCallback re-enables them.
     * The capture itself runs 1000 ms later on this thread's looper, unless the screen has paused
     * or closed by then and let go of the camera: then the buttons come back without a capture.
     */
    public void takePicture(View v) {
        Camera.Parameters cameraParams = camera.getParameters();
        // Applies the size chosen in setSupportedPictureResolution right before each capture, so
        // the JPEG has those dimensions.
        cameraParams.setPictureSize(imageWidth, imageHeight);
        camera.setParameters(cameraParams);
        exitButton.setClickable(false);
        fotoButton.setClickable(false);
        progressLayout.setVisibility(View.VISIBLE);

        try {
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        camera.takePicture(mShutterCallback, null, jpegCallback);
                    } else {
                        fotoButton.setClickable(true);
                        exitButton.setClickable(true);
                        progressLayout.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } catch (Exception x) {
            Log.d(x.getMessage(), x.toString(), x);
        }
    }

    /**
     * Passed to takePicture as a non-null shutter callback; it performs no work.
     */
    final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            //do nothing
        }
    };

    public void showMask(View v) {
        RelativeLayout maskView = (RelativeLayout) findViewById(fakeR.getId("id", "overlay_layout"));
        int maskVisibility = maskView.getVisibility();

        ImageView buttonMask = (ImageView) findViewById(fakeR.getId("id", "button_showMask"));
        // Both GONE and INVISIBLE count as hidden, so either one turns the overlay on; the icon
        // shows mask_on while the overlay is visible.
        if (View.GONE == maskVisibility || View.INVISIBLE == maskVisibility) {
            maskView.setVisibility(View.VISIBLE);
            buttonMask.setImageResource(fakeR.getId("mipmap", "mask_on"));
        } else if (maskVisibility == View.VISIBLE) {
            maskView.setVisibility(View.GONE);
            buttonMask.setImageResource(fakeR.getId("mipmap", "mask_off"));
        }
    }

    public void changeFlashMode(View v) {
        Camera.Parameters cameraParameters = camera.getParameters();
        String currentFlashMode = cameraParameters.getFlashMode();
        ImageView buttonChangeFlashMode = (ImageView) findViewById(fakeR.getId("id", "button_changeFlashMode"));

        // Toggles between off and on. Any other mode the camera reports, null included, goes to
        // off.
        if (Camera.Parameters.FLASH_MODE_OFF.equals(currentFlashMode)) {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            buttonChangeFlashMode.setImageResource(fakeR.getId("mipmap", "flash_on"));
        } else {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            buttonChangeFlashMode.setImageResource(fakeR.getId("mipmap", "flash_off"));
        }
        camera.setParameters(cameraParameters);
    }

    /**
     * Stores the bytes before the preview screen starts, because ImagePreviewActivity reads them
     * from DataHolder in its onCreate. The camera's preview stops after a capture, so it is
     * restarted here, and the buttons disabled in takePicture are enabled again.
     */
    final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        // The camera parameter shadows the field, so this block uses the instance that took the
        // picture.
        public void onPictureTaken(byte[] data, Camera camera) {
            DataHolder.getInstance().setData(data);
            changeToPreviewImageActivity(data);
            // restart the preview
            camera.startPreview();
            fotoButton.setClickable(true);
            exitButton.setClickable(true);
            progressLayout.setVisibility(View.GONE);
        }
    };


    /**
     * The image bytes travel through DataHolder rather than the intent, and the result comes back
     * to onActivityResult under REQUEST_CODE.
     */
    private void changeToPreviewImageActivity(byte[] data) {
        Intent intentImagePreview = new Intent(this, ImagePreviewActivity.class);
        startActivityForResult(intentImagePreview, REQUEST_CODE);
    }


    /**
     * A single shared instance, created on the first getInstance call, that holds the most recent
     * capture until the next one replaces it.
     */
    public static class DataHolder {
        private static DataHolder holder = null;
        private byte[] data;

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public static DataHolder getInstance() {
            if (holder == null) {
                holder = new DataHolder();
            }
            return holder;
        }
    }
}
