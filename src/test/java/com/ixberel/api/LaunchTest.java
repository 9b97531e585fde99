/*
 * Robolectric tests of the game's launcher activity and of Pati.initSDK. The launch test drives
 * the activity through its lifecycle and checks that the Unity view is the content, that Pati
 * holds the activity, and that pause, saved state, activity results and destroy reach Pati. The
 * other tests call initSDK directly and vary the granted permissions, the Wi-Fi MAC and the market
 * meta-data. They judge the outcome by the service the shadow application records as started and
 * by whether a store instance exists.
 */
package com.ixberel.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.ViewGroup;

import com.IxbeRel.MinionsJump.UnityPlayerActivity;
import com.ixberel.host.NativeSide;
import com.ixberel.host.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

public class LaunchTest extends GameTest {
	/**
	 * The Robolectric application, whose shadow records the started services and unbound service
	 * connections these tests inspect.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the returned activity is
	 * already resumed and a test can go straight to pause.
	 */
	private static ActivityController<UnityPlayerActivity> launch() {
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}

	// The launcher shows the Unity view, creates Pati and hands it save-state, results and destroy.
	@Test
	public void launchForwardsLifecycleToPati() {
		ActivityController<UnityPlayerActivity> game = launch();
		assertTrue(((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
		assertSame(game.get(), Pati.getInstance().getActivity());
		PlayStore.install(app);
		assertTrue(Pati.getInstance().initSDK("123"));
		Pati.getInstance().initFacebook(null);
		NativeSupport.NativePayment.setPurchaseResultCallback(7);
		// Runs queued work from the calls above before the activity is paused and its state saved.
		idle();
		Bundle saved = new Bundle();
		game.pause().saveInstanceState(saved);
		assertTrue(saved.containsKey("com.facebook.sdk.Session.saveSessionKey"));
		// Request code 90001 with RESULT_OK but a RESPONSE_CODE of 1 is routed to the store's
		// purchase handling, which reports a cancel (-709) to callback 7, registered above.
		shadowOf(game.get()).callOnActivityResult(90001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals("{\"success\":false,\"result\":{\"code\":\"-709\",\"msg\":\"user cancel purchase item\"}}", NativeSide.payloads(7).get(0));
		game.stop().destroy();
		// Stopping and destroying the activity must unbind exactly one service connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	// initSDK registers for GCM with the project number and makes the market's store.
	@Test
	public void initSdkRegistersAndMakesStore() {
		assertTrue(Pati.getInstance().initSDK("123"));
		Intent gcm = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", gcm.getAction());
		assertEquals("123", gcm.getStringExtra("sender"));
		assertNotNull(IAPGooglePlay.getInstance());
	}

	// Without a permission, or without a device id or Wi-Fi MAC, initSDK fails and makes no store.
	@Test
	public void initSdkNeedsPermissionsAndDeviceId() {
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		String[] granted = info.requestedPermissions;
		// Drops only the VIBRATE permission from the requested list, which is enough for initSDK
		// to fail before it starts the GCM register service.
		info.requestedPermissions = Arrays.stream(granted).filter(p -> !p.endsWith(".VIBRATE")).toArray(String[]::new);
		assertFalse(Pati.getInstance().initSDK("123"));
		assertNull(shadowOf(app).getNextStartedService());
		// Restores the permissions, so the second case fails only on the empty MAC address.
		info.requestedPermissions = granted;
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		assertFalse(Pati.getInstance().initSDK("123"));
		// The register service is started here, so the device-id check comes after GCM
		// registration, yet no store is made.
		assertNotNull(shadowOf(app).getNextStartedService());
		assertNull(IAPGooglePlay.getInstance());
	}

	// With an unknown market (no store), activity results still reach Pati's other handlers and destroy goes through.
	@Test
	public void unknownMarketStillForwards() {
		// Market code XX is set before launch, so the activity comes up without a store.
		setMetaData("com.ixberel.api.marketData", "XX");
		ActivityController<UnityPlayerActivity> game = launch();
		assertFalse(Pati.getInstance().initSDK("123"));
		// Asks for a 4x4 crop on callback 5; the cancelled pick below must still reach that
		// callback with -709.
		NativeSupport.cropImageInGallery(app.getCacheDir() + "/p.png", 4, 4, 5);
		shadowOf(game.get()).callOnActivityResult(Photo.REQUEST_PICK, Activity.RESULT_CANCELED, null);
		assertTrue(NativeSide.payloads(5).get(0).startsWith("{ \"errorCode\":-709,"));
		game.pause().stop().destroy();
		assertTrue(game.get().isDestroyed());
	}
}
