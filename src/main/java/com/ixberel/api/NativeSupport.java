package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Support Layer
 * C++에서 해당 클래스를 참조합니다.
 */
public class NativeSupport
{

	//native call back
	/**
	 * C++ Native call back
	 * 직렬화된 json을 C++에 callback 보냅니다.
	 * @param callbackID 콜백 함수의 ID
	 * @param jsonString 콜백 함수에 넘길 직렬화된 json
	 */
	protected static native void CallNative(int callbackID, String jsonString);
	// native callback 등록 해제
	/**
	 * 등록된 Native Callback을 해제하는 메소드입니다.
	 * @param callbackID 등록 해제할 콜백 함수의 ID
	 */
	protected static native void UnregisterNativeCallback(int callbackID);

	/**
	 * 푸시 토큰 추가 (네이티브 구현)
	 */
	public static native void addPushToken();


	/**
	 * Google Plus callback을 native로 전달하기 위한 구조체
	 */
	public static class NativeGooglePlus {
		/**
		 * Google Plus의 콜백을 받기 위한 콜백 클래스
		 */
		protected static class NativeGooglePlusCallback implements Callback.GooglePlusCallback {
			/**
			 * Holds the native IDs of the success/failure pair for one Google Plus request, so
			 * each request gets its own instance.
			 */
			final int _cbSuccess;
			final int _cbFailure;
			
			/**
			 * Google Plus Callback Class의 Callback Handler 등록
			 * @param cbSuccess 성공시 콜백
			 * @param cbFailure 실패시 콜백
			 */
			public NativeGooglePlusCallback(int cbSuccess, int cbFailure) {
				_cbSuccess = cbSuccess;
				_cbFailure = cbFailure;
			}
			
			@Override
			public void onGooglePlusCallbackSuccess(String jsonString) {
				// Each wrapper is one-shot. Whichever side fires, both IDs are unregistered
				// because native code registered them as a pair. The call is made before
				// unregistering so the ID is still valid when it runs.
				CallNative(_cbSuccess, jsonString);
				UnregisterNativeCallback(_cbSuccess);
				UnregisterNativeCallback(_cbFailure);
			}

			@Override
			public void onGooglePlusCallbackFailure(String jsonString) {
				CallNative(_cbFailure, jsonString);
				UnregisterNativeCallback(_cbSuccess);
				UnregisterNativeCallback(_cbFailure);
			}
		}
		
		/**
		 * Google Plus의 로그인 호출
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void login(int cbSuccess, int cbFailure)
		{
			if (Pati.getGooglePlusInstance() == null) {
				// With no instance, the failure is reported at once on the caller's thread with
				// -700. Both IDs are freed here because no callback will ever fire.
				CallNativeFailure(cbFailure, -700, "google+ instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getGooglePlusInstance().Login(new NativeGooglePlusCallback(cbSuccess, cbFailure));
		}

		/**
		 * Google Plus의 로그아웃 호출
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void logout(int cbSuccess, int cbFailure)
		{
			if (Pati.getGooglePlusInstance() == null) {
				CallNativeFailure(cbFailure, -700, "google+ instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getGooglePlusInstance().Logout(new NativeGooglePlusCallback(cbSuccess, cbFailure));
		}
		
		/**
		 * Google Plus의 계정 탈퇴 호출
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void unregister(int cbSuccess, int cbFailure)
		{
			if (Pati.getGooglePlusInstance() == null) {
				CallNativeFailure(cbFailure, -700, "google+ instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getGooglePlusInstance().Unregister(new NativeGooglePlusCallback(cbSuccess, cbFailure));
		}
	}
	
	/**
	 * Facebook callback을 native로 전달하기 위한 구조체
	 */
	public static class NativeFacebook {
		/**
		 * Facebook 로그인을 요청
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void login(int cbSuccess, int cbFailure)
		{
			if (Pati.getFacebookInstance() == null) {
				CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getFacebookInstance().login(new FacebookCallback.Login() {
				@Override
				public void onLoginSuccess(String uid, String accessToken, JSONObject info) {
					try {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("fbid", uid);
						// JSONObject.get throws JSONException when the key is absent, so a missing
						// "fbname" or "fbpic" sends the -800 failure instead of success.
						jsonObj.put("fbname", info.get("fbname"));
						jsonObj.put("fbpic", info.get("fbpic"));
						jsonObj.put("fbaccess", accessToken);
						CallNative(cbSuccess, jsonObj.toString());
						UnregisterNativeCallback(cbSuccess);
						UnregisterNativeCallback(cbFailure);
					} catch (JSONException e) {
						CallNativeJSONException(cbFailure);
						UnregisterNativeCallback(cbSuccess);
						UnregisterNativeCallback(cbFailure);
					}
				}
				
				@Override
				public void onLoginFailure(String errorMsg) {
					// Login failures always use -999, with the SDK message passed as errorMsg.
					CallNativeFailure(cbFailure, -999, errorMsg, null);
					UnregisterNativeCallback(cbSuccess);
					UnregisterNativeCallback(cbFailure);
				}
			});
		}
		
		/**
		 * Facebook 로그아웃을 요청합니다. 
		 */
		public static void logout()
		{
			// With no instance this returns silently, since there is no callback to notify.
			if (Pati.getFacebookInstance() == null) return;
			Pati.getFacebookInstance().logout();
		}
		
		/**
		 * 페이스북 계정 탈퇴를 요청합니다. 
		 */
		public static void unregister()
		{
			if (Pati.getFacebookInstance() == null) return;
			Pati.getFacebookInstance().unregister();
		}
		
		/**
		 * 페이스북 권한 허용 여부를 확인합니다.
		 * @param permissionName 확인할 권한 이름
		 * @return 허용 여부 (인스턴스가 없으면 false)
		 */
		public static boolean isGrantedPermission(String permissionName)
		{
			if (Pati.getFacebookInstance() == null) {
				Log.w("libpatisdk", "facebook instance is not initialized.");
				return false;
			}
			return Pati.getFacebookInstance().isGrantedPermission(permissionName);
		}
		
