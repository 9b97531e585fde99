/*
 * Tests push messaging over GCM: NativeSupport starts the register and unregister services with
 * the sender id given to initSDK, and registration and message broadcasts reach the app through
 * InstallTrackingTest.deliver. A registration id becomes the push token and is passed on to the
 * native core only while Pati exists. A message becomes a notification whose content intent opens
 * UnityPlayerActivity, with the message fields as JSON in its notificationContent extra.
 */
package com.ixberel.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.IxbeRel.MinionsJump.UnityPlayerActivity;
import com.ixberel.host.NativeCore;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends GameTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private void gcm(String action, String... extras) {
		// GCM broadcasts carry the app's package as a category; the extras alternate key and
		// value.
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		InstallTrackingTest.deliver(app, intent);
	}

	private JSONObject opened(Notification n) throws Exception {
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The notification's pending intent must target the game activity, and its extra holds the
		// message as JSON.
		assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
		return new JSONObject(open.getStringExtra("notificationContent"));
	}

	// GCM register/unregister, the registration id as push token, a message as a notification that opens the game.
	@Test
	public void registerAndReceive() throws Exception {
		Pati.getInstance().initSDK("987");
		// Clears the register service that initSDK started, so the next two reads are the ones
		// from the calls below.
		shadowOf(app).clearStartedServices();
		NativeSupport.registerRemoteNotification();
		NativeSupport.unregisterRemoteNotification();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		// Registration is sent to the com.google.android.gsf package.
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("987", register.getStringExtra("sender"));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());

		gcm("REGISTRATION", "registration_id", "tok");
		assertEquals("tok", NativeSupport.getPushToken());
		assertEquals(Arrays.asList("tok"), NativeCore.pushTokens());

		gcm("RECEIVE", "msg", "hello", "title", "T", "k", "v");
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("hello", n.tickerText);
		assertEquals("T", shadowOf(n).getContentTitle());
		assertEquals("hello", shadowOf(n).getContentText());
		JSONObject content = opened(n);
		assertEquals("hello", content.getString("msg"));
		assertEquals("T", content.getString("title"));
		assertEquals("v", content.getString("k"));
		// The JSON also holds the notification id, which finds this same notification in the
		// manager, and the app's icon.
		assertSame(n, shadowOf(notifications).getNotification(content.getInt("id")));
		assertEquals(app.getApplicationInfo().icon, content.getInt("icon"));
		// A received message does not pass the token on again.
		assertEquals(Arrays.asList("tok"), NativeCore.pushTokens());
	}

	// A token that comes while the game is down is kept; a message without msg still shows with the app icon and opens the game, waking the screen.
	@Test
	public void tokenWithoutGameAndMessageWithoutMsg() throws Exception {
		ReflectionHelpers.setStaticField(Pati.class, "_sharedInstance", null);
		gcm("REGISTRATION", "registration_id", "tok2");
		// With Pati cleared, getPushToken still returns the token, but the native core is not
		// given it.
		assertEquals("tok2", NativeSupport.getPushToken());
		assertTrue(NativeCore.pushTokens().isEmpty());

		// With the screen off, a received message must acquire a wake lock, which is checked below
		// as held.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		gcm("RECEIVE", "title", "T");
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		// Without msg the ticker text is an empty string, not null.
		assertEquals("", n.tickerText);
		assertEquals(app.getApplicationInfo().icon, n.icon);
		assertEquals("T", opened(n).getString("title"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
