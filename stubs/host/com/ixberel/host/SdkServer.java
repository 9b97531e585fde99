// Stand-in for the game's SDK server, not the real server: a plain HTTP server on 127.0.0.1 that records
// each request and answers from the request and from what the test's own calls (markPaid, answerNext) set.
// HttpRequest sends the client key in the "X-Client-Key" header; this server gives a "PATISESSION" cookie
// to each request that comes without one.
package com.ixberel.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SdkServer {
	public static final String CLIENT_KEY_HEADER = "X-Client-Key";
	public static final String SESSION_COOKIE = "PATISESSION";

	/** One request as the server got it. */
	public static class Recorded {
		public final String path;
		/** Header names as sent, e.g. headers.get("X-client-key"); use header(name) for any case. */
		public final Map<String, List<String>> headers;
		/** Cookies the request sent, name -> value. */
		public final Map<String, String> cookies;
		/** The JSON body (for multipart, the "json" part's JSON); null if none parsed. */
		public final JSONObject json;
		/** Multipart file parts, part name -> size in bytes (empty if not multipart). */
		public final Map<String, Integer> files;

		Recorded(String path, Map<String, List<String>> headers, Map<String, String> cookies, JSONObject json, Map<String, Integer> files) {
			this.path = path;
			this.headers = headers;
			this.cookies = cookies;
			this.json = json;
			this.files = files;
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty())
					return e.getValue().get(0);
			return null;
		}
	}

	private HttpServer _server;
	private final List<Recorded> _requests = Collections.synchronizedList(new ArrayList<Recorded>());
	private final Set<String> _paid = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, Object[]> _next = Collections.synchronizedMap(new HashMap<String, Object[]>());

	public SdkServer start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		_server.start();
		return this;
	}

	/** Base URL for HttpRequest.setTestMode, e.g. "http://127.0.0.1:40123". */
	public String url() {
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	/** A copy of the requests so far, oldest first. */
	public List<Recorded> requests() {
		synchronized (_requests) {
			return new ArrayList<Recorded>(_requests);
		}
	}

	/** Marks a receipt (the "data" a validate request sends) as paid. */
	public void markPaid(String receiptData) {
		_paid.add(receiptData);
	}

	/** The next request to path gets this status and body instead of the usual answer. */
	public void answerNext(String path, int status, String body) {
		_next.put(path, new Object[] { status, body });
	}

	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] raw = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");

		Map<String, Integer> files = new LinkedHashMap<String, Integer>();
		String text = new String(raw, StandardCharsets.UTF_8);
		if (type != null && type.startsWith("multipart/form-data"))
			text = parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9), files);
		JSONObject json = null;
		try {
			json = new JSONObject(text);
		}
		catch (JSONException e) {
		}

		Map<String, String> cookies = new LinkedHashMap<String, String>();
		String cookieHeader = ex.getRequestHeaders().getFirst("Cookie");
		if (cookieHeader != null) {
			for (String c : cookieHeader.split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0)
					cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
			}
		}
		_requests.add(new Recorded(path, new LinkedHashMap<String, List<String>>(ex.getRequestHeaders()), cookies, json, files));

		int status = 200;
		String body;
		Object[] next = _next.remove(path);
		if (next != null) {
			status = (Integer)next[0];
			body = (String)next[1];
		}
		else if (path.matches("/c/\\d+/addtrack/installed") || path.equals("/profile/update")) {
			body = "{}";
		}
		else if (path.matches("/c/\\d+/payment/validate/[^/]+")) {
			body = validate(json).toString();
		}
		else {
			body = (json != null) ? json.toString() : "";
		}

		if (!cookies.containsKey(SESSION_COOKIE))
			ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, (out.length == 0) ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** {"state":"success", token, sn, paymentseq} for a receipt markPaid named, else {"state":"fail"}. */
	private JSONObject validate(JSONObject request) {
		JSONObject result = new JSONObject();
		try {
			String data = (request != null) ? request.optString("data", null) : null;
			if (data == null || !_paid.contains(data)) {
				result.put("state", "fail");
				return result;
			}
			JSONObject receipt;
			try {
				receipt = new JSONObject(data);
			}
			catch (JSONException e) {
				receipt = new JSONObject();
			}
			result.put("state", "success");
			if (receipt.has("purchaseToken"))
				result.put("token", receipt.getString("purchaseToken"));
			if (request.has("sn"))
				result.put("sn", request.getString("sn"));
			else if (receipt.has("developerPayload"))
				result.put("sn", receipt.getString("developerPayload"));
			else if (receipt.has("extra"))
				result.put("sn", receipt.getString("extra"));
			if (receipt.has("paymentSeq"))
				result.put("paymentseq", receipt.getString("paymentSeq"));
		}
		catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/** Returns the "json" part's text and puts each file part's name and size into files. */
	private static String parseMultipart(byte[] raw, String boundary, Map<String, Integer> files) {
		String all = new String(raw, StandardCharsets.ISO_8859_1);
		String json = "";
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			int n = head.indexOf("name=\"");
			if (n < 0)
				continue;
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			if (name.equals("json"))
				json = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			else
				files.put(name, content.length());
		}
		return json;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}
}