		/**
		 * 페이스북 권한 목록을 요청합니다.
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void getPermissions(int cbSuccess, int cbFailure)
		{
			if (Pati.getFacebookInstance() == null) {
				CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getFacebookInstance().getPermissions(new FacebookCallback.GetPermissions() {
				@Override
				public void onGetPermissionSuccess(String permissionJson) {
					CallNative(cbSuccess, permissionJson);
					UnregisterNativeCallback(cbSuccess);
					UnregisterNativeCallback(cbFailure);
				}
				
				@Override
				public void onGetPermissionFailure(String errorMsg) {
					// Permission lookup failures use -714.
					CallNativeFailure(cbFailure, -714, errorMsg, null);
					UnregisterNativeCallback(cbSuccess);
					UnregisterNativeCallback(cbFailure);
				}
			});
		}
		
		/**
		 * 거부된 페이스북 권한을 다시 요청합니다.
		 * @param permissionName 다시 요청할 권한 이름
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void reAskForDeclinedPermission(String permissionName, int cbSuccess, int cbFailure)
		{
			if (Pati.getFacebookInstance() == null) {
				CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getFacebookInstance().reAskForDeclinedPermission(permissionName, new FacebookCallback.ReAskPermission() {
				@Override
				public void onReAskPermissionSuccess() {
					// Success here carries no data, so native code receives "{}".
					CallNative(cbSuccess, "{}");
					UnregisterNativeCallback(cbSuccess);
					UnregisterNativeCallback(cbFailure);
				}
				
				@Override
				public void onReAskPermissionFailure(String errorMsg) {
					CallNativeFailure(cbFailure, -714, errorMsg, null);
					UnregisterNativeCallback(cbSuccess);
					UnregisterNativeCallback(cbFailure);
				}
			});
		}
		
		/**
		 * 페이스북 친구를 요청
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void getFriends(int cbSuccess, int cbFailure)
		{
			if (Pati.getFacebookInstance() == null) {
				CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getFacebookInstance().getFriend(new FacebookCallback.GetFriends() {
				@Override
				public void onGetFriendsSuccess(JSONObject appFriendsInfo, JSONObject nonAppFriendsInfo) {
					try {
						JSONArray app_fids = new JSONArray();
						// Friend IDs are the keys of appFriendsInfo. For example,
						// {"11":{...},"22":{...}} gives app_fids ["11","22"] in key-iteration
						// order.
						Iterator<String> itKeys = appFriendsInfo.keys();
					    while(itKeys.hasNext()) {
					        String fid = itKeys.next();
					        app_fids.put(fid);
					    }
					    
						JSONObject result = new JSONObject();
						result.put("app_fids", app_fids);
						result.put("app_finfos", appFriendsInfo);
						result.put("nonapp_finfos", nonAppFriendsInfo);
						CallNative(cbSuccess, result.toString());
						UnregisterNativeCallback(cbSuccess);
						UnregisterNativeCallback(cbFailure);
					} catch (JSONException e) {
						CallNativeJSONException(cbFailure);
						UnregisterNativeCallback(cbSuccess);
						UnregisterNativeCallback(cbFailure);
					}
				}
				
				@Override
				public void onGetFriendsFailure(String errorMsg) {
					// This failure sends errorMsg as plain text, not the errorCode/errorMsg object
					// the other failure paths send.
					CallNative(cbFailure, errorMsg);
					UnregisterNativeCallback(cbSuccess);
					UnregisterNativeCallback(cbFailure);
				}
			});
		}
		
		/**
		 * 페이스북 request 다이얼로그를 엽니다.
		 * @param params 페이스북 request 창에 매개변수로 넘길 값을 JSON 문자열로 표현합니다. <b>파라미터 값은 문자열(String)만 지원합니다.</b><br>
		 * <sub>ex) { "message":"Learn how to make your Android apps social", "title":"initial title" }</sub>
		 * @param message 다이얼로그 메시지
		 * @param title 다이얼로그 제목
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void requestWithRequestDialog(String params, String message, String title, int cbSuccess, int cbFailure)
		{
			if (Pati.getFacebookInstance() == null) {
				CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			// convert json string to bundle
			try {
				Bundle bundleParams = new Bundle();
				JSONObject jsonParams = new JSONObject(params);
				Iterator<String> keys = jsonParams.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					Object value = jsonParams.get(key);
					// Only string values reach the dialog. Others are logged and dropped without
					// failing, so {"title":"a","n":3} keeps only "title".
					if (value instanceof String) {
						bundleParams.putString(key, (String)value);
					} else {
						Log.e("libpatisdk", "invalid json params (only string) : [" + key + "] " + value.toString());
					}
				}
				Pati.getFacebookInstance().requestByDialog(
						bundleParams,
						title, message,
						new Callback.FacebookDialogAction() {
							@Override
							public void onFacebookDialogActionSuccess(String id) {
								// The success payload is the raw id string, not a JSON object.
								CallNative(cbSuccess, id);
								UnregisterNativeCallback(cbSuccess);
								UnregisterNativeCallback(cbFailure);
							}
							
							@Override
							public void onFacebookDialogActionFailure(boolean userCanceled, String errorMsg) {
								// The failure payload is one of two fixed plain-text strings, and
								// errorMsg is not forwarded.
								if (userCanceled)
									CallNative(cbFailure, "user canceled request");
								else
									CallNative(cbFailure, "error sending request");
								UnregisterNativeCallback(cbSuccess);
								UnregisterNativeCallback(cbFailure);
							}
						});
			} catch (JSONException e) {
				// Malformed params fail here, before any dialog opens.
				CallNative(cbFailure, "Invalid json params");
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
			}
		}
		
		public static void feedWithFeedDialog(String params, int cbSuccess, int cbFailure)
		{
			if (Pati.getFacebookInstance() == null) {
				CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			// convert json string to bundle
			try {
				Bundle bundleParams = new Bundle();
				JSONObject jsonParams = new JSONObject(params);
				Iterator<String> keys = jsonParams.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					Object value = jsonParams.get(key);
					if (value instanceof String) {
						bundleParams.putString(key, (String)value);
					} else {
						Log.e("libpatisdk", "invalid json params (only string) : [" + key + "] " + value.toString());
					}
				}
				// Every dialog field comes from the params bundle, and the five extra arguments
				// are all null.
				Pati.getFacebookInstance().publishFeedByDialog(
						bundleParams,
						null, null, null, null, null,
						new Callback.FacebookDialogAction() {
							@Override
							public void onFacebookDialogActionSuccess(String id) {
								CallNative(cbSuccess, id);
								UnregisterNativeCallback(cbSuccess);
								UnregisterNativeCallback(cbFailure);
							}
							
							@Override
							public void onFacebookDialogActionFailure(boolean userCanceled, String errorMsg) {
								if (userCanceled)
									CallNative(cbFailure, "user canceled request");
								else
									CallNative(cbFailure, "error sending request");
								UnregisterNativeCallback(cbSuccess);
								UnregisterNativeCallback(cbFailure);
							}
						});
			} catch (JSONException e) {
				CallNative(cbFailure, "Invalid json params");
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
			}
		}
	}
	
	
	/**
	 * Kakao callback을 native로 전달하기 위한 구조체
	 */
	public static class NativeKakao {
		/**
		 * kakao callback을 native로 전달하기 위해 Helper 클래스로부터 사용되는 콜백 클래스
		 */
		protected static class NativeKakaoCallback implements Callback.KakaoCallback {
			final int _cbSuccess;
			final int _cbFailure;
			
