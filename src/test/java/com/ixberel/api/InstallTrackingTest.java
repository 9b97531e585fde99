/*
 * Tests that an install-referrer broadcast leads to a single POST of the referrer and advertising
 * id to the SDK server. deliver looks up the one receiver the app has for the intent and calls its
 * onReceive directly. install then takes the service that the receiver started and runs it by
 * hand. It waits until the service stops, so the request is done before the test reads
 * server.requests().
 */
package com.ixberel.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ixberel.host.AdIdService;
import com.ixberel.host.SdkServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InstallTrackingTest extends GameTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setPackage limits the lookup to this app, and exactly one receiver must match. The receiver
	 * is made by reflection, and reflection failures become test failures.
	 */
	static void deliver(Application app, Intent intent) {
		List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0);
		assertEquals(1, found.size());
		try {
			((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void install(Intent referrer) {
		// Clears earlier starts, so getNextStartedService returns the service this delivery
		// started.
		shadowOf(app).clearStartedServices();
		deliver(app, referrer.setAction("com.android.vending.INSTALL_REFERRER"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(InstallTrackingService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(InstallTrackingService.class, started).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		// Idles the main looper until the service is seen stopping, or until 10 s have passed.
		while (shadowOf(app).getNextStoppedService() == null && System.currentTimeMillis() < end) {
			idle();
			Thread.onSpinWait();
		}
	}

	// The referrer and advertising id are posted to /c/{gameid}/addtrack/installed once, and not again.
	@Test
	public void referrerPostedOnce() throws Exception {
		// The true flag given here is expected back as adtrackable false at the end of the test.
		AdIdService.install(app).set("ad-1", true);
		install(new Intent().putExtra("referrer", "utm_source=x"));
		// A second install with another referrer must post nothing more.
		install(new Intent().putExtra("referrer", "utm_source=y"));
		List<SdkServer.Recorded> sent = server.requests();
		assertEquals(1, sent.size());
		assertEquals("/c/1/addtrack/installed", sent.get(0).path);
		assertEquals("CLIENT_KEY", sent.get(0).header(SdkServer.CLIENT_KEY_HEADER));
		JSONObject json = sent.get(0).json;
		// Exactly three keys: referrer, adidgoogle and adtrackable.
		assertEquals(3, json.length());
		assertEquals("utm_source=x", json.getString("referrer"));
		assertEquals("ad-1", json.getString("adidgoogle"));
		assertFalse(json.getBoolean("adtrackable"));
	}

	// Without a referrer only the ad id is posted; without the ad-id service nothing is, and a later install retries.
	@Test
	public void missingReferrerOrAdId() throws Exception {
		install(new Intent());
		// With no ad-id service, nothing is posted, and the first delivery is not counted as done.
		assertTrue(server.requests().isEmpty());
		AdIdService.install(app).set("ad-2", false);
		install(new Intent());
		assertEquals(1, server.requests().size());
		JSONObject json = server.requests().get(0).json;
		// Only two keys are sent, because there is no referrer key when the intent carries none.
		assertEquals(2, json.length());
		assertEquals("ad-2", json.getString("adidgoogle"));
		assertTrue(json.getBoolean("adtrackable"));
	}
}
