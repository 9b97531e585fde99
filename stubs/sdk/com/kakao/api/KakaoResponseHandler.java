// Stand-in for the Kakao SDK's KakaoResponseHandler (a plain stand-in, not the real SDK).
// Answers arrive later on the main looper, as a network reply would.
package com.kakao.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public abstract class KakaoResponseHandler {
	private final Handler _main = new Handler(Looper.getMainLooper());

	public KakaoResponseHandler(Context context) {}

	protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);

	void post(final boolean ok, final int httpStatus, final int kakaoStatus, final JSONObject result) {
		_main.post(new Runnable() {
			public void run() {
				if (ok) onComplete(httpStatus, kakaoStatus, result);
				else onError(httpStatus, kakaoStatus, result);
			}
		});
	}
}
