// Stand-in for Google Play services' Status, not the real SDK.
package com.google.android.gms.common.api;

public class Status {
	private final boolean _success;

	public Status(boolean success) { _success = success; }

	public boolean isSuccess() { return _success; }
}
