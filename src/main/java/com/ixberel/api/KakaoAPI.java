/*
 * Wraps the Kakao SDK client for login, current-user lookup, logout, unregister, friend lists and
 * link messages, and reports each outcome to a Callback.KakaoCallback as a JSON string. Tokens are
 * persisted through NativeSupport.NativeSharedPreferences: the token listener writes or clears
 * them whenever the SDK sets tokens, and the constructor restores them so a later login can skip
 * the interactive flow. SDK calls other than onResume's are posted to the UI thread of the
 * activity held by Pati, and error callbacks go through CallFailure. The handler built by the
 * interactive login is kept in a field, and onActivityResult forwards results only once login has
 * created it.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.util.KakaoTextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KakaoAPI {
	/**
	 * Cast to Activity by login and onActivityResult, so it must be an Activity when those run.
	 */
	private Context _context = null;
	private Kakao _kakao = null;
	/**
	 * Set only by the interactive login path and null until then; onActivityResult and onResume
	 * hand it to the SDK.
	 */
	private KakaoResponseHandler _loginHandler = null;

	public KakaoAPI(Context context, String clientID, String clientSecret) {
		_context = context;
		_kakao = new Kakao(
				Pati.getInstance().getContext(), 
				clientID, 
				clientSecret, 
				"kakao" + clientID +"://exec"
				);
		_kakao.setLogLevel(Kakao.LogLevel.Warn);
		_kakao.setTokenListener(new Kakao.KakaoTokenListener() {
			public void onSetTokens(String accessToken, String refreshToken) {
				// Tokens are stored only as a pair; if either is empty both are removed, so a
				// half-set pair is never kept, and save() commits either way.
				if (!KakaoTextUtils.isEmpty(accessToken) && !KakaoTextUtils.isEmpty(refreshToken)) {
					NativeSupport.NativeSharedPreferences.set("KakaoAccessToken", accessToken);
					NativeSupport.NativeSharedPreferences.set("KakaoRefreshToken", refreshToken);
				} else {
					NativeSupport.NativeSharedPreferences.remove("KakaoAccessToken");
					NativeSupport.NativeSharedPreferences.remove("KakaoRefreshToken");
				}
				NativeSupport.NativeSharedPreferences.save();
			}
		});

		// Missing preferences come back as null, and those nulls are passed to the SDK as they
		// are.
		String accessToken = NativeSupport.NativeSharedPreferences.get("KakaoAccessToken", null);
		String refreshToken = NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken", null);
		_kakao.setTokens(accessToken, refreshToken);
	}

	/**
	 * Maps a Kakao status code to a constant-style name for error payloads; any code not listed
	 * yields "UNKNOWN_KAKAO_STATUS".
	 */
	private String KakaoStatusToMessage(int kakaoStatus) {
		String message = "UNKNOWN_KAKAO_STATUS";
		switch (kakaoStatus) {
		case -14:
			message = "STATUS_UNSUPPORTED_DEVICE";
			break;
		case -31:
			message = "STATUS_EXCEED_INVITE_LIMIT";
			break;
		case -20:
			message = "STATUS_EXCEED_POST_LIMIT";
			break;
		case -100:
			message = "STATUS_INSUFFICIENT_PERMISSION";
			break;
		case -451:
			message = "STATUS_LOWER_AGE_LIMIT";
			break;
		case -450:
			message = "STATUS_NOT_AUTHORIZED_AGE";
			break;
		case -400:
			message = "STATUS_INVALID_GRANT";
			break;
		case -10:
			message = "STATUS_NOT_FOUNT";
			break;
		case 0:
			message = "STATUS_SUCCESS";
			break;
		case 10:
			message = "STATUS_SUCCESS_NOT_VERIFIED";
			break;
		case -12:
			message = "STATUS_INVALID_REQUEST";
			break;
		case -16:
			message = "STATUS_MESSAGE_BLOCK_USER";
			break;
		case -17:
			message = "STATUS_INVITE_MESSAGE_BLOCKED";
			break;
		case -13:
			message = "STATUS_UNREGISTERED_USER";
			break;
		case -11:
			message = "STATUS_DEACTIVATED_USER";
			break;
		case -9798:
			message = "STATUS_UNDER_MAINTENANCE";
			break;
		case -500:
			message = "STATUS_UNKNOWN_ERROR";
			break;
		}

		return message;
	}
	
	/**
	 * A result JSON from the SDK is forwarded unchanged; without one, a payload is built from the
	 * status alone, e.g. kakaoStatus -400 gives {"status":-400,"message":"STATUS_INVALID_GRANT"},
	 * and httpStatus is not included.
	 */
	private void CallFailure(Callback.KakaoCallback callback, int httpStatus, int kakaoStatus, JSONObject result) {
		if(result != null) {
			//if plugin knows what this error is, just pass it through
			callback.onKakaoCallbackFailure(result.toString());
		} else {
			try {
				JSONObject error = new JSONObject();
				error.put("status", kakaoStatus);
				error.put("message", KakaoStatusToMessage(kakaoStatus));
				callback.onKakaoCallbackFailure(error.toString());
			} catch (JSONException e) {
				// This fallback uses errorCode/errorMsg keys, unlike the status/message keys built
				// above.
				callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
			}
		}
	}
	
	public void login(Callback.KakaoCallback callback) {
		login(false, callback);
	}

	/**
	 * With stored tokens and manualLogin false, the tokens are first checked via localUser; any
	 * failure there calls this method again with manualLogin true, which skips the token branch,
	 * so the retry happens at most once.
	 */
	public void login(boolean manualLogin, final Callback.KakaoCallback callback) {
		if (!manualLogin && _kakao.hasTokens()) {
			localUser(new Callback.KakaoCallback() {
				@Override
				public void onKakaoCallbackSuccess(String jsonString) {
					try {
						JSONObject userInfo = new JSONObject(jsonString);
						// user_id is read as a long and rewritten as a string; if it is missing or
						// not numeric, getLong throws and the caller gets the fallback failure
						// JSON.
						userInfo.put("user_id",String.valueOf(userInfo.getLong("user_id")));
						JSONObject resObj = new JSONObject();
						// Success payload has the shape {accesstoken, refreshtoken, userinfo},
						// with tokens read back from preferences and defaulting to "".
						resObj.put("accesstoken",NativeSupport.NativeSharedPreferences.get("KakaoAccessToken",""));
						resObj.put("refreshtoken",NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken",""));
						resObj.put("userinfo", userInfo);
						callback.onKakaoCallbackSuccess(resObj.toString());
					} catch (JSONException e) {
						callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
					}
				}

				@Override
				public void onKakaoCallbackFailure(String jsonString) {
					Log.d("libpatisdk","Failed to kakao auto login. trying kakao manual login..");
					login(true, callback);
				}
  			  
			});
		} else {
			((Activity)_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stored so onActivityResult can pass the login result to the same handler. On
					// completion the user is fetched through Pati's Kakao instance, and userinfo
					// is passed on without the user_id string conversion used by the token path.
					_loginHandler = new KakaoResponseHandler(_context) {
						protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
							Pati.getKakaoInstance().localUser(new Callback.KakaoCallback() {
								@Override
								public void onKakaoCallbackSuccess(String jsonString) {
									try {
										JSONObject resObj = new JSONObject();
										resObj.put("accesstoken",NativeSupport.NativeSharedPreferences.get("KakaoAccessToken",""));
										resObj.put("refreshtoken",NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken",""));
										resObj.put("userinfo", new JSONObject(jsonString));
										callback.onKakaoCallbackSuccess(resObj.toString());
									} catch (JSONException e) {
										callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
									}
								}
								@Override
								public void onKakaoCallbackFailure(String jsonString) {
									// A failed user lookup after login is passed straight through.
									callback.onKakaoCallbackFailure(jsonString);
								}
								
							});
						}

						protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
							CallFailure(callback, httpStatus, kakaoStatus, result);
						}
					};
					_kakao.login((Activity)_context, _loginHandler);
				}
			});
		}

	}

	/**
	 * Returns the SDK's user JSON as a string; errors go through CallFailure.
	 */
	public void localUser(final Callback.KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_kakao.localUser(new KakaoResponseHandler(_context) {
					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}
					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						 CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}

	public void logout(final Callback.KakaoCallback callback) {

		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same pattern as localUser, except that errors are also logged with both status
				// codes.
				_kakao.logout(new KakaoResponseHandler(_context) {
					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}
					
					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						Log.d("libpatisdk","[PATI] kakao failed, http(" + httpStatus + ") kakao(" + kakaoStatus + ")");
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}

	/**
	 * Same pattern as logout, using the SDK's unregister call.
	 */
	public void unregister(final Callback.KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_kakao.unregister(new KakaoResponseHandler(_context) {
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						Log.d("libpatisdk","[PATI] kakao failed, http(" + httpStatus + ") kakao(" + kakaoStatus + ")");
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}

	/**
	 * Same pattern, returning the SDK's friends result as a JSON string.
	 */
	public void getFriends(final Callback.KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_kakao.friends(new KakaoResponseHandler(_context) {
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						Log.d("libpatisdk","[PATI] kakao failed, http(" + httpStatus + ") kakao(" + kakaoStatus + ")");
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}

	public void sendLinkMessage(final String receiverId, final String templateId, final HashMap<String, Object> metaInfo, final Callback.KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// receiverId, templateId and metaInfo go straight to the SDK; the message contents
				// come from the template and its meta values.
				_kakao.sendLinkMessage(_context, new KakaoResponseHandler(_context) {
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				}, receiverId, templateId, metaInfo);
			}
		});
	}

	/**
	 * Forwards an activity result to the SDK together with the login handler; if login has not
	 * created one yet, the result is only logged and dropped.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(_loginHandler == null) {
					Log.d("libpatisdk","[PATI] kakao loginhandler not settled.");
				} else {
					_kakao.onActivityResult(requestCode, resultCode, data, (Activity)_context, _loginHandler);
				}				
			}
		});
	}

	/**
	 * When no tokens are held, asks the SDK to authorize with the current login handler, which is
	 * null until the interactive login has started.
	 */
	public void onResume() {
		if(!_kakao.hasTokens()) {
			Log.d("libpatisdk", "onResume: kakao authorize");
			_kakao.authorize(_loginHandler);
		}
	}

}
