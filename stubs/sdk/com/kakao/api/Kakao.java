// Stand-in for the Kakao SDK's Kakao client (a plain stand-in, not the real SDK).
// What the Kakao server holds (the signed-in user, friends, issued token) is in Kakao.Account,
// set only by the caller's own calls; there is no default user.
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kakao.api.util.KakaoTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {
	public static final int REQUEST_CODE_LOGIN = 92001;

	public enum LogLevel { Verbose, Debug, Info, Warn, Error }

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	/** A link message the server accepted. */
	public static class Message {
		public final String receiverId;
		public final String templateId;
		public final HashMap<String, Object> metaInfo;

		Message(String receiverId, String templateId, HashMap<String, Object> metaInfo) {
			this.receiverId = receiverId;
			this.templateId = templateId;
			this.metaInfo = metaInfo;
		}
	}

	/** Server-side state: set by tests / the start example. */
	public static class Account {
		static JSONObject _user;
		static JSONArray _appFriends = new JSONArray();
		static JSONArray _friends = new JSONArray();
		static String _issuedToken;
		static final List<Message> _sent = new ArrayList<Message>();

		public static void signIn(long userId, String nickname, String profileImageUrl) {
			try {
				_user = new JSONObject().put("user_id", userId).put("nickname", nickname)
						.put("profile_image_url", profileImageUrl);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		/** Friend entries are JSON objects carrying at least "user_id". */
		public static void setFriends(JSONArray appFriends, JSONArray friends) {
			_appFriends = appFriends;
			_friends = friends;
		}

		public static List<Message> sentMessages() {
			return _sent;
		}

		public static void reset() {
			_user = null;
			_appFriends = new JSONArray();
			_friends = new JSONArray();
			_issuedToken = null;
			_sent.clear();
		}
	}

	private String _accessToken;
	private String _refreshToken;
	private KakaoTokenListener _tokenListener;

	/**
	 * Client id, secret and redirect URI are dropped here, while the SDK keeps them to request
	 * tokens from the Kakao server.
	 */
	public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {}

	/**
	 * Does nothing here, while the SDK sets how much it logs.
	 */
	public void setLogLevel(LogLevel level) {}

	public void setTokenListener(KakaoTokenListener listener) {
		_tokenListener = listener;
	}

	public void setTokens(String accessToken, String refreshToken) {
		_accessToken = accessToken;
		_refreshToken = refreshToken;
		if (_tokenListener != null) _tokenListener.onSetTokens(accessToken, refreshToken);
	}

	public boolean hasTokens() {
		return !KakaoTextUtils.isEmpty(_accessToken) && !KakaoTextUtils.isEmpty(_refreshToken);
	}

	public void login(Activity activity, KakaoResponseHandler handler) {
		// No login screen opens here; the answer comes at once from Account, while the SDK starts
		// a login activity and answers through onActivityResult.
		if (Account._user == null) {
			error(handler, 400, -13, "unregistered user");
			return;
		}
		Account._issuedToken = "at-" + UUID.randomUUID();
		setTokens(Account._issuedToken, "rt-" + UUID.randomUUID());
		try {
			complete(handler, new JSONObject().put("access_token", _accessToken).put("refresh_token", _refreshToken));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void authorize(KakaoResponseHandler handler) {
		if (hasTokens()) complete(handler, new JSONObject());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
		if (requestCode == REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) login(activity, handler);
	}

	public void localUser(KakaoResponseHandler handler) {
		if (signedIn(handler)) complete(handler, Account._user);
	}

	public void friends(KakaoResponseHandler handler) {
		if (!signedIn(handler)) return;
		try {
			complete(handler, new JSONObject().put("app_friends_info", Account._appFriends).put("friends_info", Account._friends));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void sendLinkMessage(Context context, KakaoResponseHandler handler, String receiverId, String templateId, HashMap<String, Object> metaInfo) {
		if (!signedIn(handler)) return;
		if (!isFriend(Account._appFriends, receiverId) && !isFriend(Account._friends, receiverId)) {
			error(handler, 404, -10, "receiver not found");
			return;
		}
		Account._sent.add(new Message(receiverId, templateId, metaInfo));
		try {
			complete(handler, new JSONObject().put("receiver_id", receiverId).put("template_id", templateId));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void logout(KakaoResponseHandler handler) {
		Account._issuedToken = null;
		setTokens(null, null);
		complete(handler, new JSONObject());
	}

	public void unregister(KakaoResponseHandler handler) {
		Account._user = null;
		Account._appFriends = new JSONArray();
		Account._friends = new JSONArray();
		logout(handler);
	}

	// Without tokens the call never reaches the server (no body); a token the server did not issue is refused.
	private boolean signedIn(KakaoResponseHandler handler) {
		if (!hasTokens()) {
			if (handler != null) handler.post(false, 0, -400, null);
			return false;
		}
		if (Account._user == null || !_accessToken.equals(Account._issuedToken)) {
			error(handler, 401, -400, "invalid grant");
			return false;
		}
		return true;
	}

	private static boolean isFriend(JSONArray list, String userId) {
		for (int i = 0; i < list.length(); i++) {
			JSONObject f = list.optJSONObject(i);
			if (f != null && f.optString("user_id").equals(userId)) return true;
		}
		return false;
	}

	private static void complete(KakaoResponseHandler handler, JSONObject result) {
		if (handler != null) handler.post(true, 200, 0, result);
	}

	private static void error(KakaoResponseHandler handler, int httpStatus, int kakaoStatus, String message) {
		if (handler == null) return;
		try {
			handler.post(false, httpStatus, kakaoStatus, new JSONObject().put("status", kakaoStatus).put("message", message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
