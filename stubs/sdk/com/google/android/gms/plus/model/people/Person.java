// Stand-in for Google Play services' Person, not the real SDK.
package com.google.android.gms.plus.model.people;

public class Person {
	private final String _id;
	private final String _url;

	public Person(String id, String url) {
		_id = id;
		_url = url;
	}

	public String getId() { return _id; }
	public String getUrl() { return _url; }
}
