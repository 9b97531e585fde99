/*
 * Gets an image for the native side by picking it from the gallery or taking a camera shot, then
 * fits it to the requested width and height and writes it to the requested path. One request at a
 * time is held in static fields set by setRequest. Results must be passed to onActivityResult: a
 * pick or camera result goes on to the system crop screen when some app handles it, and otherwise
 * to a centre crop done here. Each request ends with one native callback carrying the path or an
 * error, after which the callback is unregistered and _outFilePath is cleared.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class Photo {
	/**
	 * onActivityResult ignores any request code other than these three.
	 */
	public static final int REQUEST_PICK = 91001;
	public static final int REQUEST_CAMERA = 91002;
	public static final int REQUEST_CROP = 91003;
	
	/**
	 * Non-null only while a request is open.
	 */
	private static String _outFilePath = null;
	private static int _width = 0;
	private static int _height = 0;
	private static int _callbackID = 0;
	private static File _tempFile = null;
	
	public static void selectPhoto(String outFilePath, int width, int height, int callbackID) {
		setRequest(outFilePath, width, height, callbackID);
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		start(i, REQUEST_PICK);
	}
	
	public static void takePhoto(String outFilePath, int width, int height, int callbackID) {
		setRequest(outFilePath, width, height, callbackID);
		Activity activity = Pati.getInstance().getActivity();
		File dir = activity.getExternalCacheDir();
		// Falls back to the internal cache when there is no external cache dir. Deleting the file
		// first means an empty file after capture shows the camera did not write it.
		_tempFile = new File(dir != null ? dir : activity.getCacheDir(), "pati_photo.jpg");
		_tempFile.delete();
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_tempFile));
		start(i, REQUEST_CAMERA);
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or results that arrive after the request was answered,
		// are ignored.
		if ((requestCode != REQUEST_PICK && requestCode != REQUEST_CAMERA && requestCode != REQUEST_CROP) || _outFilePath == null) {
			return;
		}
		
		if (resultCode != Activity.RESULT_OK) {
			// Any result other than OK, including one from the crop screen, ends the request as a
			// user cancel with -709.
			answerFailure(-709, "user cancel");
			return;
		}
		
		try {
			if (requestCode == REQUEST_CROP) {
				// The crop app writes straight to _outFilePath, which startCrop deleted
				// beforehand, so the file existing means the crop succeeded.
				if (new File(_outFilePath).exists()) {
					answerSuccess();
				}
				else {
					answerFailure(-999, "no cropped image");
				}
				return;
			}
			
			// A camera app that ignored EXTRA_OUTPUT leaves the temp file empty and returns a
			// small bitmap in "data", which is saved directly without the crop screen.
			if (requestCode == REQUEST_CAMERA && _tempFile.length() == 0) {
				// the camera app gave back only a thumbnail
				save((Bitmap) data.getParcelableExtra("data"));
				answerSuccess();
				return;
			}
			
			Uri uri = (requestCode == REQUEST_PICK) ? data.getData() : Uri.fromFile(_tempFile);
			// When no app handles the crop intent, the image is decoded and centre-cropped here.
			if (!startCrop(uri)) {
				InputStream in = Pati.getInstance().getActivity().getContentResolver().openInputStream(uri);
				Bitmap src = BitmapFactory.decodeStream(in);
				in.close();
				save(src);
				answerSuccess();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			answerFailure(-999, String.valueOf(e.getMessage()));
		}
	}
	
	private static void setRequest(String outFilePath, int width, int height, int callbackID) {
		_outFilePath = outFilePath;
		_width = width;
		_height = height;
		_callbackID = callbackID;
	}
	
	private static void start(Intent i, int requestCode) {
		try {
			Pati.getInstance().getActivity().startActivityForResult(i, requestCode);
		}
		catch (Exception e) {
			// A launch that fails answers the request at once with -999.
			answerFailure(-999, String.valueOf(e.getMessage()));
		}
	}
	
	private static boolean isPng() {
		return _outFilePath.toLowerCase().endsWith(".png");
	}
	
	// system crop action, if some app answers it
	private static boolean startCrop(Uri uri) {
		Activity activity = Pati.getInstance().getActivity();
		Intent i = new Intent("com.android.camera.action.CROP");
		i.setDataAndType(uri, "image/*");
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.putExtra("crop", "true");
		i.putExtra("aspectX", _width);
		i.putExtra("aspectY", _height);
		i.putExtra("outputX", _width);
		i.putExtra("outputY", _height);
		i.putExtra("scale", true);
		i.putExtra("return-data", false);
		i.putExtra("outputFormat", isPng() ? "PNG" : "JPEG");
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(_outFilePath)));
		// Returns false without deleting the output file when no activity resolves the crop
		// intent.
		if (activity.getPackageManager().queryIntentActivities(i, 0).isEmpty()) {
			return false;
		}
		new File(_outFilePath).delete();
		activity.startActivityForResult(i, REQUEST_CROP);
		return true;
	}
	
	// centre-crops src to the aspect of width x height, scales it to exactly that and writes outFilePath
	private static void save(Bitmap src) throws Exception {
		// Taking the larger ratio makes the source cover the target in both directions. Example: a
		// 1000x500 source and a 200x200 target give scale = max(0.2, 0.4) = 0.4, w = min(1000,
		// 500) = 500 and h = min(500, 500) = 500, so the middle 500x500 starting at x 250 is cut
		// out and scaled to 200x200.
		float scale = Math.max((float) _width / src.getWidth(), (float) _height / src.getHeight());
		int w = Math.min(src.getWidth(), Math.round(_width / scale));
		int h = Math.min(src.getHeight(), Math.round(_height / scale));
		Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
		Bitmap out = Bitmap.createScaledBitmap(cropped, _width, _height, true);
		FileOutputStream os = new FileOutputStream(_outFilePath);
		// The quality of 90 affects JPEG only; PNG ignores it.
		out.compress(isPng() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
	}
	
	private static void answerSuccess() throws Exception {
		JSONObject json = new JSONObject();
		json.put("path", _outFilePath);
		Log.d("libpatisdk", "[PATI] photo: " + json.toString());
		int cbID = _callbackID;
		// _outFilePath is cleared before the callback so that any late result is dropped.
		_outFilePath = null;
		NativeSupport.CallNative(cbID, json.toString());
		NativeSupport.UnregisterNativeCallback(cbID);
	}
	
	private static void answerFailure(int code, String message) {
		Log.d("libpatisdk", "[PATI] photo failed: " + code + " " + message);
		int cbID = _callbackID;
		_outFilePath = null;
		NativeSupport.CallNativeFailure(cbID, code, message, null);
		NativeSupport.UnregisterNativeCallback(cbID);
	}
}
