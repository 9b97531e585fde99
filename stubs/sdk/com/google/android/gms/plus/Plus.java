// Stand-in for Google Play services' Plus entry points, not the real SDK: answers from DeviceAccount.
package com.google.android.gms.plus;

import com.google.android.gms.auth.DeviceAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

	public static class AccountApi {
		/**
		 * The client argument is ignored here; the stub reads and changes only DeviceAccount,
		 * while the library works through the connected client.
		 */
		public static void clearDefaultAccount(GoogleApiClient client) {
			DeviceAccount.forget();
		}

		public static String getAccountName(GoogleApiClient client) {
			return DeviceAccount.name();
		}

		/** Drops the tokens the account granted, forgets it and disconnects; answers success. */
		public static PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
			DeviceAccount.revoke(DeviceAccount.name());
			DeviceAccount.forget();
			client.disconnect();
			return new PendingResult<Status>(new Status(true));
		}
	}

	public static class PeopleApi {
		public static Person getCurrentPerson(GoogleApiClient client) {
			if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
			return new Person(DeviceAccount.id(), DeviceAccount.profileUrl());
		}
	}
}
