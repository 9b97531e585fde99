/*
 * Tests the Kakao calls of NativeKakao against Kakao.Account, which holds the signed-in user, that
 * user's friends and every message sent. signIn sets up user 7, "kim", with one app friend 8 and
 * one other friend 9, then calls initKakao. Login tokens are kept in NativeSharedPreferences under
 * KakaoAccessToken and KakaoRefreshToken, and pref reads them back. Failures come either as status
 * and message objects from Kakao or as errorCode and errorMsg envelopes.
 */
package com.ixberel.api;

import static org.junit.Assert.*;

import com.ixberel.api.NativeSupport.NativeKakao;
import com.ixberel.host.NativeSide;
import com.kakao.api.Kakao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class KakaoTest extends GameTest {
	/**
	 * Uses id for success and id + 1 for failure, and returns the parsed success payload.
	 */
	private static JSONObject login(int id) throws Exception {
		NativeKakao.login(id, id + 1);
		return new JSONObject(NativeSide.await(id));
	}

	/**
	 * Passes null as the default, so a dropped token reads as null.
	 */
	private static String pref(String key) {
		return NativeSupport.NativeSharedPreferences.get(key, null);
	}

	/**
	 * Takes keys and values in turn; an odd count would index past the end. HashMap equality
	 * ignores order, so only the entries matter.
	 */
	private static Map<String, Object> meta(String... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	private static void signIn() throws Exception {
		Kakao.Account.signIn(7, "kim", "http://img/7");
		Kakao.Account.setFriends(new JSONArray("[{\"user_id\":\"8\"}]"), new JSONArray("[{\"user_id\":\"9\"}]"));
		NativeKakao.initKakao("cid", "secret");
	}

	// Init/login: the user logs in by hand and its tokens are saved; after a restart initKakao logs in with them.
	@Test
	public void initAndLogin() throws Exception {
		signIn();
		JSONObject first = login(1);
		assertEquals(pref("KakaoAccessToken"), first.getString("accesstoken"));
		assertEquals(pref("KakaoRefreshToken"), first.getString("refreshtoken"));
		assertEquals("kim", first.getJSONObject("userinfo").getString("nickname"));
		// With tokens saved, initKakao reports true, as it would after a restart.
		assertTrue(NativeKakao.initKakao("cid", "secret"));
		JSONObject again = login(3);
		assertEquals(first.getString("accesstoken"), again.getString("accesstoken"));
		// The payload's value must be the string "7" to match here; the manual login at the end of
		// autoLoginFallsBackToManual yields the number 7.
		assertEquals("7", again.getJSONObject("userinfo").get("user_id"));
		// Both logins released their success and failure ids.
		assertEquals(Arrays.asList(1, 2, 3, 4), NativeSide.unregistered());
	}

	// Logout/unregister: each answers {} and drops the saved tokens; unregister also removes the user.
	@Test
	public void logoutAndUnregister() throws Exception {
		signIn();
		login(1);
		NativeKakao.logout(3, 4);
		assertEquals("{}", NativeSide.await(3));
		assertNull(pref("KakaoAccessToken"));
		// The user is still signed in to Kakao, so a manual login succeeds again after logout.
		login(5);
		NativeKakao.unregister(7, 8);
		assertEquals("{}", NativeSide.await(7));
		assertNull(pref("KakaoRefreshToken"));
		NativeKakao.login(9, 10);
		// Unregister removed the user, so the next login fails with status -13 on the failure id.
		assertEquals(-13, new JSONObject(NativeSide.await(10)).getInt("status"));
	}

	// Friends/invite/messages: friends come as the server lists them and each message reaches its friend with its meta info.
	@Test
	public void friendsAndMessages() throws Exception {
		signIn();
		login(1);
		NativeKakao.getFriends(3, 4);
		assertEquals("{\"app_friends_info\":[{\"user_id\":\"8\"}],\"friends_info\":[{\"user_id\":\"9\"}]}", NativeSide.await(3));
		// An invite to 9, a friend who is not an app friend, is answered with its receiver and
		// template.
		NativeKakao.sendInvite("9", "t1", "kim", "stage=2", 5, 6);
		assertEquals("{\"receiver_id\":\"9\",\"template_id\":\"t1\"}", NativeSide.await(5));
		NativeKakao.sendMessageWithImage("8", "hi", "", "t2", 7, 8);
		NativeKakao.sendLinkMessage("8", "t3", "{\"executeurl\":\"gift=1\",\"tag\":{\"name\":\"kim\"}}", 9, 10);
		NativeKakao.sendTagMessageWithImage("{\"receiver\":\"8\",\"templateId\":\"t4\",\"msg\":\"yo\",\"tag\":{\"score\":\"9\"}}", 11, 12);
		// Waits for the last send before reading sentMessages.
		NativeSide.await(11);
		NativeKakao.sendInvite("5", "t1", "kim", "", 13, 14);
		// Receiver 5 is not a friend, so the invite fails with -10 and is not added to
		// sentMessages.
		assertEquals("{\"status\":-10,\"message\":\"receiver not found\"}", NativeSide.await(14));
		assertEquals(Arrays.asList("9", "8", "8", "8"), Arrays.asList(Kakao.Account.sentMessages().stream().map(m -> m.receiverId).toArray()));
		// An invite's meta holds the sender nick and its last argument as executeurl.
		assertEquals(meta("sender_nick", "kim", "executeurl", "stage=2"), Kakao.Account.sentMessages().get(0).metaInfo);
		assertEquals(meta("message", "hi"), Kakao.Account.sentMessages().get(1).metaInfo);
		// The link message keeps its own executeurl and adds the tag's entries at the same level.
		assertEquals(meta("executeurl", "gift=1", "name", "kim"), Kakao.Account.sentMessages().get(2).metaInfo);
		// A tag message's msg becomes "message", and the tag's entries are added beside it.
		assertEquals(meta("message", "yo", "score", "9"), Kakao.Account.sentMessages().get(3).metaInfo);
	}

	// Before initKakao every call fails with -700; postKakaoStory fails even after it.
	@Test
	public void notInitializedAndStory() {
		NativeKakao.login(1, 2);
		NativeKakao.logout(3, 4);
		NativeKakao.unregister(5, 6);
		NativeKakao.getFriends(7, 8);
		NativeKakao.sendInvite("8", "t", "n", "p", 9, 10);
		NativeKakao.sendMessageWithImage("8", "m", "", "t", 11, 12);
		NativeKakao.sendTagMessageWithImage("{}", 13, 14);
		NativeKakao.sendLinkMessage("8", "t", "{}", 15, 16);
		NativeKakao.postKakaoStory("7", "", "m", 17, 18);
		// Checks the nine failure ids, the even numbers from 2 to 18; all 18 ids must be
		// unregistered.
		for (int id = 2; id <= 18; id += 2) {
			assertEquals(Arrays.asList("{ \"errorCode\":-700, \"errorMsg\":\"kakao instance is not initialized.\", \"otherInfos\":{} }"), NativeSide.payloads(id));
		}
		assertEquals(18, NativeSide.unregistered().size());
		NativeKakao.initKakao("cid", "secret");
		NativeKakao.postKakaoStory("7", "", "m", 19, 20);
		// Even after init, postKakaoStory fails with -700 on its failure id.
		assertEquals(Arrays.asList("{ \"errorCode\":-700, \"errorMsg\":\"not implemented.\", \"otherInfos\":{} }"), NativeSide.payloads(20));
		assertTrue(NativeSide.unregistered().containsAll(Arrays.asList(19, 20)));
	}

	// Saved tokens the server does not honour fall back to a manual login, which fails without a user.
	@Test
	public void autoLoginFallsBackToManual() throws Exception {
		NativeSupport.NativeSharedPreferences.set("KakaoAccessToken", "at-old");
		NativeSupport.NativeSharedPreferences.set("KakaoRefreshToken", "rt-old");
		// Saves the tokens before init, so initKakao finds them and tries to log in with them.
		NativeSupport.NativeSharedPreferences.save();
		NativeKakao.initKakao("cid", "secret");
		NativeKakao.login(1, 2);
		// The server does not honour the old tokens and no user is signed in, so the manual
		// fallback fails.
		assertEquals("{\"status\":-13,\"message\":\"unregistered user\"}", NativeSide.await(2));
		signIn();
		JSONObject user = login(3);
		// A real sign-in replaces the old tokens with new ones, and the new access token is what
		// is stored.
		assertNotEquals("at-old", user.getString("accesstoken"));
		assertEquals(user.getString("accesstoken"), pref("KakaoAccessToken"));
		assertEquals(7, user.getJSONObject("userinfo").get("user_id"));
	}

	// Tag entries override the message's own keys; a tag that is no object, or meta info that is no JSON, fails with -500.
	@Test
	public void tagMessages() throws Exception {
		signIn();
		login(1);
		// The tag's message overrides the one built from msg.
		NativeKakao.sendTagMessageWithImage("{\"receiver\":\"8\",\"templateId\":\"t\",\"msg\":\"yo\",\"tag\":{\"message\":\"tagged\"}}", 3, 4);
		// The tag's executeurl overrides the outer one.
		NativeKakao.sendLinkMessage("8", "t", "{\"executeurl\":\"a=1\",\"tag\":{\"executeurl\":\"b=2\"}}", 5, 6);
		NativeSide.await(5);
		assertEquals(meta("message", "tagged"), Kakao.Account.sentMessages().get(0).metaInfo);
		assertEquals(meta("executeurl", "b=2"), Kakao.Account.sentMessages().get(1).metaInfo);
		String invalid = "{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }";
		// A tag that is a string fails with -500, as do meta info that is not JSON and meta info
		// given as an array.
		NativeKakao.sendTagMessageWithImage("{\"receiver\":\"8\",\"tag\":\"x\"}", 7, 8);
		NativeKakao.sendTagMessageWithImage("{receiver", 9, 10);
		NativeKakao.sendLinkMessage("8", "t", "[]", 11, 12);
		assertEquals(Arrays.asList(invalid), NativeSide.payloads(8));
		assertEquals(Arrays.asList(invalid), NativeSide.payloads(10));
		assertEquals(Arrays.asList(invalid), NativeSide.payloads(12));
		assertTrue(NativeSide.unregistered().containsAll(Arrays.asList(7, 8, 9, 10, 11, 12)));
	}
}
