package com.ixberel.api;

/**
 * Login information handed to the native library, which fills it; Java reads only the user id.
 */
public class AuthInfo {
	private int _uid;

	public int getUid() {
		return _uid;
	}
}
