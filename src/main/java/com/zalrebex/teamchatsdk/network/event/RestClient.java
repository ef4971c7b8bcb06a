/*
 * Streams server events over a long-lived GET and sends form POSTs, passing results to loopj
 * JsonHttpResponseHandler callbacks. get runs on the calling thread and blocks inside
 * inputStreamReceiver, which parses each line of the event stream into JSON and calls onSuccess
 * until the stream ends, a line fails, or, when ConnectionManagementService.startedOnNewPN is set,
 * the first non-empty line arrives. The running request is kept in a volatile static field so
 * abortEventStream, called from another thread, can cut the stream and end that loop. post uses
 * its own fresh DefaultHttpClient and reports to the handler synchronously.
 */
package com.zalrebex.teamchatsdk.network.event;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.gupshup.api.AsyncHttpClient;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

	private static final String TAG = "PrivateRestClient";
	private static final String APP_TYPE = "appType";
	private static final String MODE = "mode";
	private static final String E_CHAT = "echat";
	/**
	 * Shared by downloadFile and get; get takes its long-lived HttpClient for the event stream.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Volatile so the request stored by get is seen by abortEventStream running on another thread.
	 */
	private static volatile HttpGet eventStreamRequest = null;

	/**
	 * Always returns true, so every guard on it passes and no request is skipped.
	 */
	private static boolean isConnected(Context context, AsyncHttpResponseHandler responseHandler) {
		return true;
	}

	public static void downloadFile(Context context, String url, FileAsyncHttpResponseHandler responseHandler) {
		if (isConnected(context, responseHandler)) {
			client.get(context, url, null, responseHandler);
		}
	}

	/**
	 * Blocks until the stream ends and always returns null, with results delivered only through
	 * responseHandler. headers must be non-null because it is iterated outside the try.
	 */
	public static String get(Context context, String url, Map<String, String> headers, JsonHttpResponseHandler responseHandler) {
		DebugUtility.debugLog("final url " + url);
		if (isConnected(context, responseHandler)) {
			// Assumes url already has a query string: ".../events?id=1" becomes
			// ".../events?id=1&isPoll=true".
			if (ConnectionManagementService.startedOnNewPN) {
				url = url + "&" + "isPoll" + "=" + true;
			}

			client.addRequestId(context, url);
			eventStreamRequest = new HttpGet(url);
			DebugUtility.debugLog("HTTP_REQUEST: " + eventStreamRequest.getURI());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				eventStreamRequest.addHeader(header.getKey(), header.getValue());
			}
			try {
				HttpResponse response = client.getHttpClientLongLived().execute(eventStreamRequest);
				client.setTimeout(AppConfiguration.currentConfiguration(context).getConnectionTimeout());
				inputStreamReceiver(response, responseHandler);
			} catch (Exception ex) {
				// Failures from execute or from opening the stream reach the handler with status 0
				// and an empty JSONObject.
				responseHandler.onFailure(0, null, ex, new JSONObject());
			}
		}
		return null;
	}

	/**
	 * Runs synchronously on a fresh DefaultHttpClient, so no cookies or settings are shared with
	 * the static client. Returns the raw body, or null if execute failed; params must be non-null
	 * as it is iterated before the try.
	 */
	public static String post(Context context, String url, Map<String, String> params, JsonHttpResponseHandler responseHandler) {
		String responseString = null;
		if (isConnected(context, responseHandler)) {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> e : params.entrySet()) {
				nvps.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			try {
				DebugUtility.debugLog("HTTP_REQUEST: " + url + "?" + ((params != null) ? params.toString() : ""));
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				HttpResponse response = client.execute(post);
				responseString = inputStreamToString(response.getEntity().getContent());
				DebugUtility.debugLog("HTTP_RESPONSE: " +responseString);

				if (responseHandler != null) {
					// An empty body counts as success with an empty JSONObject, while a body that
					// is not a JSON object goes to onFailure with the parse message. Status is
					// always passed as 0 and headers as null.
					if (responseString != null && responseString.length() != 0) {
						try {
							final JSONObject jsonResponse = new JSONObject(responseString);
							responseHandler.onSuccess(0, null, jsonResponse);
						} catch (JSONException ex) {

							responseHandler.onFailure(0, null, ex.getMessage(), ex);
						}
					} else {
						responseHandler.onSuccess(0, null, new JSONObject());
					}
					// Called once the response has been handled.
					responseHandler.onFinish();
				}
			} catch (Exception ex) {
				if (responseHandler != null) {
					responseHandler.onFailure(0, null, ex, new JSONObject());
					responseHandler.onFinish();
				}
			}

		}
		return responseString;
	}

	/**
	 * Lines are concatenated without terminators; an IOException is dropped and the text read so
	 * far returned.
	 */
	public static String inputStreamToString(InputStream is) {
		StringBuffer total = new StringBuffer();
		BufferedReader rd = new BufferedReader(new InputStreamReader((is)));
		String line;
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
			is.close();
			rd.close();
		} catch (IOException e) {
		}

		return total.toString();
	}

	public static void inputStreamReceiver(HttpResponse response, JsonHttpResponseHandler respHandler) throws IllegalStateException, IOException {

		InputStream is = response.getEntity().getContent();
		// Stays -1 when the response has no status line.
		int statusCode = -1;
		if (response.getStatusLine() != null) {
			statusCode = response.getStatusLine().getStatusCode();
		}

		BufferedReader rd = new BufferedReader(new InputStreamReader((is)));
		String line;
		boolean connected = true;
		try {
			// Keep reading the event stream until a failure, or a single event when polling
			while (connected) {
				try {
					// Blank lines, such as the separators between server-sent events, are skipped
					// without a callback.
					if (((line = rd.readLine()) != null) && line.length() > 0) {
						String dataSeparator = "data: ";

						if (line.startsWith(dataSeparator)) {
							// Cutting at length minus one keeps the space: 'data: {"a":1}' yields
							// ' {"a":1}', which JSONObject accepts since it skips leading
							// whitespace.
							String jsonString = line.substring(dataSeparator.length() - 1);
							respHandler.onSuccess(statusCode, response.getAllHeaders(), new JSONObject(jsonString));
						} else if (line.startsWith("{")) {
							respHandler.onSuccess(statusCode, response.getAllHeaders(), new JSONObject(line));
						} else if (line.startsWith("[")) {
							respHandler.onSuccess(statusCode, response.getAllHeaders(), new JSONArray(line));
						}

						// Polling mode stops after the first non-empty line, even one with another
						// prefix that produced no callback.
						if (ConnectionManagementService.startedOnNewPN) {
							connected = false;
						}
					} else if (line == null) {
						// The server closed the stream: one failure callback, as for a bad line.
						respHandler.onFailure(0, null, new IOException("end of event stream"), new JSONObject());
						break;
					}
				} catch (Exception ex) {
					// A parse error or an I/O error, including one raised when abortEventStream
					// aborts the request, ends the loop with a single onFailure call.
					DebugUtility.debugLog("!!!!!!exception!!!!!!!!!!!!!!!!!!!!! " + ex.getMessage());
					respHandler.onFailure(0, null, ex, new JSONObject());
					ex.printStackTrace();
					break;
				}
			}
		} finally {
			try {
				is.close();
				rd.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Takes and clears the field first, so a repeated call finds null and nothing is aborted
	 * twice; abort runs on an AsyncTask background thread instead of the caller's.
	 */
	public static void abortEventStream() {
		final HttpGet request = eventStreamRequest;
		eventStreamRequest = null;
		if (request != null) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					request.abort();
					return null;
				}
			}.execute();
		}
	}
}
