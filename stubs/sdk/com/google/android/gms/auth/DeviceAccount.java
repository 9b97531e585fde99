// Stand-in for the device's Google account state (part of the Google Play services stand-in), not the real SDK.
// Only the caller (a test, the start example) sets it; there is no default account and no token by default.
package com.google.android.gms.auth;

import java.util.HashMap;
import java.util.Iterator;

public class DeviceAccount {
	private static String _name;
	private static String _id;
	private static String _profileUrl;
	private static boolean _chosen = false;
	private static HashMap<String, String> _tokens = new HashMap<String, String>();	// "account scope" -> token

	/** The user picked this account (what the account picker would do). */
	public static synchronized void signIn(String name, String id, String profileUrl) {
		_name = name;
		_id = id;
		_profileUrl = profileUrl;
		_chosen = true;
	}

	/** The user consented: getToken(context, account, scope) answers token. */
	public static synchronized void grantToken(String account, String scope, String token) {
		_tokens.put(account + " " + scope, token);
	}

	/** Forgets the choice (clearDefaultAccount): the next connect asks for an account again. */
	public static synchronized void forget() {
		_chosen = false;
	}

	/** Drops every token the account granted (revokeAccessAndDisconnect). */
	public static synchronized void revoke(String account) {
		Iterator<String> keys = _tokens.keySet().iterator();
		while (keys.hasNext())
			if (keys.next().startsWith(account + " "))
				keys.remove();
	}

	/** Back to a device with no account and no token. */
	public static synchronized void reset() {
		signIn(null, null, null);
		_chosen = false;
		_tokens.clear();
	}

	public static synchronized boolean chosen() { return _chosen; }
	public static synchronized String name() { return _name; }
	public static synchronized String id() { return _id; }
	public static synchronized String profileUrl() { return _profileUrl; }
	public static synchronized String token(String account, String scope) { return _tokens.get(account + " " + scope); }
}
