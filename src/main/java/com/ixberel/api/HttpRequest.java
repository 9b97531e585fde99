/*
 * Performs one request against the SDK server on whichever thread calls run, then reports through
 * onSuccess or onFailure. The base URL, client key and cookie store are static and shared by every
 * request; cookies are keyed by the base URL, so setTestMode also changes which cookies are sent
 * and stored. POST sends JSON, or multipart when files are given; the response is read in full,
 * parsed as JSON and classed by status code.
 */
package com.ixberel.api;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * SDK 서버 요청. ThreadPool.execute(...)로 실행하고 결과는 onSuccess / onFailure로 받습니다.
 * 클라이언트 키는 "X-Client-Key" 헤더로, 세션 쿠키는 CookieManager(서버 URL 기준)로 주고받습니다.
 */
public abstract class HttpRequest implements Runnable {
	private static final String kDefaultUrl = "http://api.vendor.example";
	/**
	 * volatile so a URL or key set on one thread is seen by requests running on pool threads.
	 */
	private static volatile String _baseUrl = kDefaultUrl;
	private static volatile String _clientKey;

	private String _api;
	private boolean _post;
	private JSONObject _json;
	private JSONObject _files;
	private boolean _useCookie;

	/**
	 * @param api 서버 api 경로 (ex. "/profile/update")
	 * @param post true면 POST로 json을 보냄
	 * @param json 보낼 데이터
	 */
	public HttpRequest(String api, boolean post, JSONObject json) {
		// The shorter constructors send no files, and this one also sends cookies by default.
		this(api, post, json, null, true);
	}

	public HttpRequest(String api, boolean post, JSONObject json, boolean useCookie) {
		this(api, post, json, null, useCookie);
	}

	/**
	 * @param files 보낼 파일 { "파트 이름":"/full/path/to/file" }, 있으면 multipart/form-data로 보냄
	 */
	public HttpRequest(String api, boolean post, JSONObject json, JSONObject files, boolean useCookie) {
		_api = api;
		_post = post;
		_json = json;
		_files = files;
		_useCookie = useCookie;
	}

	public abstract void onSuccess(JSONObject result);
	public abstract void onFailure(int code, String msg, JSONObject other);

	public static void setClientKey(String clientKey) {
		_clientKey = clientKey;
	}

	/**
	 * 기본 서버 대신 사용할 서버 URL
	 */
	public static void setTestMode(String url) {
		Log.i("libpatisdk", "[PATI] server url : " + url);
		_baseUrl = url;
	}

	/**
	 * 세션 쿠키("name=value; name2=value2")를 서버 URL의 쿠키로 넣습니다.
	 */
	public static void setSessionCookie(String cookie) {
		// Each pair is set on its own, because setCookie takes one cookie per call; empty pieces
		// are skipped. Example: "a=1; b=2;" sets "a=1" and "b=2" and drops the empty piece after
		// the last ";".
		for (String part : cookie.split(";")) {
			if (part.trim().length() > 0)
				CookieManager.getInstance().setCookie(_baseUrl, part.trim());
		}
		// Flushes the cookie store so the new cookies are written out.
		CookieSyncManager.getInstance().sync();
	}

	public static void clearCookie() {
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void run() {
		int code;
		String msg = null;
		String body;
		try {
			HttpURLConnection conn = (HttpURLConnection)new URL(_baseUrl + _api).openConnection();
			// Connecting and reading each give up after 30 seconds, which surfaces as an
			// IOException.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(_post ? "POST" : "GET");
			if (_clientKey != null)
				conn.setRequestProperty("X-Client-Key", _clientKey);
			// Stored cookies for the base URL are sent only when this request opted in.
			if (_useCookie) {
				String cookie = CookieManager.getInstance().getCookie(_baseUrl);
				if (cookie != null)
					conn.setRequestProperty("Cookie", cookie);
			}
			Log.i("libpatisdk", "[PATI] HttpRequest " + _baseUrl + _api + " : " + _json);

			if (_post) {
				conn.setDoOutput(true);
				if (_files == null) {
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					// A GET writes no body at all; _json is serialized only on the POST paths.
					out.write(_json.toString().getBytes("UTF-8"));
					out.close();
				}
				else {
					writeMultipart(conn);
				}
			}

			code = conn.getResponseCode();
			msg = conn.getResponseMessage();
			// Statuses of 400 and above are read from the error stream, since getInputStream
			// throws for them; getErrorStream can return null, hence the check below.
			InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, buf);
				in.close();
			}
			body = buf.toString("UTF-8").trim();

			// Set-Cookie headers are kept only for requests that use cookies.
			if (_useCookie)
				keepCookies(conn);
			conn.disconnect();
		}
		catch (IOException e) {
			Log.e("libpatisdk", "[PATI] HttpRequest " + _api + " failed : " + e.getMessage());
			// Network and I/O failures report code -1 with no JSON.
			onFailure(-1, e.getMessage(), null);
			return;
		}

		JSONObject result = null;
		boolean invalidJson = false;
		// An empty body leaves result null and does not count as invalid, so a 2xx with no body
		// calls onSuccess(null).
		if (body.length() > 0) {
			try {
				result = new JSONObject(body);
			}
			catch (JSONException e) {
				invalidJson = true;
			}
		}

		// Any non-2xx status fails with its code and whatever JSON the body held, even if the body
		// did not parse. Example: a 404 whose body is a JSON object gives onFailure(404, msg, that
		// object).
		if (code < 200 || code >= 300) {
			Log.e("libpatisdk", "[PATI] HttpRequest " + _api + " error : " + code + " " + msg);
			onFailure(code, (msg != null) ? msg : "HTTP error " + code, result);
		}
		else if (invalidJson) {
			// A 2xx whose body did not parse as JSON fails with -800.
			Log.e("libpatisdk", "[PATI] HttpRequest " + _api + " invalid json : " + body);
			onFailure(-800, "invalid json in server response", null);
		}
		else {
			onSuccess(result);
		}
	}

	/**
	 * 받은 Set-Cookie를 CookieManager에 넣고, 세션 쿠키를 Pati에 저장합니다.
	 */
	private void keepCookies(HttpURLConnection conn) {
		boolean received = false;
		// Header index 0 is the status line, whose key is null, so the scan starts at 1 and ends
		// at the first index with no key.
		for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
			if (conn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
				CookieManager.getInstance().setCookie(_baseUrl, conn.getHeaderField(i));
				received = true;
			}
		}
		// With no new cookies nothing is synced or saved.
		if (!received)
			return;
		CookieSyncManager.getInstance().sync();

		Pati pati = Pati.getInstance();
		// Pati saves the whole cookie string for the base URL, but only once Pati and its
		// preferences exist.
		if (pati != null && pati.getSharedPreferences() != null)
			pati.saveSessionCookie(CookieManager.getInstance().getCookie(_baseUrl));
	}

	/**
	 * multipart/form-data: "json" 파트에 json, 파일마다 키 이름의 파트
	 */
	private void writeMultipart(HttpURLConnection conn) throws IOException {
		// The boundary is built from the current time in milliseconds.
		String boundary = "PatiBoundary" + System.currentTimeMillis();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"json\"\r\n"
				+ "Content-Type: application/json; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
		out.write(_json.toString().getBytes("UTF-8"));

		// Each key of _files names a part, its value is the file path, and the file's own name is
		// sent as the filename.
		Iterator<String> keys = _files.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			File file = new File(_files.optString(key));
			out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key
					+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			copy(in, out);
			in.close();
		}
		// The closing boundary carries a trailing "--".
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at end of stream; the loop also stops if it returns 0.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}
}
