// Stand-in for Google Play services' Scope, not the real SDK.
package com.google.android.gms.common.api;

public class Scope {
	public final String uri;

	public Scope(String uri) { this.uri = uri; }
}
