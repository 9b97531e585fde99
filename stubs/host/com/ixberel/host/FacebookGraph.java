/*
 * Stand-in for Facebook's Graph server, not the real server: a Robolectric shadow of the one method
 * through which the Facebook SDK opens its Graph connections (Request.createConnection, set in
 * robolectric.properties), pointing the same path and query at a plain HTTP server on loopback. It knows
 * only the users and friends that the caller's own signIn and addFriend calls set, keyed by access token.
 */
package com.ixberel.host;

import com.facebook.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Request.class)
public class FacebookGraph {
	private static class User {
		final String id;
		final String name;
		final List<String> permissions = new ArrayList<String>();
		final List<User> appFriends = new ArrayList<User>();
		final List<User> otherFriends = new ArrayList<User>();

		User(String id, String name) {
			this.id = id;
			this.name = name;
		}

		JSONObject toJson() throws JSONException {
			JSONObject picture = new JSONObject().put("data", new JSONObject().put("url", url() + "/" + id + "/picture"));
			return new JSONObject().put("id", id).put("name", name).put("picture", picture);
		}
	}

	private static final Map<String, User> _users = Collections.synchronizedMap(new HashMap<String, User>());
	private static HttpServer _server;

	/** The user that this access token stands for, with these permissions granted. */
	public static void signIn(String token, String id, String name, String... permissions) {
		User user = new User(id, name);
		user.permissions.addAll(Arrays.asList(permissions));
		_users.put(token, user);
	}

	/** A friend of the user of this token, who uses the app or can be invited to it. */
	public static void addFriend(String token, String id, String name, boolean usesApp) {
		User user = _users.get(token);
		(usesApp ? user.appFriends : user.otherFriends).add(new User(id, name));
	}

	public static void reset() {
		_users.clear();
	}

	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url() + url.getFile()).openConnection();
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}

	private static synchronized String url() {
		if (_server == null) {
			try {
				_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			_server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					answer(ex);
				}
			});
			_server.start();
		}
		return "http://" + _server.getAddress().getHostString() + ":" + _server.getAddress().getPort();
	}

	private static void answer(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		// The SDK puts its Graph version first, e.g. /v2.2/me/friends.
		String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "");
		String token = query.get("access_token");
		int status = 200;
		JSONObject body;
		try {
			User user = (token == null) ? null : _users.get(token);
			if (user == null) {
				status = 400;
				body = error(190, "Invalid OAuth access token.", "OAuthException");
			} else if (call.equals("GET /me")) {
				// The fields query parameter is ignored, so /me always answers id, name and
				// picture, whereas the real Graph API returns only the fields requested.
				body = user.toJson();
			} else if (call.equals("GET /me/friends") || call.equals("GET /me/invitable_friends")) {
				JSONArray data = new JSONArray();
				for (User friend : call.endsWith("/friends") ? user.appFriends : user.otherFriends) data.put(friend.toJson());
				// The list carries only data, without the paging object that the real Graph API
				// adds to edge lists.
				body = new JSONObject().put("data", data);
			} else if (call.equals("GET /me/permissions")) {
				JSONArray data = new JSONArray();
				// Every permission is reported as granted; the real API also reports declined
				// ones.
				for (String permission : user.permissions) data.put(new JSONObject().put("permission", permission).put("status", "granted"));
				body = new JSONObject().put("data", data);
			} else if (call.equals("DELETE /me/permissions")) {
				_users.remove(token);
				body = new JSONObject().put("success", true);
			} else {
				status = 400;
				body = error(100, "Unsupported request: " + call, "GraphMethodException");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static JSONObject error(int code, String message, String type) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
	}
}
