/*
 * Runs form POSTs on a thread pool and delivers each result on the main thread as a string map. On
 * success, the map holds every top-level field of the reply's JSON object. On failure, it holds
 * one entry: timeOut for a timeout, error for any other I/O failure or a non-2xx status, and error
 * for a reply that is not a JSON object. post is static so that MyTask can send a request without
 * the delegate path.
 */
package com.HttpProcessor;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts each request's param string to base URL + action off the main thread and hands the reply,
 * flattened into a map, to the request's delegate on the main thread.
 */
public class HttpProcessor {

	static HttpProcessor s_instance;
	/**
	 * Used for both the connect and the read timeout, in milliseconds. Either one running out
	 * throws SocketTimeoutException, which request turns into the timeOut entry.
	 */
	static final int TIMEOUT = 30 * 1000;

	/**
	 * A cached pool runs each queued request at once, on an idle thread or a new one. Several
	 * requests can therefore be in flight, and their replies can arrive in any order; msgId is
	 * what tells them apart.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static HttpProcessor getInstance() {
		if (s_instance == null) {
			s_instance = new HttpProcessor();
		}
		return s_instance;
	}

	public void addHttpRequest(final HttpRequestBlock block) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final HashMap<String, String> reply = request(block);
				// Posting to the main looper lets delegates update views directly inside
				// dataReceived.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						block.getDelegate().dataReceived(reply, block.getMsgId());
					}
				});
			}
		});
	}

	private HashMap<String, String> request(HttpRequestBlock block) {
		HashMap<String, String> map = new HashMap<String, String>();
		String body;
		try {
			body = post(block.getHttpUrlString() + block.getMethodName(), block.getRequestParamString());
		} catch (SocketTimeoutException e) {
			map.put("timeOut", "网络连接超时，请稍后重试");
			return map;
		} catch (IOException e) {
			map.put("error", "网络异常，请检查网络");
			return map;
		}
		try {
			JSONObject json = new JSONObject(body);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// String.valueOf turns nested objects and arrays into their JSON text and numbers
				// into their decimal text. A JSON null becomes "null".
				map.put(key, String.valueOf(json.get(key)));
			}
		} catch (JSONException e) {
			// Drops any keys copied before the failure, so the caller never sees partial data next
			// to the error entry.
			map.clear();
			map.put("error", "服务器数据错误!");
		}
		return map;
	}

	/**
	 * POSTs params as the form body and returns the reply body; a status other than 2xx is an
	 * IOException. Sends the stored session id as the SessionId header.
	 */
	static String post(String url, String params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			String sessionId = Helper.getInstance().getSessionId();
			// The header is left out while no session id is stored, for example before
			// setSessionId has been called.
			if (sessionId != null) {
				conn.setRequestProperty("SessionId", sessionId);
			}
			OutputStream os = conn.getOutputStream();
			os.write(String.valueOf(params).getBytes(StandardCharsets.UTF_8));
			os.close();
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read blocks until data arrives and returns -1 at the end of the stream, which ends
			// the loop.
			while ((n = is.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			is.close();
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// Runs even when the write fails or a non-2xx status throws, so every connection is
			// released.
			conn.disconnect();
		}
	}
}
