// Stand-in for Google Play services' Api token, not the real SDK.
package com.google.android.gms.common.api;

public class Api {
	public final String name;

	public Api(String name) { this.name = name; }
}
