package com.zalrebex.teamchatsdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.Failure;
import com.zalrebex.teamchatsdk.entity.ResponseError;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common part of the API classes: one HTTP request to the chat server, sent on a worker thread,
 * with the listener called on the main thread.
 * <p>
 * A subclass sets mMethod, mUrl and either mParams (sent as a form) or mJsonBody (sent as JSON),
 * then may override {@link #parseResponse} (runs on the worker thread, so it may write to the
 * database) and {@link #handleHttpError}.
 * <ul>
 * <li>No network, or the server cannot be reached: onConnectionFailure().</li>
 * <li>HTTP 2xx: onSuccess(parseResponse(body)), body being a JSONObject or JSONArray (an empty
 * body gives an empty JSONObject). parseResponse may return a ResponseError, which goes to
 * onError.</li>
 * <li>Other status: handleHttpError, by default onFailure(Failure(status, reason)). A 401
 * "unauthorized" for a signed-in user also opens the signed-out screen.</li>
 * </ul>
 * Requests carry the Accept header and, once a user is signed in, the header
 * "Authorization: Gupshup &lt;userId&gt;:&lt;token&gt;:echat".
 */
public abstract class BaseAPI {

    public static final String ACCEPT = "application/vnd.gupshup.privatechat-v1+json";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected final Context mContext;
    protected final OnAPIResponseListener mListener;
    protected String mMethod = "GET";
    protected String mUrl;
    protected Map<String, String> mParams;
    protected Object mJsonBody;
    private boolean mShowErrorMessage = true;

    protected BaseAPI(Context context, OnAPIResponseListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * With false, failures are only passed to the listener; otherwise a toast tells of them too.
     */
    public void showErrorMessage(boolean showErrorMessage) {
        mShowErrorMessage = showErrorMessage;
    }

    /**
     * Adds a form parameter; null values are left out.
     */
    protected void addParam(String key, String value) {
        if (mParams == null) {
            mParams = new LinkedHashMap<String, String>();
        }
        if (value != null) {
            mParams.put(key, value);
        }
    }

    public void start() {
        if (!AppUtility.isNetworkAvailable(mContext) || TextUtils.isEmpty(mUrl)) {
            deliverConnectionFailure();
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onLoadingStart();
                }
            }
        });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        int status;
        String body;
        try {
            String data = null;
            String contentType = null;
            if (mJsonBody != null) {
                data = mJsonBody.toString();
                contentType = "application/json; charset=UTF-8";
            } else if (mParams != null && !"GET".equals(mMethod) && !"DELETE".equals(mMethod)) {
                data = encodeForm(mParams);
                contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            }
            String url = mUrl;
            if (mParams != null && ("GET".equals(mMethod) || "DELETE".equals(mMethod)) && !mParams.isEmpty()) {
                url = url + (url.contains("?") ? "&" : "?") + encodeForm(mParams);
            }
            DebugUtility.debugLog("HTTP_REQUEST: " + mMethod + " " + url);
            HttpURLConnection connection = openConnection(mContext, mMethod, url);
            try {
                if (data != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(data.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                }
                status = connection.getResponseCode();
                body = readBody(connection);
            } finally {
                connection.disconnect();
            }
            DebugUtility.debugLog("HTTP_RESPONSE: " + status + " " + body);
        } catch (IOException e) {
            DebugUtility.printStackTrace(e);
            deliverConnectionFailure();
            return;
        }

        Object json;
        try {
            json = parseJSON(body);
        } catch (Exception e) {
            deliverFailure(new Failure(status, body));
            return;
        }
        if (status >= 200 && status < 300) {
            try {
                Object result = parseResponse(json);
                if (result instanceof ResponseError) {
                    deliverError((ResponseError) result);
                } else {
                    deliverSuccess(result);
                }
            } catch (Exception e) {
                DebugUtility.printStackTrace(e);
                deliverFailure(new Failure(status, String.valueOf(e.getMessage())));
            }
        } else {
            if (status == 401 && json instanceof JSONObject && "unauthorized".equals(((JSONObject) json).optString("error"))
                    && authorizationHeader(mContext) != null) {
                // The server no longer knows the signed-in user's token: show the signed-out screen.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtility.expireSession(mContext);
                    }
                });
            }
            handleHttpError(status, json);
        }
    }

    /**
     * Turns the server's JSON into what onSuccess receives. Runs on the worker thread.
     */
    protected Object parseResponse(Object json) throws Exception {
        return json;
    }

    /**
     * A non-2xx answer. The default passes a Failure with the status and the body's "reason".
     */
    protected void handleHttpError(int status, Object json) {
        deliverFailure(new Failure(status, reasonOf(json)));
    }

    /**
     * For the APIs whose screens show the server's reason: the error body becomes a ResponseError
     * for onError. "actionLockedErr" is passed as the message itself, as the screens compare it.
     */
    protected void handleHttpErrorAsResponseError(int status, Object json) {
        String error = json instanceof JSONObject ? ((JSONObject) json).optString("error", null) : null;
        if (error == null) {
            deliverFailure(new Failure(status, reasonOf(json)));
        } else {
            String message = Constants.ACTION_LOCKED_ERR.equals(error) ? error : reasonOf(json);
            deliverError(new ResponseError(error, message, status));
        }
    }

    protected static String reasonOf(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            return object.optString("reason", object.optString("error", ""));
        }
        return String.valueOf(json);
    }

    protected void deliverSuccess(final Object result) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSuccess(result);
                }
            }
        });
    }

    protected void deliverError(final ResponseError error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(error);
                }
            }
        });
    }

    protected void deliverFailure(final Failure failure) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mShowErrorMessage && !TextUtils.isEmpty(failure.getReason())) {
                    Toast.makeText(mContext, failure.getReason(), Toast.LENGTH_SHORT).show();
                }
                if (mListener != null) {
                    mListener.onFailure(failure);
                }
            }
        });
    }

    protected void deliverConnectionFailure() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onConnectionFailure();
                }
            }
        });
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs work on the worker threads the API classes share.
     */
    public static void runInBackground(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * A connection with the Accept header and, when a user is signed in, the Authorization header.
     */
    public static HttpURLConnection openConnection(Context context, String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        int timeout = AppConfiguration.currentConfiguration(context).getConnectionTimeout();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("Accept", ACCEPT);
        String authorization = authorizationHeader(context);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection;
    }

    /**
     * "Gupshup &lt;userId&gt;:&lt;token&gt;:echat", as HttpRequester sends it, or null before sign-in.
     */
    public static String authorizationHeader(Context context) {
        if (CurrentUserInfo.currentUserInfo(context) == null) {
            return null;
        }
        String token = CurrentUserInfo.currentUserGupshupToken(context);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        return "Gupshup " + CurrentUserInfo.currentUserID(context) + ":" + token + ":echat";
    }

    public static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    /**
     * A JSONObject or JSONArray; an empty body gives an empty JSONObject; anything else throws.
     */
    public static Object parseJSON(String body) throws Exception {
        String text = body == null ? "" : body.trim();
        if (text.length() == 0) {
            return new JSONObject();
        }
        if (text.startsWith("[")) {
            return new JSONArray(text);
        }
        return new JSONObject(text);
    }

    private static String encodeForm(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }
}
