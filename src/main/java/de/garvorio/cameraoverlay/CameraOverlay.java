/*
 * Bridges a JavaScript call to an in-app camera activity and returns the captured image as bytes.
 * execute stores the callback and dispatches to echo or startCamera. startCamera launches the
 * activity for a result, passing on the caller's size and flags. onActivityResult later completes
 * the stored callback with the file at the path the activity returns, read by getImage. getImage
 * reads the saveImage field that startCamera sets, so startCamera must run before the result
 * arrives.
 */
package de.garvorio.cameraoverlay;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraOverlay extends CordovaPlugin
{
	/**
	 * Action the camera activity must handle; setPackage below limits resolution to this app.
	 */
	private final String MAIN_INTENT = "CameraOverlay.MAIN";
	private final int REQUEST_CODE = 501337887;

	/**
	 * Overwritten on every execute call, including echo, so only the latest caller receives the
	 * activity result.
	 */
	private CallbackContext callbackContext;

	private boolean saveImage = false;
	private boolean disableImageOverlay = false;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		this.callbackContext = callbackContext;

		if (action.equals("echo")) {
			String message = args.getString(0);
			this.echo(message, callbackContext);
		}
		else if (action.equals("startCamera")) {
			this.startCamera(callbackContext, args);
		}
		else {
			return false;
		}

		return true;
	}

	private void echo(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	private void startCamera(CallbackContext callbackContext, JSONArray args) throws JSONException{
		Intent intentCamera = new Intent(MAIN_INTENT);
		intentCamera.addCategory(Intent.CATEGORY_DEFAULT);

		// The options object is the first argument; width and height are forwarded as strings
		// without being parsed.
		JSONObject options = args.optJSONObject(0);

		String imageWidth = options.optString("width");
		String imageHeight = options.optString("height");
		saveImage = options.optBoolean("saveImage");
		disableImageOverlay = options.optBoolean("disableImageOverlay");

		if (imageWidth != null && imageHeight != null) {
			intentCamera.putExtra("IMAGE_WIDTH", imageWidth);
			intentCamera.putExtra("IMAGE_HEIGHT", imageHeight);
			intentCamera.putExtra("SAVE_IMAGE", saveImage);
			intentCamera.putExtra("DISABLE_IMAGE_OVERLAY", disableImageOverlay);
		}

		// Pinning the intent to this app's package keeps another app that handles the same action
		// from receiving it.
		intentCamera.setPackage(cordova.getActivity().getApplicationContext().getPackageName());
		cordova.startActivityForResult(this, intentCamera, REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result carrying this request code completes the callback with success.
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if(data != null && data.getExtras() != null && data.getExtras().containsKey("CAMERA_OVERLAY_RESULT")){
					System.out.println(data.getStringExtra("CAMERA_OVERLAY_RESULT"));
					callbackContext.success(getImage(data.getStringExtra("CAMERA_OVERLAY_RESULT")));
				}else{
					callbackContext.error("Error: Callback does not contains CAMERA_OVERLAY_RESULT!");
				}
			}else{
				callbackContext.error("Error: Callback resultCode not OK! -1");
			}
		}else{
			callbackContext.error("Error: Callback does not contain the requested code!");
		}
	}

	/**
	 * Sizes the array from the file length and fills it with a single read. If an IOException
	 * occurs, the message is printed and the array is still returned. The file is deleted
	 * afterwards unless saveImage is set.
	 */
	private byte[] getImage(String imagePath){
		File file = new File(imagePath);
		byte[] image = new byte[(int)file.length()];
        FileInputStream fileInputStream;

        try {
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(image);
            fileInputStream.close();
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }

		if(!saveImage){
			file.delete();
		}

		return image;
	}
}
