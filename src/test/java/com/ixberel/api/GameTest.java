package com.ixberel.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.IxbeRel.MinionsJump.UnityPlayerActivity;
import com.google.android.gms.auth.DeviceAccount;
import com.ixberel.host.FacebookGraph;
import com.ixberel.host.NativeCore;
import com.ixberel.host.NativeSide;
import com.ixberel.host.SdkServer;
import com.kakao.api.Kakao;
import com.nhn.android.appstore.iap.payment.support.NaverStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the game for each test as the program does: the SDK server stand-in on loopback, the
 * launcher activity (which creates Pati) and the SDK's preferences. Robolectric keeps static
 * fields from test to test (and runs no @Resetter of shadows set in robolectric.properties), so the
 * SDK's singletons, the native side's records and the stand-ins' device state are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected SdkServer server;
	protected UnityPlayerActivity activity;

	@Before
	public void startGame() throws Exception {
		for (String field : new String[] { "_sharedFacebookInstance", "_sharedKakaoInstance", "_sharedGooglePlusInstance" }) {
			ReflectionHelpers.setStaticField(Pati.class, field, null);
		}
		ReflectionHelpers.setStaticField(IAPGooglePlay.class, "_instance", null);
		ReflectionHelpers.setStaticField(IAPNaver.class, "_instance", null);
		ReflectionHelpers.setStaticField(IAPTstore.class, "_instance", null);
		ReflectionHelpers.setStaticField(NativeSupport.NativePayment.class, "_purchaseResultCallback", null);
		ReflectionHelpers.setStaticField(NativeSupport.NativeSharedPreferences.class, "_editor", null);
		ReflectionHelpers.setStaticField(NotificationReceiver.class, "_pushToken", null);
		DeviceAccount.reset();
		Kakao.Account.reset();
		NaverStore.reset();
		NativeSide.reset();
		NativeCore.reset();
		FacebookGraph.reset();

		server = new SdkServer().start();
		NativeSupport.NativeHttpRequest.setTestMode(server.url());
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		NativeSupport.NativeSharedPreferences.load();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Sets application meta-data as the manifest would give it. */
	protected static void setMetaData(String key, Object value) {
		Application app = RuntimeEnvironment.getApplication();
		android.os.Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		if (value instanceof Boolean) {
			metaData.putBoolean(key, (Boolean) value);
		} else {
			metaData.putString(key, (String) value);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
