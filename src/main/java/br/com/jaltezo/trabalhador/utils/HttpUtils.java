/*
 * Wraps one shared OkHttp client for the app's server calls. getUrl, post and put each build a
 * request against Var.urlPrimary plus the given path with the given headers, and the private
 * execute runs it and gives back the body text, or "" when there is none. Bodies are sent as JSON
 * under the Var.JSON media type. isConnectingToInternet reads the active network from
 * ConnectivityManager, and permissionConnect only delegates to it. gsonBuilder gives a new default
 * Gson on each call.
 */
package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Synchronous calls to Var.urlPrimary + path; callers run them on worker threads. The body text
 * is returned whatever the status, so callers can read the server's errors.
 */
public class HttpUtils {

    /**
     * Static, so every HttpUtils instance shares this one client and its connections; a connect
     * may take up to 60 s and a read or write up to 120 s before an IOException.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();

    public HttpUtils() {
    }

    public String getUrl(String path, Map<String, String> headers) throws IOException {
        return execute(request(path, headers).get().build());
    }

    public String post(String path, String json) throws IOException {
        // The empty map gives a request with no extra headers.
        return post(path, new HashMap<String, String>(), json);
    }

    public String post(String path, Map<String, String> headers, String json) throws IOException {
        return execute(request(path, headers).post(RequestBody.create(Var.JSON, json)).build());
    }

    public String put(String path, Map<String, String> headers, String json) throws IOException {
        return execute(request(path, headers).put(RequestBody.create(Var.JSON, json)).build());
    }

    private static Request.Builder request(String path, Map<String, String> headers) {
        // Var.urlPrimary is read on every call, so changing it sends the calls that follow to the
        // new base.
        return new Request.Builder().url(Var.urlPrimary + path).headers(Headers.of(headers));
    }

    private static String execute(Request request) throws IOException {
        // try-with-resources closes the response and frees its connection; body.string() reads the
        // whole body before that close. Refused connections and timeouts reach the caller as
        // IOException.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            return body == null ? "" : body.string();
        }
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the app may use the network now.
     */
    public static boolean permissionConnect(Context context) {
        // Only connectivity is checked.
        return isConnectingToInternet(context);
    }

    public static Gson gsonBuilder() {
        return new GsonBuilder().create();
    }
}
