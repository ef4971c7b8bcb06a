package com.zalrebex.teamchatsdk.gupshup.api;

import android.content.Context;

import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

/**
 * The async client RestClient uses, plus a second, long-lived client for the event stream: its
 * reads never time out, since the stream stays open and may be quiet for long. addRequestId tags
 * the next stream request with an "X-Request-Id" header, so the server log can tell reconnects
 * apart.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    private static final String HEADER_REQUEST_ID = "X-Request-Id";

    private DefaultHttpClient mLongLivedClient;
    private volatile String mRequestId;

    public void addRequestId(Context context, String url) {
        mRequestId = UUID.randomUUID().toString();
        DebugUtility.debugLog("request " + mRequestId + " for " + url);
    }

    public synchronized HttpClient getHttpClientLongLived() {
        if (mLongLivedClient == null) {
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, getTimeout());
            HttpConnectionParams.setSoTimeout(params, 0);
            SchemeRegistry schemeRegistry = getHttpClient().getConnectionManager().getSchemeRegistry();
            mLongLivedClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
            mLongLivedClient.addRequestInterceptor(new HttpRequestInterceptor() {
                @Override
                public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                    String requestId = mRequestId;
                    if (requestId != null && !request.containsHeader(HEADER_REQUEST_ID)) {
                        request.addHeader(HEADER_REQUEST_ID, requestId);
                    }
                }
            });
        }
        return mLongLivedClient;
    }
}
