/*
 * Reads values the SDK needs from the app's manifest meta-data and from device services: device
 * identifiers, phone number, account name and app version. The device helpers get their context
 * from Pati.getInstance(), so Pati must be created first, while the manifest helpers take a
 * context directly. Missing device values come back as empty strings, except from
 * getDeviceIdOrMac, which returns null when both of its sources are empty.
 */
package com.ixberel.api;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the application's meta-data and what the device tells of itself.
 */
final class Utility {

	private static Context getContext() {
		return Pati.getInstance().getContext();
	}

	private static String emptyIfNull(String value) {
		return (value != null) ? value : "";
	}

	/**
	 * The game id and client key from the manifest, so it works before the game has started.
	 */
	public static JSONObject getClientInitialData(Context context) throws PackageManager.NameNotFoundException, JSONException {
		ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		JSONObject data = new JSONObject();
		// A missing gameid reads as 0.
		data.put("gameid", app.metaData.getInt("com.ixberel.api.gameid"));
		data.put("clientkey", app.metaData.getString("com.ixberel.api.clientkey"));
		return data;
	}

	public static String getApplicationMetaData(Context context, String key) throws PackageManager.NameNotFoundException {
		ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		Object value = app.metaData.get(key);
		// Any meta-data type comes back in its string form, so an integer value returns as its
		// decimal digits; a missing key gives null.
		return (value != null) ? value.toString() : null;
	}

	/**
	 * True when the app holds every permission that the SDK's calls need; each missing one is logged.
	 */
	public static boolean checkPermissions(Context context) {
		String packageName = context.getPackageName();
		// The last two entries are the cloud-messaging receive permission and the app's own
		// message permission, built from its package name.
		String[] permissions = {
			Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.WAKE_LOCK,
			Manifest.permission.VIBRATE,
			"com.google.android.c2dm.permission.RECEIVE",
			packageName + ".permission.C2D_MESSAGE"
		};
		boolean granted = true;
		PackageManager pm = context.getPackageManager();
		// Every permission is checked, not only those up to the first missing one, so one run logs
		// all that are missing.
		for (String permission : permissions) {
			if (pm.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
				Log.e("libpatisdk", "[PATI] permission required: " + permission);
				granted = false;
			}
		}
		return granted;
	}

	/**
	 * The device id, else the Wi-Fi MAC address, else null.
	 */
	public static String getDeviceIdOrMac() {
		String id = getDeviceId();
		// Only an empty string triggers the fallback, which is why both getters turn null into "".
		if (id.isEmpty()) {
			id = getWiFiMAC();
		}
		return id.isEmpty() ? null : id;
	}

	public static String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null, which becomes "".
		return emptyIfNull(tm.getDeviceId());
	}

	public static String getWiFiMAC() {
		// Either the Wi-Fi manager or its connection info may be null, and either case gives "".
		WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wm != null) ? wm.getConnectionInfo() : null;
		return (info != null) ? emptyIfNull(info.getMacAddress()) : "";
	}

	public static String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return emptyIfNull(tm.getLine1Number());
	}

	/**
	 * The name of the first Google account on the device.
	 */
	public static String getMarketAccount() {
		Account[] accounts = AccountManager.get(getContext()).getAccountsByType("com.google");
		// Only the first "com.google" account is used; if there are none, the result is "".
		return (accounts.length > 0) ? accounts[0].name : "";
	}

	public static String getPackageVersion() {
		try {
			Context context = getContext();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The version is "" when the package cannot be found.
			return "";
		}
	}
}