			public NativeKakaoCallback(int cbSuccess, int cbFailure) {
				_cbSuccess = cbSuccess;
				_cbFailure = cbFailure;
			}
			
			@Override
			public void onKakaoCallbackSuccess(String jsonString) {
				CallNative(_cbSuccess, jsonString);
				UnregisterNativeCallback(_cbSuccess);
				UnregisterNativeCallback(_cbFailure);
			}

			@Override
			public void onKakaoCallbackFailure(String jsonString) {
				CallNative(_cbFailure, jsonString);
				UnregisterNativeCallback(_cbSuccess);
				UnregisterNativeCallback(_cbFailure);
			}
		}
		
		public static boolean initKakao(String clientID, String clientSecret)
		{
			return Pati.getInstance().initKakao(clientID, clientSecret);
		}
		
		/**
		 * Kakao 로그인 요청
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void login(int cbSuccess, int cbFailure)
		{
			if (Pati.getKakaoInstance() == null) {
				CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getKakaoInstance().login(new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		
		/**
		 * Kakao 로그 아웃 요청
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void logout(int cbSuccess, int cbFailure)
		{
			if (Pati.getKakaoInstance() == null) {
				CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getKakaoInstance().logout(new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		
		/**
		 * Kakao 계정 탈퇴 요청
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void unregister(int cbSuccess, int cbFailure)
		{
			if (Pati.getKakaoInstance() == null) {
				CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getKakaoInstance().unregister(new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		
		/**
		 * Kakao 친구 요청
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void getFriends(int cbSuccess, int cbFailure)
		{
			if (Pati.getKakaoInstance() == null) {
				CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			Pati.getKakaoInstance().getFriends(new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		
		/**
		 * Kakao 메시지 송신 요청
		 * @param receiverID 메시지를 송신할 친구 ID
		 * @param templateId 초대 메시지 템플릿
		 * @param nick 보내는 사람 닉네임
		 * @param params 메시지에 executeurl로 넘길 값
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void sendInvite(String receiverID, String templateId, String nick, String params, int cbSuccess, int cbFailure)
		{
			if (Pati.getKakaoInstance() == null) {
				CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
			// The sender nick and params travel under the fixed keys "sender_nick" and
			// "executeurl".
			linkMessageMetaInfo.put("sender_nick", nick);
			linkMessageMetaInfo.put("executeurl", params);
			Pati.getKakaoInstance().sendLinkMessage(receiverID, templateId, linkMessageMetaInfo,
				new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		
		/**
		 * 이미지를 포함하는 Kakao 메시지 송신 요청
		 * @param receiverID 메시지를 송신할 친구의 Kakao ID
		 * @param message 메시지 내용
		 * @param imagePath 이미지 절대 경로
		 * @param templateId 초대 메시지 템플릿
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void sendMessageWithImage(String receiverID, String message, String imagePath, String templateId, int cbSuccess, int cbFailure)
		{
			if (Pati.getKakaoInstance() == null) {
				CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
			linkMessageMetaInfo.put("message", message);
			// BitmapFactory.decodeFile returns null for a file it cannot read or decode, so
			// "image" can map to null.
			if (imagePath != null && !imagePath.isEmpty())
				linkMessageMetaInfo.put("image", BitmapFactory.decodeFile(imagePath));
			Pati.getKakaoInstance().sendLinkMessage(receiverID, templateId, linkMessageMetaInfo,
				new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		
		/**
		 * 이미지를 포함하는 Kakao 메시지 송신 요청
		 * @param jsonStr 메시지 구조를 직렬화한 JSON
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void sendTagMessageWithImage(String jsonStr, int cbSuccess, int cbFailure)
		{
			if (Pati.getKakaoInstance() == null) {
				CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			try {
				JSONObject json = new JSONObject(jsonStr);
				// Missing keys fall back to "", so an absent receiver or templateId is sent as an
				// empty string rather than failing.
				String receiverID = json.optString("receiver", "");
				String templateId = json.optString("templateId", "");
				HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
				linkMessageMetaInfo.put("message", json.optString("msg", ""));
				String imagePath = json.optString("imagePath", "");
				if (imagePath != null && !imagePath.isEmpty())
					linkMessageMetaInfo.put("image", BitmapFactory.decodeFile(imagePath));
				// A "tag" that exists but is not an object makes getJSONObject throw, which ends
				// in the -500 failure. Tag entries are added last, so a tag key named "message" or
				// "image" replaces the value set above.
				if (json.opt("tag") != null) {
					JSONObject obj = json.getJSONObject("tag");
					for (int i = 0; i < obj.length(); i++) {
						String k = obj.names().getString(i);
						String v = obj.getString(k);
						linkMessageMetaInfo.put(k, v);
					}
				}
				Pati.getKakaoInstance().sendLinkMessage(receiverID, templateId, linkMessageMetaInfo,
					new NativeKakaoCallback(cbSuccess, cbFailure));
			} catch (JSONException e) {
				CallNativeFailure(cbFailure, -500, "invalid json in kakao", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
			}
		}
		
		/**
		 * Kakao 메시지 송신 요청 (링크 메시지)
		 * @param receiverId 메시지를 송신할 친구 ID
		 * @param templateId 초대 메시지 템플릿
		 * @param jsonMetaInfo 메시지 구조를 직렬화한 JSON
		 * <sub>ex) { "message":"Learn how to make your Android apps social", "title":"initial title" }</sub>
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void sendLinkMessage(
				String receiverId,
				String templateId,
				String jsonMetaInfo,
				int cbSuccess, int cbFailure)
		{
			if (Pati.getKakaoInstance() == null) {
				CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			try {
				JSONObject metaInfo = new JSONObject(jsonMetaInfo);
				HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
				String imagePath = metaInfo.optString("imagePath", "");
				if (imagePath != null && !imagePath.isEmpty())
					linkMessageMetaInfo.put("image", BitmapFactory.decodeFile(imagePath));
				String executeUrl = metaInfo.optString("executeurl", "");
				// The key is left out entirely when empty rather than sent as "".
				if (executeUrl != null && !executeUrl.isEmpty())
					linkMessageMetaInfo.put("executeurl", executeUrl);
				// optional meta information (tag)
				JSONObject tag = metaInfo.optJSONObject("tag");
				if (tag != null) {
					Iterator<String> it = tag.keys();
					String k, v;
					while(it.hasNext()) {
						k = it.next();
						v = tag.getString(k);
						// Tag entries are inserted after "image" and "executeurl", so a tag key
						// with either name overrides them.
						linkMessageMetaInfo.put(k,  v);
					}
				}
				Pati.getKakaoInstance().sendLinkMessage(receiverId, templateId, linkMessageMetaInfo,
					new NativeKakaoCallback(cbSuccess, cbFailure));
			} catch (JSONException e) {
				CallNativeFailure(cbFailure, -500, "invalid json in kakao", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
			}
		}
		
		/**
		 * 카카오 스토리 사진 포스팅 (미구현, 항상 실패 콜백을 호출합니다)
		 * @param uid 사용자 ID
		 * @param bitmapPath 이미지 절대 경로
		 * @param message 메시지 내용
		 * @param cbSuccess 성공시 콜백
		 * @param cbFailure 실패시 콜백
		 */
		public static void postKakaoStory(String uid, String bitmapPath, String message, int cbSuccess, int cbFailure)
		{
			if (Pati.getKakaoInstance() == null) {
				CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
				return;
			}
			// This always ends in failure. The instance check above still runs first, so an
			// uninitialized Kakao reports that reason instead.
			CallNativeFailure(cbFailure, -700, "not implemented.", null);
			UnregisterNativeCallback(cbSuccess);
			UnregisterNativeCallback(cbFailure);
			
		}
	}
	
