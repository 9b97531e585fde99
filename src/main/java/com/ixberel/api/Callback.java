package com.ixberel.api;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds callback types only. Every interface extending onCallback reports failure as an int error
 * code, a message and JSON data.
 */
public final class Callback {

	public interface onCallback {
		public void onFailure(int error, String message, JSONObject data);
	}

	// Callbacks
	public interface Login extends onCallback {
		public void onSuccess(int uid, int csn, String csname, JSONObject userInfo);
	}

	public interface SignupPati extends onCallback {
		public void onSuccess(int uid, int csn, String csname, JSONObject userInfo);
	}

	public interface AddAuth extends onCallback {
		public void onSuccess();
	}

	public interface GetFaceBookFriends extends onCallback {
		public void onSuccess(JSONArray array);
	}

	public interface GetGameFriends extends onCallback {
		public void onSuccess(JSONArray array);
	}

	public interface GameFriendRelationCallback extends onCallback {
		public void onSuccess(int relation);
	}

	public interface Logout extends onCallback {
		public void onSuccess();
	}

	public interface Unregister extends onCallback {
		public void onSuccess();
	}

	public interface ForgotPassword extends onCallback {
		public void onSuccess();
	}

	public interface ChangePassword extends onCallback {
		public void onSuccess();
	}

	public interface CheckTerms extends onCallback {
		public void onSuccess(String policy, String policyURL, String terms, String termsURL);
	}

	/**
	 * Does not extend onCallback: its failure error is a String, not an int.
	 */
	public interface GetCashProducts {
		public void onFailure(String error, String message, JSONObject data);
		public void onSuccess(JSONObject products);
	}

	/**
	 * Success and failure both arrive here, told apart by the flag.
	 */
	public interface PurchaseCashProductResult {
		public void onResult(boolean success, JSONObject result);
	}

	/**
	 * Same failure shape as GetCashProducts, with a String error.
	 */
	public interface PurchaseCashProductFailure {
		public void onFailure(String error, String message, JSONObject data);
	}

	/**
	 * userCanceled is true when the user dismissed the dialog, and false when an error occurred.
	 */
	public interface FacebookDialogAction {
		public void onFacebookDialogActionSuccess(String postId);
		public void onFacebookDialogActionFailure(boolean userCanceled, String errorMessage);
	}


	/**
	 * binder for google api builder
	 */
	public static abstract class BuildGoogleApiClient {
		/**
		 * Given the builder before it is built, so the implementer can add to it.
		 */
		public abstract void onBuild(GoogleApiClient.Builder builder);
	}

	/**
	 * Callback for Google+
	 */
	public interface GooglePlusCallback {
		/**
		 * Callback when request failure.
		 * @param error: failure message
		 */
		public void onGooglePlusCallbackFailure(String error);
		/**
		 * Callback when request success.
		 * @param result: result of the request as JSON (login: profile, account name and access token)
		 */
		public void onGooglePlusCallbackSuccess(String result);
	}

	/**
	 * Callback for Kakao UserManagement
	 */
	public interface KakaoCallback {
		/**
		 * Callback when request failure.
		 * @param error: failure message
		 */
		public void onKakaoCallbackFailure(String error);
		/**
		 * Callback when request success.
		 * @param result: result of the request
		 */
		public void onKakaoCallbackSuccess(String result);
	}
}
