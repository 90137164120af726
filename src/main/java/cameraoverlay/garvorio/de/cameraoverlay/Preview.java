/*
 * Starts the camera's live picture on a SurfaceView's holder once a camera has been set and the
 * surface exists, and restarts it on each surface change. The constructor registers Preview as the
 * holder's callback; setCamera and surfaceCreated both end in startPreview, so the camera and the
 * surface can arrive in either order. surfaceDestroyed only clears the ready flag, so a later
 * setCamera waits for the next surfaceCreated.
 */
package cameraoverlay.garvorio.de.cameraoverlay;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Shows the camera's live picture on the given SurfaceView. The preview starts once both the
 * surface and the camera are there, and again whenever the surface changes.
 */
public class Preview extends View implements SurfaceHolder.Callback {

    private final SurfaceHolder holder;
    private Camera camera;
    private boolean surfaceReady = false;

    public Preview(Context context, SurfaceView surfaceView) {
        super(context);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        startPreview();
    }

    private void startPreview() {
        // With either half missing, return quietly: the other half's arrival calls this again.
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d("Preview", "Camera preview display failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
    }
}