	/**
	 * C++ 콜백 호출시 에러 구조체
	 * @param cbFailure 실패 시 호출되는 콜백함수 포인터
	 * @param errorCode 에러 코드
	 * @param errorMsg 에러 메시지
	 * @param otherInfos 추가 정보 (null이면 빈 객체)
	 */
	public static void CallNativeFailure(int cbFailure, int errorCode, String errorMsg, JSONObject otherInfos)
	{
		// A null otherInfos becomes {} so the payload always carries an object.
		if (otherInfos == null)
			otherInfos = new JSONObject();
		// Example: errorCode -700 with message "x" gives { "errorCode":-700, "errorMsg":"x",
		// "otherInfos":{} }. In this form errorCode is an unquoted number.
		CallNative(cbFailure, String.format("{ \"errorCode\":%d, \"errorMsg\":%s, \"otherInfos\":%s }", errorCode, JSONObject.quote(String.valueOf(errorMsg)), otherInfos.toString()));
	}
	/**
	 * C++ 콜백 호출시 invalid json exception 에러 구조체
	 * @param cbID 콜백 함수 포인터
	 */
	public static void CallNativeJSONException(int cbID)
	{
		CallNativeFailure(cbID, -800, "invalid json in native interface", null);
	}

	/**
	 * 저장된 디바이스 토큰을 리턴합니다.
	 */
	public static String getPushToken()
	{
		// Never returns null; an unset token gives "".
		return (NotificationReceiver.getPushToken() != null) ? NotificationReceiver.getPushToken() : "";
	}
	
