// Stand-in for the Naver IAP SDK's NIAPResult (a plain stand-in, not the real SDK).
package com.nhn.android.appstore.iap.result;

public class NIAPResult {
	private final String _result;
	private final String _extraValue;

	public NIAPResult(String result, String extraValue) {
		_result = result;
		_extraValue = extraValue;
	}

	/** A JSON string. */
	public String getResult() {
		return _result;
	}

	/** A JSON string, or null. */
	public String getExtraValue() {
		return _extraValue;
	}
}
