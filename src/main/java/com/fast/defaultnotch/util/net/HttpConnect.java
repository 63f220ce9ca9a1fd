/*
 * Sends form-encoded POST requests with HttpURLConnection on a new thread and hands the response
 * text to a CallBack. Each post builds the body from the map, writes it, reads the whole response
 * into memory and calls back exactly once, from that worker thread rather than the caller's.
 */
package com.fast.defaultnotch.util.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpConnect {
	/**
	 * Connect and read timeout in milliseconds, so each phase of a stalled request gives up after
	 * 10 seconds.
	 */
	private static final int TIME_OUT = 10000;

	/**
	 * Posts the fields as a form, as they are given, on a new thread, and hands the response body
	 * to the callback; a failed request hands on an empty body.
	 */
	public void post(final String url, final Map<String, Object> params, final CallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts empty so that any failure below still reaches the callback, with an empty
				// string.
				String body = "";
				try {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, Object> entry : params.entrySet()) {
						if (form.length() > 0) {
							form.append('&');
						}
						// Keys and values are joined as they are given, so {a=1, b=2} becomes
						// a=1&b=2, in the map's iteration order.
						form.append(entry.getKey()).append('=').append(entry.getValue());
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIME_OUT);
					conn.setReadTimeout(TIME_OUT);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream os = conn.getOutputStream();
					os.write(form.toString().getBytes("UTF-8"));
					os.close();
					// getInputStream throws for an error status, which lands in the catch, so
					// error responses also yield an empty body.
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					in.close();
					conn.disconnect();
					body = out.toString("UTF-8");
				} catch (Exception e) {
					Log.w("HttpConnect", "post failed: " + e);
				}
				// Runs on the worker thread, so a caller that touches views must move back to the
				// main thread itself.
				callBack.callBack(body);
			}
		}).start();
	}
}
