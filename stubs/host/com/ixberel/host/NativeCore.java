/*
 * Stand-in for the SDK's native core as Pati reaches it: a Robolectric shadow of the Pati natives
 * that the Java code calls, set for every test and the start example in robolectric.properties.
 * initSDK does the core's Java part and sets Pati's game id; the logged-in values (also set on Pati, as
 * the core does after a login) are only what the caller's own call sets.
 */
package com.ixberel.host;

import com.ixberel.api.AuthInfo;
import com.ixberel.api.NativeSupport;
import com.ixberel.api.Pati;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Pati.class)
public class NativeCore {
	@RealObject
	private Pati _pati;

	private static Integer _gameId;
	private static int _userId;
	private static String _adid;
	private static int _authType = -1;
	private static final List<String> _pushTokens = new CopyOnWriteArrayList<String>();

	@Implementation
	protected boolean initSDK() {
		_pati.loadSharedPreferences();
		_pati.getMarket();
		ReflectionHelpers.setField(_pati, "_gameId", getGameId());
		return ReflectionHelpers.<Boolean>callInstanceMethod(_pati, "initSDKAndroid");
	}

	@Implementation
	protected void addPushToken() {
		_pushTokens.add(NativeSupport.getPushToken());
	}

	@Implementation
	protected int getGameId() {
		if (_gameId != null) {
			return _gameId;
		}
		try {
			android.content.Context app = RuntimeEnvironment.getApplication();
			return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getInt("com.ixberel.api.gameid");
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected int getLoggedInUserId() {
		return _userId;
	}

	@Implementation
	protected String getLoggedInAdid() {
		return _adid;
	}

	@Implementation
	protected int getLoggedInAuthTypeNative() {
		return _authType;
	}

	/** The game id that the native core got from the game's own setup. */
	public static void setGameId(int gameId) {
		_gameId = gameId;
	}

	/** What the native core holds after a login: user id, advertising id and Pati.AUTHTYPE ordinal. */
	public static void setLoggedIn(int userId, String adid, int authType) {
		_userId = userId;
		_adid = adid;
		_authType = authType;
		AuthInfo auth = new AuthInfo();
		ReflectionHelpers.setField(auth, "_uid", userId);
		setPatiLogin(true, auth);
	}

	private static void setPatiLogin(boolean loggedIn, AuthInfo auth) {
		Pati pati = Pati.getInstance();
		if (pati != null) {
			ReflectionHelpers.setField(pati, "_loggedin", loggedIn);
			ReflectionHelpers.setField(pati, "_auth", auth);
		}
	}

	public static List<String> pushTokens() {
		return new ArrayList<String>(_pushTokens);
	}

	public static void reset() {
		_gameId = null;
		_userId = 0;
		_adid = null;
		_authType = -1;
		setPatiLogin(false, null);
		_pushTokens.clear();
	}
}
