/*
 * Groups the callback interfaces of the Facebook calls, one per operation, each pairing a success
 * method that carries that operation's result with a failure method that carries an error message.
 */
package com.ixberel.api;

import org.json.JSONObject;

/**
 * Holds the callback types of the Facebook wrapper only.
 */
public final class FacebookCallback {

	public interface Login {
		public void onLoginSuccess(String uid, String accessToken, JSONObject info);
		public void onLoginFailure(String errorMsg);
	}

	public interface GetFriends {
		/**
		 * App friends and non-app friends arrive as two separate JSON objects.
		 */
		public void onGetFriendsSuccess(JSONObject appFriendsInfo, JSONObject nonAppFriendsInfo);
		public void onGetFriendsFailure(String errorMsg);
	}

	public interface GetPermissions {
		public void onGetPermissionSuccess(String permissionJson);
		public void onGetPermissionFailure(String errorMsg);
	}

	public interface ReAskPermission {
		public void onReAskPermissionSuccess();
		public void onReAskPermissionFailure(String errorMsg);
	}
}
