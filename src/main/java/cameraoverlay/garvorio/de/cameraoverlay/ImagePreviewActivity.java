/*
 * Shows the photo just taken, which it reads from CameraActivity's DataHolder, as a full-size
 * bitmap. Saving writes the same JPEG bytes to a time-named file in the device's camera folder,
 * optionally asks the media scanner to index it, and sets RESULT_OK with the file path before
 * closing. Cancelling, or a failed write, closes without setting a result, so CameraActivity sees
 * a non-OK result code and stays on the camera.
 */
package cameraoverlay.garvorio.de.cameraoverlay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class ImagePreviewActivity extends Activity {

    private byte[] data;
    private FakeR fakeR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fakeR = new FakeR(this);
        setContentView(fakeR.getId("layout", "activity_image_preview"));

        ImageView imageViewTakenImage = (ImageView) findViewById(fakeR.getId("id", "imageView_takenImage"));
        data = CameraActivity.DataHolder.getInstance().getData();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Needs DataHolder to have been filled by a capture first; the image is decoded at full
        // resolution because inSampleSize is 1.
        Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        imageViewTakenImage.setImageBitmap(realImage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideNavigationBar();
    }

    public void saveImage(View v) {
        String full_path_name = null;
        Calendar calendar = Calendar.getInstance();
        File imageDirectory = new File("/sdcard/DCIM/Camera/");
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }

        try {
            FileOutputStream output;
            // The name is the current time's text with spaces and colons removed, so the path
            // holds only characters a file name can take.
            full_path_name = "/sdcard/DCIM/Camera/" + calendar.getTime() + ".jpg";
            // clean file name
            full_path_name = full_path_name.replace(" ", "").replace(":", "").trim();
            output = new FileOutputStream(full_path_name);     /// path to save
            try {
                output.write(data);
            } finally {
                output.close();
            }
            // The scan runs only when the caller asked for gallery saving; either way the file
            // stays where it was written.
            if (CameraActivity.savePhotoToGallery) {
                MediaScannerConnection.scanFile(getBaseContext(), new String[]{full_path_name}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
            }
            // Reached only after the bytes are written and the stream closed, so a failed write
            // leaves no result, and the finally block closes the screen in both cases.
            returnResult(full_path_name);
        } catch (FileNotFoundException e) {
            Log.d(e.getMessage(), e.toString(), e);
        } catch (IOException e) {
            Log.d(e.getMessage(), e.toString(), e);
        } finally {
            // Close the preview
            onBackPressed();
        }
    }

    public void cancelImage(View v) {
        onBackPressed();
    }

    /**
     * Reuses this screen's launching intent as the result and adds the saved path under the key
     * that CameraActivity checks.
     */
    public void returnResult(String fullPathName) {
        // Pass the saved image path back to CameraActivity
        Intent i = getIntent();
        i.putExtra("CAMERA_OVERLAY_RESULT", fullPathName);
        setResult(RESULT_OK, i);
    }

    public void hideNavigationBar() {
        //hide navigation and status bar for fullscreen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }


}
