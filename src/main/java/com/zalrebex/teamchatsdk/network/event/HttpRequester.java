/*
 * Sends form-encoded POST and PUT requests and authorized GET requests through one Apache
 * DefaultHttpClient built in the constructor, and returns each response body as one string. The
 * client and its cookie store last as long as the instance, so cookies the server sets during
 * login stay in the store and are sent with later requests on the same object. Every request
 * method follows the same pattern: build the request, execute it, read the entity line by line
 * into a buffer, then close the reader in a finally block. Errors are caught and logged, so
 * callers mostly get an empty or partial string rather than an exception; makeGetHit alone
 * rethrows I/O failures.
 */
package com.zalrebex.teamchatsdk.network.event;

import android.content.Context;
import android.util.Log;

import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class HttpRequester {

	private final static String TAG = "HttpRequester";
	private static final String VERSION = "1.3.1";
	/**
	 * Ten seconds in milliseconds, used both as the wait for a pooled connection and as the socket
	 * read timeout.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 10  * 1000;
	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8 * 1024;
	/**
	 * Read by the constructor for the per-route connection limit and the timeouts; at the defaults
	 * each route and the whole pool allow 10 connections.
	 */
	private static int maxConnections = DEFAULT_MAX_CONNECTIONS;
	private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
	private DefaultHttpClient client;
	/**
	 * First cookie captured by login; stays null until a login finds at least one cookie, and
	 * keeps its old value when a later login finds none.
	 */
	private Cookie ck = null;
	/**
	 * Target of login only; the other request methods take their URL as an argument, so set this
	 * before calling login.
	 */
	private String url = "";

	public Cookie getCk() {
		return ck;
	}

	public void setCk(Cookie ck) {
		this.ck = ck;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public HttpClient getClient() {
		return client;
	}

	public void setClient(DefaultHttpClient client) {
		this.client = client;
	}

	/**
	 * The connection manager timeout bounds how long execute waits for a free pooled connection,
	 * while the SO timeout bounds each socket read, so a stalled server makes readLine fail after
	 * 10 s.
	 */
	public HttpRequester() {
		final BasicHttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParams, socketTimeout);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(maxConnections));
		ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpConnectionParams.setSocketBufferSize(httpParams, DEFAULT_SOCKET_BUFFER_SIZE);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(httpParams, String.format("GupShup-Android", VERSION));
		this.client = new DefaultHttpClient(httpParams);
	}

	/**
	 * Posts username and password as a UTF-8 form body to the url field, keeps the first stored
	 * cookie in ck and logs the body; nothing is returned, so callers learn the outcome only
	 * through ck and the client's cookie store.
	 */
	public void login(String username, String password) {

		HttpPost pMethod = new HttpPost(this.url);
		StringBuffer readLine = new StringBuffer();
		BufferedReader br = null;
		try {
			//Define post parameters
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("username", username));
			nvps.add(new BasicNameValuePair("password", password));

			//Add param to POST
			pMethod.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			//Execute the POST request
			Log.d(TAG, pMethod.getURI().toString());
			HttpResponse response = this.client.execute(pMethod);

			//Arraylist of cookies
			List<Cookie> cookies = this.client.getCookieStore().getCookies();

			//Store the first cookie in ck
			if (cookies.isEmpty()) {
				Log.d(TAG, "None");
			} else {
				// The store holds every cookie this client has collected, not only ones from this
				// response, so index 0 may be an earlier cookie.
				this.ck = cookies.get(0);
			}

			//Response Code
			int returncode = response.getStatusLine().getStatusCode();
			//Response entity
			HttpEntity entity = response.getEntity();

			//Not Implement = 501
			if (returncode == 501) {
				// Only 501 gets a log line: both branches read the whole body, so any other status
				// such as 404 has its body read as if it succeeded.
				Log.d(TAG, "API NotImplemented");
				readLine.append(inputStreamToString(entity.getContent()));
			} else {

				br = new BufferedReader(new InputStreamReader(
					(entity.getContent())));

				String output;
				// readLine strips line terminators, so a body of "a\nb" is collected as "ab".
				while ((output = br.readLine()) != null) {
					readLine.append(output);
				}
			}
			Log.d(TAG, readLine.toString());
		} catch (Exception e) {
			Log.d(TAG, e.getMessage() + "");
		} finally {
			try {
				// br is opened only on the non-501 path; the empty catch also covers the case
				// where it was never assigned.
				br.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same flow as login, but for any URL with form fields taken from params; an empty map sends a
	 * POST with no body. Failures are printed to stderr and the text read so far, often empty, is
	 * returned.
	 */
	public String makePostHit(String url, HashMap<String, String> params) {

		HttpPost pMethod = new HttpPost(url);
		StringBuffer readLine = new StringBuffer();

		BufferedReader br = null;
		try {

			Log.d(TAG, pMethod.getURI().toString());
			if (!params.isEmpty()) {
				//Define post parameters
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}

				//Add param to POST
				pMethod.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			}
			//Execute the POST request
			HttpResponse response = this.client.execute(pMethod);

			//Response Code
			int returncode = response.getStatusLine().getStatusCode();
			//Response entity
			HttpEntity entity = response.getEntity();

			//Not Implement = 501
			if (returncode == 501) {
				Log.d(TAG, "API NotImplemented");
				readLine.append(inputStreamToString(entity.getContent()));
			} else {

				br = new BufferedReader(new InputStreamReader(
					(entity.getContent())));

				String output;
				while ((output = br.readLine()) != null) {
					readLine.append(output);
				}
			}
			Log.d(TAG, readLine.toString());
		} catch (Exception e) {
			System.err.println(e);
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}

		return readLine.toString();
	}

	/**
	 * Sends a GET with Accept and Authorization headers added by a request interceptor; I/O
	 * failures are rethrown after logging, while any other exception is swallowed and the buffered
	 * text returned.
	 */
	public String makeGetHit(final Context context, String url) throws Exception {

		HttpGet gMethod = new HttpGet(url);
		StringBuffer readLine = new StringBuffer();
		BufferedReader br = null;
		HttpRequestInterceptor interceptor = null;
		try {

			DebugUtility.debugLog(gMethod.getURI().toString());
			// The interceptor reads the user id and token from CurrentUserInfo when the request is
			// processed, and adds each header only if the request does not already carry it.
			interceptor = new HttpRequestInterceptor() {

			@Override
			public void process(final HttpRequest paramHttpRequest,
			final HttpContext paramHttpContext)
			throws HttpException, IOException {
			if (!paramHttpRequest.containsHeader("Accept")) {
				paramHttpRequest.addHeader("Accept", "application/vnd.gupshup.privatechat-v1+json");
			}
			if (!paramHttpRequest.containsHeader("Authorization")) {
				long currentUserId = CurrentUserInfo.currentUserID(context);
				String gupshupToken = CurrentUserInfo.currentUserGupshupToken(context);
				// For user 42 with token t the header reads "Gupshup 42:t:echat".
				paramHttpRequest.addHeader("Authorization", "Gupshup " + currentUserId + ":" +	gupshupToken + ":echat");
			}
			}

			};
			// Added per call and removed in the finally block, so requests from the other methods
			// of this instance do not get these headers.
			this.client.addRequestInterceptor(interceptor);

			//Execute the GET request
			HttpResponse response = this.client.execute(gMethod);

			//Response Code
			int returncode = response.getStatusLine().getStatusCode();
			//Response entity
			HttpEntity entity = response.getEntity();

			//Not Implement = 501
			if (returncode == 501) {
				Log.d(TAG, "API NotImplemented");
				readLine.append(inputStreamToString(entity.getContent()));
			} else {

				br = new BufferedReader(new InputStreamReader(
					(entity.getContent())));

				String output;
				while ((output = br.readLine()) != null) {
					readLine.append(output);
				}
			}
			Log.d(TAG, readLine.toString());
		} catch (Exception e) {
			Log.d(TAG, e.getMessage() + "");
			// Since HttpHostConnectException extends IOException, this test passes up any I/O
			// failure, including read timeouts; runtime errors such as a NullPointerException stay
			// swallowed.
			if(e instanceof HttpHostConnectException || e instanceof IOException){
				Log.d(TAG,"ENTERED");
				throw e;
			}
		} finally {
			if (interceptor != null) {
				// Removing by class drops every interceptor of this anonymous class, which is the
				// same class on each call, so none accumulate across calls.
				this.client.removeRequestInterceptorByClass(interceptor.getClass());
			}
			try {
				br.close();
			} catch (Exception e) {
			}
		}

		return readLine.toString();
	}

	/**
	 * Mirrors makePostHit with PUT: an empty params map sends no body, and errors are logged and
	 * leave an empty or partial result.
	 */
	public String makePutHit(String url, HashMap<String, String> params) {

		HttpPut pMethod = new HttpPut(url);
		StringBuffer readLine = new StringBuffer();

		BufferedReader br = null;
		try {
			Log.d(TAG, pMethod.getURI().toString());
			if (!params.isEmpty()) {
				//Define put parameters
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
				//Add param to PUT
				pMethod.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			}
			//Execute the PUT request
			HttpResponse response = this.client.execute(pMethod);

			//Response Code
			int returncode = response.getStatusLine().getStatusCode();
			//Response entity
			HttpEntity entity = response.getEntity();

			//Not Implement = 501
			if (returncode == 501) {
				Log.d(TAG, "API NotImplemented");
				readLine.append(inputStreamToString(entity.getContent()));
			} else {

				br = new BufferedReader(new InputStreamReader(
					(entity.getContent())));

				String output;
				while ((output = br.readLine()) != null) {
					readLine.append(output);
				}
			}
			Log.d(TAG, readLine.toString());
		} catch (Exception e) {
			Log.d(TAG, e.getMessage() + "");
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}

		return readLine.toString();
	}

	/**
	 * Joins the stream's lines with terminators dropped and closes it; on an IOException the text
	 * read so far is returned.
	 */
	private static String inputStreamToString(InputStream is) {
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
			Log.d(TAG, e.getMessage() + "");
		}

		return total.toString();
	}
}
