package com.telvavan.infoviewsims.restapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.utils.Utils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's HTTP client. Constructing one sends the request described by the params map and
 * reports back on the UI thread:
 * <ul>
 * <li>"url": the full address; "body": JSON text sent with POST, PUT and DELETE;</li>
 * <li>"loginbase64": the Authorization value for this call (the token call), otherwise the
 * stored login (UserPreference.getBase64string()) is sent;</li>
 * <li>"apiName": a GET whose response is kept in the local api cache and served from it when
 * the device is offline;</li>
 * <li>"title": a write that is kept as an offline draft (named by the title) when the device is
 * offline; the caller then hears {"Offline": ...} through onSuccess, and
 * NetworkChangeReceiver.processDrafts sends the draft later with "isOfflineRecord".</li>
 * </ul>
 * onSuccess receives the response text; onFailed the server's error text, or
 * {@link #EMPTY_RESPONSE} when nothing came back.
 */
public class ParseController {

    public static final String EMPTY_RESPONSE = "Response is empty, Please Try Again Later";
    private static final String OFFLINE_MESSAGE = "You are offline. The record has been saved in "
            + "Offline Drafts and will be sent when the connection is back.";
    private static final String TAG = "ParseController";

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    public interface AsyncTaskCompleteListener {
        void onSuccess(String result);

        void onFailed(String message);
    }

    private final Activity activity;
    private final HttpMethod method;
    private final AsyncTaskCompleteListener listener;
    private final UserPreference pref;
    private final String url;
    private final String body;
    private final String authorization;
    private final String apiName;
    private final String title;
    private final boolean isOfflineRecord;
    private ProgressDialog progressDialog;

    public ParseController(Activity activity, HttpMethod method, Map params, boolean showProgress,
                           String message, AsyncTaskCompleteListener listener) {
        this.activity = activity;
        this.method = method;
        this.listener = listener;
        this.pref = new UserPreference(activity);
        this.url = param(params, "url");
        this.body = param(params, "body");
        this.apiName = param(params, "apiName");
        this.title = param(params, "title");
        this.isOfflineRecord = "true".equalsIgnoreCase(param(params, "isOfflineRecord"));
        String loginBase64 = param(params, "loginbase64");
        this.authorization = loginBase64 != null ? loginBase64 : pref.getBase64string();

        if (!Utils.isNetworkAvailable(activity)) {
            handleOffline();
            return;
        }

        if (showProgress && !activity.isFinishing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String param(Map params, String key) {
        if (params == null) {
            return null;
        }
        Object value = params.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * No connection: a titled write becomes a draft, a named GET is answered from the api cache,
     * anything else fails as if nothing came back.
     */
    private void handleOffline() {
        String offlineResult = null;
        String failure = EMPTY_RESPONSE;
        if (method != HttpMethod.GET && title != null && url != null && !isOfflineRecord) {
            try {
                JSONObject draft = new JSONObject();
                draft.put("url", url);
                draft.put("body", body == null ? "" : body);
                new DatabaseHelper(activity).saveUIBody(pref.getUserId(), title, draft.toString());
                JSONObject offline = new JSONObject();
                offline.put("Offline", OFFLINE_MESSAGE);
                offlineResult = offline.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            offlineResult = getCachedResponse();
        }
        final String success = offlineResult;
        final String failed = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success != null) {
                    listener.onSuccess(success);
                } else {
                    listener.onFailed(failed);
                }
            }
        });
    }

    /**
     * The kept response of a named GET; null when there is none.
     */
    private String getCachedResponse() {
        if (method != HttpMethod.GET || apiName == null) {
            return null;
        }
        try {
            HashMap<String, String> cached = new DatabaseHelper(activity).getCachedAPIs(pref.getUserId(), apiName);
            String response = cached.get("response");
            if (response != null && response.trim().length() > 0) {
                return response;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * What came back from one request: the text and whether the server accepted it.
     */
    private static class Result {
        boolean success;
        String text;
    }

    private class RequestTask extends AsyncTask<Void, Void, Result> {

        @Override
        protected Result doInBackground(Void... voids) {
            Result result = new Result();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
                connection.setRequestMethod(method.name());
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(120000);
                connection.setRequestProperty("Accept", "application/json");
                if (authorization != null && authorization.length() > 0) {
                    connection.setRequestProperty("Authorization", authorization);
                }
                connection.setRequestProperty("x-location", pref.strGetLocation());
                connection.setRequestProperty("x-device-info", pref.getDeviceInfo());
                if (method != HttpMethod.GET && body != null) {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(bytes);
                    out.close();
                }
                int status = connection.getResponseCode();
                result.success = status >= 200 && status < 300;
                result.text = read(result.success ? connection.getInputStream() : connection.getErrorStream());
            } catch (IOException e) {
                Log.w(TAG, method + " " + url + ": " + e);
                result.success = false;
                result.text = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (!result.success && result.text == null) {
                // the server could not be reached: a named GET falls back to its kept response
                String cached = getCachedResponse();
                if (cached != null) {
                    result.success = true;
                    result.text = cached;
                    return result;
                }
            }
            if (result.success && result.text != null && result.text.trim().length() > 0
                    && method == HttpMethod.GET && apiName != null) {
                try {
                    new DatabaseHelper(activity).saveCachedAPIs(pref.getUserId(), apiName, result.text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (progressDialog != null) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean empty = result.text == null || result.text.trim().length() == 0;
            if (result.success && !empty) {
                listener.onSuccess(result.text);
            } else if (!empty) {
                listener.onFailed(result.text);
            } else {
                listener.onFailed(EMPTY_RESPONSE);
            }
        }
    }

    /**
     * Query values are put into the address as typed; characters an address cannot carry (spaces
     * and the like) are percent-encoded, the rest is left as it is.
     */
    private static String encodeUrl(String url) {
        return Uri.encode(url, ":/?#[]@!$&'()*+,;=%~-._");
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }
}
