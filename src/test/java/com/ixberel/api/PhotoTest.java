/*
 * Tests the picture flows the native side starts through NativeSupport: a gallery pick, an
 * optional crop app, and the camera. Each step reads the next activity the game started for a
 * result, checks its action and request code, and answers it through the shadow's receiveResult,
 * which routes the result back to the SDK. The SDK writes the image to the given path and reports
 * it to the callback id as JSON with a path field. written() checks that field and the size read
 * back from the file.
 */
package com.ixberel.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixberel.host.MediaProvider;
import com.ixberel.host.NativeSide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PhotoTest extends GameTest {
	private File file(String name) {
		return new File(activity.getCacheDir(), name);
	}

	private static Uri picture(File file, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	private IntentForResult asked(String action, int requestCode) {
		// Takes the oldest pending request, so the checks must follow the order in which the SDK
		// starts activities.
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, asked.intent.getAction());
		assertEquals(requestCode, asked.requestCode);
		return asked;
	}

	private void answer(IntentForResult asked, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(asked.intent, resultCode, data);
	}

	private static void written(int callback, File out, int w, int h) throws Exception {
		assertEquals(out.getPath(), new JSONObject(NativeSide.payloads(callback).get(0)).getString("path"));
		// The width and height come from decoding the bytes on disk, so they show what was
		// actually written.
		assertEquals(w, ImageIO.read(out).getWidth());
		assertEquals(h, ImageIO.read(out).getHeight());
	}

	// A picture picked from the gallery comes back through the activity and is written at width x height.
	@Test
	public void galleryPictureWrittenAtSize() throws Exception {
		Pati.getInstance().initSDK("123");
		NativeSupport.cropImageInGallery(file("out.png").getPath(), 40, 30, 5);
		IntentForResult pick = asked(Intent.ACTION_PICK, Photo.REQUEST_PICK);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// An 80x100 source comes out at exactly 40x30, so the aspect ratio is not kept.
		answer(pick, Activity.RESULT_OK, new Intent().setData(picture(file("src.png"), 80, 100)));
		written(5, file("out.png"), 40, 30);
		assertEquals(Arrays.asList(5), NativeSide.unregistered());
	}

	// A cancelled pick answers -709; a crop app gets the picture at width x height, and a crop that wrote nothing answers -999.
	@Test
	public void cancelAndCropApp() throws Exception {
		Pati.getInstance().initSDK("123");
		NativeSupport.cropImageInGallery(file("out.png").getPath(), 40, 30, 5);
		answer(asked(Intent.ACTION_PICK, Photo.REQUEST_PICK), Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("{ \"errorCode\":-709, \"errorMsg\":\"user cancel\", \"otherInfos\":{} }"), NativeSide.payloads(5));
		// A cancelled pick leaves no output file.
		assertFalse(file("out.png").exists());

		ComponentName cropApp = new ComponentName("crop.app", "crop.app.Crop");
		IntentFilter crops = new IntentFilter("com.android.camera.action.CROP");
		crops.addDataType("image/*");
		// Once an activity handles CROP with image data, the SDK hands the picked picture to that
		// app instead of scaling it itself.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cropApp);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cropApp, crops);
		NativeSupport.cropImageInGallery(file("out.png").getPath(), 40, 30, 6);
		Uri picked = picture(file("src.png"), 80, 100);
		answer(asked(Intent.ACTION_PICK, Photo.REQUEST_PICK), Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = asked("com.android.camera.action.CROP", Photo.REQUEST_CROP);
		assertEquals(40, crop.intent.getIntExtra("outputX", 0));
		assertEquals(30, crop.intent.getIntExtra("outputY", 0));
		// The crop app is asked to write straight to the output path.
		assertEquals(Uri.fromFile(file("out.png")), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		answer(crop, Activity.RESULT_OK, null);
		// The crop app answers OK without writing the file, so the SDK reports -999.
		assertTrue(NativeSide.payloads(6).get(0).startsWith("{ \"errorCode\":-999, \"errorMsg\":\"no cropped image\""));
	}

	// cropImageByTakeshot: the camera's full picture (written through the media provider's Uri that Android puts
	// in place of the file:// output), or only its thumbnail, is written at width x height.
	@Test
	public void takeshotWrittenAtSize() throws Exception {
		MediaProvider media = MediaProvider.install();
		Pati.getInstance().initSDK("123");
		NativeSupport.cropImageByTakeshot(file("shot.jpg").getPath(), 30, 30, 7);
		IntentForResult camera = asked(MediaStore.ACTION_IMAGE_CAPTURE, Photo.REQUEST_CAMERA);
		// The camera's 60x90 picture is written to the file behind the output Uri before the
		// camera's result is answered.
		picture(media.file(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 60, 90);
		answer(camera, Activity.RESULT_OK, null);
		// The 60x90 capture comes out at 30x30.
		written(7, file("shot.jpg"), 30, 30);

		NativeSupport.cropImageByTakeshot(file("thumb.jpg").getPath(), 20, 10, 8);
		camera = asked(MediaStore.ACTION_IMAGE_CAPTURE, Photo.REQUEST_CAMERA);
		// With no full picture, the SDK uses the 50x50 bitmap in the data extra and scales it to
		// 20x10.
		answer(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
		written(8, file("thumb.jpg"), 20, 10);
	}
}
