package com.IxbeRel.MinionsJump;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixberel.api.NativeSupport;
import com.ixberel.api.Pati;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the game on the Android host (Robolectric): `mvn -q test -Dtest=StartGame`.
 * It plays the device and the game's C# side only: launches the activity, loads the SDK's
 * preferences, starts the SDK and saves a picture of the screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
	@Test
	public void start() throws Exception {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		System.out.println("launched " + activity.getClass().getName() + ", Pati created: " + (Pati.getInstance() != null));

		NativeSupport.NativeSharedPreferences.load();
		boolean started = Pati.getInstance().initSDK("000000000000");
		Object googleStore = ReflectionHelpers.callStaticMethod(Class.forName("com.ixberel.api.IAPGooglePlay"), "getInstance");
		System.out.println("initSDK: " + started + ", market: " + Pati.getInstance().getMarketEnum()
				+ ", Google Play store made: " + (googleStore != null));

		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 800, 480);
		Bitmap picture = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved to target/start-screen.png");
	}
}