	/**
	 * 디바이스 내부에 토스트(toast)를 표시합니다.
	 */
	public static void showToastMessage(final String message) {
		// The context must be an Activity, otherwise the cast fails.
		Activity activity = (Activity) Pati.getInstance().getContext();
		// Toasts have to be created and shown on the UI thread, so the work is posted there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("libpatisdk", "TOAST: " + message);
				Toast toast = Toast.makeText(Pati.getInstance().getContext(), message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * 디바이스 토큰을 얻기위해 GCM에 등록합니다.
	 */
	public static void registerRemoteNotification() {
		if (Pati.kGCMProjectNumber != null)
			GCMRegistrar.register(Pati.getInstance().getContext(), Pati.kGCMProjectNumber);
		else
			GCMRegistrar.register(Pati.getInstance().getContext(), "YOUR_GCM_PROJECT_NUMBER");
	}

	/**
	 * 디바이스 토큰을 GCM으로부터 unregister 합니다. 
	 */
	public static void unregisterRemoteNotification() {
		GCMRegistrar.unregister(Pati.getInstance().getContext());
	}
	
	/**
	 * 디바이스 내 웹 브라우저로 url을 엽니다.
	 */
	public static void openWebBrowser(String url) {
		// If no app handles the URI, startActivity throws ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		Pati.getInstance().getContext().startActivity(i);
	}
	
	/**
	 * 웹뷰를 표시합니다.
	 * @param url 하이퍼텍스트 string
	 * @param orientation 화면 방향
	 */
	public static void openWebView(String url, int orientation) {
		Pati.getInstance().openWebView(url, orientation);
	}
	
	/**
	 * 다이얼로그 형식의 웹뷰를 표시합니다.
	 * @param url 하이퍼텍스트 string
	 * @param width dialog 폭
	 * @param height dialog 높이
	 */
	public static void openWebViewDialog(String url, int width, int height) {
		Pati.getInstance().openWebViewDialog(url, width, height);	
	}

	/**
	 * post data를 담아 웹뷰를 표시합니다.
	 * @param url 하이퍼텍스트 string
	 * @param postData post data로 넘기고 싶은 form data 값
	 * @param orientation 화면 방향
	 */
	public static void openWebViewPostData(String url, String postData, int orientation) {
		Pati.getInstance().openWebView(url, postData, orientation);
	}
	
	/**
	 * post data를 담아 다이얼로그 형식의 웹뷰를 표시합니다.
	 * @param url 하이퍼텍스트 string
	 * @param postData post data로 넘기고 싶은 form data 값
	 * @param width dialog 폭
	 * @param height dialog 높이
	 */
	public static void openWebViewDialogPostData(String url, String postData, int width, int height) {
		Pati.getInstance().openWebViewDialog(url, postData, width, height);
	}
	
	/**
	 * 디바이스 내부의 사진 리스트 팝업 을 연다.
	 * @param  outFilePath 사진을 선택하고 결과값을 받을 file의 full path
	 * @param  width 크롭 사각형 가로 길이.
	 * @param  height 크롭 사각형 세로 길이.
	 * @param  callback 콜백함수.  
	 */
	public static void cropImageInGallery(String outFilePath, int width, int height, int callback) {
		Photo.selectPhoto(outFilePath, width, height, callback);
    }
	
	/**
	 * 카메라를 호출하여 사진 찍을 수 있다.
	 * @param outFilePath 사진을 선택하고 결과값을 받을 file의 full path
	 * @param width 크롭 사각형 가로 길이.
	 * @param height 크롭 사각형 세로 길이.
	 * @param callback 콜백함수.  
	 */
	public static void cropImageByTakeshot(String outFilePath, int width, int height, int callback)
	{
		Photo.takePhoto(outFilePath, width, height, callback);
	}
	
	
	
	/**
	 * native async execution interface
	 * @param cbID 콜백 함수 포인터
	 */
	public static void runAsync(final int cbID)
	{
		// The native callback runs on a pool thread with "{}" and fires exactly once, then its ID
		// is freed.
		ThreadPool.execute(
			new Runnable() {
				@Override
				public void run()
				{
					CallNative(cbID, "{}");
					UnregisterNativeCallback(cbID);
				}
			}
		);
	}
	
	/**
	 * In-app 결제 네이티브 레이어
	 */
	public static class NativePayment {
		/** 구매 결과 native callback */ 
		private static Callback.PurchaseCashProductResult _purchaseResultCallback = null;
		/** callback NativeHandler ID (Unregistering Reference) */ 
		private static int _purchaseResultCallbackNativeID = -1;
		
		/**
		 * Purchase Callback 실행하는 succes 콜백 부분
		 * @param jsonResult 성공시 결과값의 json
		 */
		public static void callPurchaseResultSuccess(JSONObject jsonResult)
		{
				// Requires setPurchaseResultCallback to have run first, because the handler is
				// used without a null check.
				_purchaseResultCallback.onResult(true, jsonResult);
		}
		
		/**
		 * Purchase Callback 실행하는 failure 콜백 부분
		 * @param errorCode 에러 코드
		 * @param errorMsg 에러 메시지
		 */
		public static void callPurchaseResultFailure(String errorCode, String errorMsg)
		{
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("code", errorCode);
				jObj.put("msg", errorMsg);
				_purchaseResultCallback.onResult(false, jObj);
			} catch(JSONException e) {
				// The handler gets null here, which it turns into the fixed -800 payload.
				_purchaseResultCallback.onResult(false, null);
			}
		}
		
		/**
		 * Call In-app Purchase request property
		 * @param jsonProducts productIds를 담고있는 JSON 문자열
		 * @param cbSuccess success 콜백
		 * @param cbFailure failure 콜백
		 */
		public static void retrieveCashProducts(final String jsonProducts, final int cbSuccess, final int cbFailure)
		{
			final Callback.GetCashProducts callback =  new Callback.GetCashProducts() {
				@Override
				public void onSuccess(JSONObject result) {
					CallNative(cbSuccess, result.toString());
					UnregisterNativeCallback(cbSuccess);
					UnregisterNativeCallback(cbFailure);
				}
				
				@Override
				public void onFailure(String errorCode, String errorMsg, JSONObject otherInfos) {
					if (otherInfos == null)
						otherInfos = new JSONObject();
					// Unlike CallNativeFailure, errorCode is a quoted string here. For example,
					// "-720" becomes "errorCode":"-720", not -720.
					CallNative(cbFailure, String.format("{ \"errorCode\":\"%s\", \"errorMsg\":%s, \"otherInfos\":%s }", errorCode, JSONObject.quote(String.valueOf(errorMsg)), otherInfos.toString()));
					UnregisterNativeCallback(cbSuccess);
					UnregisterNativeCallback(cbFailure);
				}
			};
			// callback.onFailure already unregisters both IDs, so returning right after it is
			// enough.
			if (Pati.getInstance().isPaymentDisabled()) {
				callback.onFailure("-720", "payment disabled", null);
				return;
			}
			Pati.MARKET market = Pati.getInstance().getMarketEnum();
			switch (market)
			{
				case GOOGLE:
				{
					try {
						// The JSON is parsed before the store call, so malformed jsonProducts
						// fails with -800 on the calling thread.
						JSONObject products = new JSONObject(jsonProducts);
						IAPGooglePlay.getInstance().getCashProducts(Pati.getInstance().getContext(), products, callback);
					} catch (JSONException e) {
						callback.onFailure("-800", "invalid json in native interface", new JSONObject());
					}
				}
				break;
				case NSTORE:
				{
					// The raw string is passed on unparsed, so this branch does no JSON check of
					// its own.
					IAPNaver.getInstance().requestProductInfos(Pati.NAVER_REQUEST_PRODUCT_INFOS, jsonProducts, callback);
				}
				break;
				case TSTORE:
				{
					try {
						JSONObject products = new JSONObject(jsonProducts);
						// No store is queried for this market. The parsed product list is echoed
						// back as the success result, and invalid JSON gives -800.
						callback.onSuccess(products);
					} catch (JSONException e) {
						callback.onFailure("-800", "invalid json in native interface", new JSONObject());
					}
				}
				break;

				default:
					break;
			}
		}
		
		/**
		 * 구매 결과를 받을 native 콜백을 등록하고, 마켓별 결제 모듈에 콜백 준비를 알립니다.
		 * @param cbResult 구매 결과 콜백
		 */
		public static void setPurchaseResultCallback(final int cbResult)
		{
			// clear prev. native callback redundancy.
			if (_purchaseResultCallback != null) {
				// Dropping the old handler and unregistering its native ID keeps only one
				// purchase-result callback alive. Without this, each repeated call would leave the
				// earlier native callback registered.
				_purchaseResultCallback = null;
				UnregisterNativeCallback(_purchaseResultCallbackNativeID);
			}
			
			// This handler is long-lived. It is reused for every purchase result and never
			// unregistered after firing, unlike the one-shot callback pairs elsewhere. Its payload
			// has the form {"success":true,"result":{...}}.
			_purchaseResultCallback = new Callback.PurchaseCashProductResult() {
				@Override
				public void onResult(boolean isSuccess, JSONObject result)
				{
					try
					{
						// A null result is sent to the catch so native code still gets a
						// well-formed payload, the fixed -800 object below, instead of an empty
						// result.
						if (result == null) throw new JSONException("");
						
						JSONObject json = new JSONObject();
						json.put("success", isSuccess);
						json.put("result", result);
						CallNative(cbResult, json.toString());
					} catch (JSONException e) {
						CallNative(cbResult, "{ \"success\":false, \"result\":{ \"code\":\"-800\", \"msg\":\"invalid JSON Exception.\" } }");
					}
				}
			};
			
			if (Pati.getInstance().isPaymentDisabled()) {
				// The ID is stored even when payment is disabled so a later call can unregister
				// it. The -720 failure is delivered at once through the handler just created.
				_purchaseResultCallbackNativeID = cbResult;
				callPurchaseResultFailure("-720", "payment disabled");
				return;
			}
			
			Pati.MARKET market = Pati.getInstance().getMarketEnum();
			switch (market)
			{
			case GOOGLE:
				{
				IAPGooglePlay.onCallbackReady();
				_purchaseResultCallbackNativeID = cbResult;
				}
				break;
			case NSTORE:
				{
				IAPNaver.onCallbackReady();
				_purchaseResultCallbackNativeID = cbResult;
				}
				break;
			case TSTORE:
				{
				IAPTstore.onCallbackReady();
				_purchaseResultCallbackNativeID = cbResult;
				}
				break;
				
			default:
				{
				// This must run before the handler is cleared below, because
				// callPurchaseResultFailure uses it directly. After the reset, purchaseCashProduct
				// answers -712 until a known market is set.
				callPurchaseResultFailure("-713", "can't found market. payment unavailable.");
				UnregisterNativeCallback(cbResult);
				_purchaseResultCallback = null;
				}
				break;
			}
		}
		
		/**
		 * In-app purchase를 실행하는 부분
		 * @param productId product ID
		 * @param platformSerial platform serial (서버와 연동된 시리얼번호)
		 * @param cbFailure 콜백 실패
		 */
		public static void purchaseCashProduct(final String productId, final String platformSerial, final int cbFailure) {
			
			// Only failures are reported through cbFailure, and it is unregistered only when
			// onFailure fires. A successful purchase is reported through the purchase-result
			// callback instead.
			Callback.PurchaseCashProductFailure callback = new Callback.PurchaseCashProductFailure() {
				@Override
				public void onFailure(String errorCode, String errorMsg, JSONObject otherInfos) {
					if (otherInfos == null)
						otherInfos = new JSONObject();
					CallNative(cbFailure, String.format("{ \"errorCode\":\"%s\", \"errorMsg\":%s, \"otherInfos\":%s }", errorCode, JSONObject.quote(String.valueOf(errorMsg)), otherInfos.toString()));
					UnregisterNativeCallback(cbFailure);
				}
			};
			
			if (Pati.getInstance().isPaymentDisabled()) {
				callback.onFailure("-720", "payment disabled", null);
				return;
			}
			
			// NativePayment.purchaseCashProduct() 는 구매 콜백인 callPurchaseResultSuccess/Failure가 세팅되기 전에는
			// 불릴 수 없다.
			if (_purchaseResultCallback == null) {
				// This check comes after the -720 test, so a disabled payment reports -720 even
				// when no handler is set.
				callback.onFailure("-712", "purchase callback must be settled", null);
				return;
			}
			
			Pati.MARKET market = Pati.getInstance().getMarketEnum();
			switch (market)
			{
				case GOOGLE:
				{
					IAPGooglePlay.getInstance().purchaseProduct(productId, platformSerial, callback);
				}
				break;
				
				case NSTORE:
				{
					// This branch and the TSTORE one never receive the failure callback, so their
					// outcomes come back only through the purchase-result callback.
					IAPNaver.getInstance().requestPayment(Pati.NAVER_REQUEST_PAYMENT, productId, platformSerial);
				}
				break;

				case TSTORE:
				{
					IAPTstore.getInstance().requestPayment(productId, platformSerial);
				}
				break;
				
				default:
					break;
			}
		}
		
		/**
		 * PurchaseResult 를 담는 구조체
		 */
		public static class PurchaseResult {
			/**
			 * Both values are fixed at construction because there are no setters.
			 */
			private String _data;
			private String _signature;
			
			/**
			 * 성공시 영수증 데이터와 signature를 담는 구조체
			 * @param data 영수증 데이터
			 * @param signature validation을 위한 signature
			 */
			public PurchaseResult(String data, String signature)
			{
				_data = data;
				_signature = signature;
			}
			
			/**
			 * 서버 전송용 영수증 JSON구조 반환
			 * @return 영수증 데이터
			 */
			public String getData() {
				return _data;
			}
			/**
			 * 서버 전송용 인증 정보 반환
			 * @return signature
			 */
			public String getSignature() {
				return _signature;
			}
		}
		
		/**
		 * 서버로 request를 보내고, 서버에서 validation 확인 후 C++에 Report 하는 과정
		 * @param jsonObj HttpRequest에서 서버에 보낼 데이터
		 * @param apiPath HttpRequest를 위한 api Path
		 */
		public static void validatePurchase(final JSONObject jsonObj, String apiPath)
		{
			// Example: game ID 12 with apiPath "google" posts to "/c/12/payment/validate/google".
			ThreadPool.execute(new HttpRequest("/c/" + Pati.getInstance().getGameId() + "/payment/validate/" + apiPath, true, jsonObj, true) {
			@Override
			public void onSuccess(JSONObject result) {
				Pati.MARKET market = Pati.getInstance().getMarketEnum();
				switch (market)
				{
					case GOOGLE:
					{
						// The token is consumed only when the server returned one. It and "sn" are
						// then removed so they never reach native code.
						if (result.has("token")) {
							IAPGooglePlay.getInstance().consumeProduct(result.optString("token"));
						}	
						result.remove("token");
						// A missing "state" reads as "" and counts as a failure. The failure
						// message is then the whole remaining result as text, under code -713.
						result.remove("sn");
						// state가 success면 성공 콜백, 아니면 실패 콜백
						if (result.optString("state").equals("success")) 
							NativePayment.callPurchaseResultSuccess(result);
						else
							NativePayment.callPurchaseResultFailure("-713", result.toString());
					}
					break;
					case NSTORE:
					{
						if (result.has("paymentseq")) {
							// The serial comes from the server result, as in the TSTORE branch;
							// the request body holds only data and signature.
							IAPNaver.getInstance().removeNaverLocalStoredPurchase(result.optString("paymentseq"), result.optString("sn")); 
						}
						result.remove("paymentseq");
						result.remove("sn");
						// state가 success면 성공 콜백, 아니면 실패 콜백
						if (result.optString("state").equals("success")) 
							NativePayment.callPurchaseResultSuccess(result);
						else
							NativePayment.callPurchaseResultFailure("-713", result.toString());
					}
					break;
					case TSTORE:
					{
						// This runs whether or not validation succeeded. A result without "sn"
						// passes "".
						IAPTstore.getInstance().removePendingPurchaseSerial(result.optString("sn"));	
						result.remove("sn");
						// state가 success면 성공 콜백, 아니면 실패 콜백
						if (result.optString("state").equals("success")) 
							NativePayment.callPurchaseResultSuccess(result);
						else
							NativePayment.callPurchaseResultFailure("-713", result.toString());
					}
					break;
					default:
						break;
				}
				
			}

			/**
			 * httpRequest Failure 구문
			 * @param errorCode 에러 코드
			 * @param errorMsg 에러 메시지
			 * @param otherInfos 추가 정보 담는 JSON
			 */
			@Override
			public void onFailure(int errorCode, String errorMsg, JSONObject otherInfos) {
			    Log.e("libpatisdk", "[PATI] Inapp Purchase failed. code : " + errorCode + ", msg : " + errorMsg);
				// Transport error codes are numeric and are turned into strings to match the
				// "code" field of the purchase-result payload.
				NativePayment.callPurchaseResultFailure(String.valueOf(errorCode), errorMsg);
			}
			});
		}
	}
	
	/**
	 * HttpRequest 네이티브 인터페이스
	 * postRequestJSON
	 * postRequestJSONWithFiles
	 * setClientKey
	 * clearCookie
	 * setTestMode
	 * setSessionCookie
	 */
	public static class NativeHttpRequest {
		/**
		 * 테스트 서버 url 설정
		 */
		public static void setTestMode(String url)
		{
			HttpRequest.setTestMode(url);
		}
		
		/**
		 * HttpRequest에 사용할 clientKey 셋팅
		 * @param clientKey client key
		 */
		public static void setClientKey(String clientKey)
		{
			HttpRequest.setClientKey(clientKey);
		}
		
		/**
		 * sessionCookie 셋팅 함수
		 * @param cookie session Cookie
		 */
		public static void setSessionCookie(String cookie)
		{
			HttpRequest.setSessionCookie(cookie);
		}
		
		/**
		 * cookie 초기화 함수
		 */
		public static void clearCookie() {
			HttpRequest.clearCookie();
		}

		/**
		 * JSON Post
		 * @param api 요청할 api
		 * @param json 요청 시 첨부 json (Object JSON)
		 * @param useCookie 세션 쿠키 사용 여부
		 * @param cbSuccess 콜백 함수 포인터
		 * @param cbFailure 콜백 함수 포인터
		 */
		public static void postRequestJSON(String api, String json, boolean useCookie, final int cbSuccess, final int cbFailure)
		{
			try {
				// The body is parsed before queuing, so invalid JSON fails synchronously with -800
				// and no request is sent.
				JSONObject request = new JSONObject(json);
				ThreadPool.execute(
					new HttpRequest(api, true, request, useCookie) {
						@Override
						public void onSuccess(JSONObject result) {
							// A null result gives an empty string, not "{}", so native code must
							// accept an empty payload.
							if (result != null)
								CallNative(cbSuccess, result.toString());
							else
								CallNative(cbSuccess, "");
							UnregisterNativeCallback(cbSuccess);
							UnregisterNativeCallback(cbFailure);
						}

						@Override
						public void onFailure(int errorCode, String errorMsg, JSONObject otherInfos) {
							CallNativeFailure(cbFailure, errorCode, errorMsg, otherInfos);
							UnregisterNativeCallback(cbSuccess);
							UnregisterNativeCallback(cbFailure);
						}
					});
			} catch (JSONException e) {
				CallNativeJSONException(cbFailure);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
			}
		}
		
		/**
		 * JSON Post with files
		 * @param api 요청할 api
		 * @param json 요청 시 첨부 json (Object JSON)
		 * @param files 전송할 file Object JSON. ex) { "filename":"/full/path/to/file" }
		 * @param useCookie 세션 쿠키 사용 여부
		 * @param cbSuccess 콜백 함수 포인터
		 * @param cbFailure 콜백 함수 포인터
		 */
		public static void postRequestJSONWithFiles(String api, String json, String files, boolean useCookie, final int cbSuccess, final int cbFailure)
		{
			try {
				JSONObject request = new JSONObject(json);
				// Both strings must parse. If either fails, no request is sent and the -800
				// failure is reported.
				JSONObject fileDic = new JSONObject(files);
				ThreadPool.execute
				(
					new HttpRequest(api, true, request, fileDic, useCookie) {
						@Override
						public void onSuccess(JSONObject result) {
							if (result != null)
								CallNative(cbSuccess, result.toString());
							else
								CallNative(cbSuccess, "");
							UnregisterNativeCallback(cbSuccess);
							UnregisterNativeCallback(cbFailure);
						}
		
						@Override
						public void onFailure(int errorCode, String errorMsg, JSONObject otherInfos) {
							CallNativeFailure(cbFailure, errorCode, errorMsg, otherInfos);
							UnregisterNativeCallback(cbSuccess);
							UnregisterNativeCallback(cbFailure);
						}
					}
				);
			} catch (JSONException e) {
				CallNativeJSONException(cbFailure);
				UnregisterNativeCallback(cbSuccess);
				UnregisterNativeCallback(cbFailure);
			}
		}
	}

	/**
	 * SharedPrefernce 인터페이스
	 */
	public static class NativeSharedPreferences
	{
		/**
		 * 선언이 되면 commit 되지 않은 editor가 있다는 것.(동시에 여러 값을 수정할 수 있도록 static 멤버로 둠)
		 */
		private static SharedPreferences.Editor _editor;
		
		/**
		 * commit 되지 않은 editor가 있으면 재사용하고, 없으면 새로 엽니다.
		 * @return editor
		 */
		private static SharedPreferences.Editor openEditor()
		{
			// One editor is shared by set and remove until save, so several changes are committed
			// together.
			if (_editor == null)
				_editor = Pati.getInstance().getSharedPreferences().edit();
			return _editor;
		}
		
		/**
		 * SharedPreferences를 불러옵니다.
		 */
		public static void load()
		{
			Pati.getInstance().loadSharedPreferences();
		}
		
		/**
		 * 저장하는 메소드, true, false를 리턴한다
		 * @return 성공여부
		 */
		public static boolean save()
		{
			// Returns false both when nothing is pending and when commit fails. On failure the
			// editor is kept, so the pending edits remain for another save.
			if (_editor == null || (!_editor.commit()))
				return false;
			_editor = null;
			return true;
		}
		
		/**
		 * 값존재 여부
		 * @param key SharedPref key
		 * @return 해당 key의 존재 여부 true/false
		 */
		public static boolean contain(String key)
		{
			if (Pati.getInstance() == null) {
				Log.e("libpatisdk", "NativeSharedPref accessed non-initialized Pati Instance.");
				return false;
			}
			// This reads the stored preferences, not the pending editor, so values from set are
			// not visible here until save succeeds.
			return Pati.getInstance().getSharedPreferences().contains(key);
		}
		
		/**
		 * shared Pref get 값
		 * @param key SharedPref key
		 * @param defaultValue 초기값
		 * @return 저장된 값 (Pati 인스턴스가 없으면 빈 문자열)
		 */
		public static String get(String key, String defaultValue)
		{
			if (Pati.getInstance() == null) {
				Log.e("libpatisdk", "NativeSharedPref accessed non-initialized Pati Instance.");
				// Returns "" here, not defaultValue.
				return "";
			}
			SharedPreferences sp = Pati.getInstance().getSharedPreferences(); 
			return sp.getString(key, defaultValue);
		}

		/**
		 * SharedPref 셋팅. save()를 호출해야 저장된다.
		 * @param key SharedPref key
		 * @param value SharedPref value
		 */
		public static void set(String key, String value)
		{
			if (Pati.getInstance() == null) {
				Log.e("libpatisdk", "NativeSharedPref accessed non-initialized Pati Instance.");
				return;
			}
			SharedPreferences.Editor editor = openEditor();
			editor.putString(key, value);
		}
		
		/**
		 * 해당 키값에 데이터 삭제.
		 * @param key 삭제할 SharedPref key
		 */
		public static void remove(String key)
		{
			if (Pati.getInstance() == null) {
				Log.e("libpatisdk", "NativeSharedPref accessed non-initialized Pati Instance.");
				return;
			}
			SharedPreferences.Editor editor = openEditor();
			editor.remove(key);
		}
	}
}
