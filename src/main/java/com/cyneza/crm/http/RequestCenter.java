/*
 * Sends HTTP requests through the app's shared OkHttpClient and hands results to a
 * ResponseListener. Each public method builds its body from a string map (a JSON object for POST
 * and PUT, form fields for the login POST, none for GET), adds headers from a second map, and
 * enqueues the call so the method returns at once. All callbacks follow one flow: an empty body
 * gives onSuccess with null, a JSON object body gives onSuccess with the parsed object, and any
 * other body or a network error gives onFailure.
 */
package com.cyneza.crm.http;

import android.text.TextUtils;
import android.util.Log;

import com.cyneza.crm.CRMApplication;
import com.cyneza.crm.exception.GiraffeException;
import com.cyneza.crm.utils.PrefsUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCenter {

    /**
     * Content type for JSON bodies; the explicit UTF-8 charset makes OkHttp encode the string as
     * UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String TAG = "RequestCenter";

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";

    /**
     * Copies each map entry into a JSON object, so every value is sent as a JSON string:
     * {"page":"2"} stays {"page":"2"}, not {"page":2}. A null map yields the body {}, and a
     * JSONException on one entry is printed and that entry skipped.
     */
    private static RequestBody createRequestBody(Map<String, String> params) {
        JSONObject json = new JSONObject();
        if (params != null) {
            Iterator<String> keys = params.keySet().iterator();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    json.put(key, params.get(key));
                    Log.d(TAG, "---" + params.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, " " + json.toString());
        return RequestBody.create(JSON, json.toString());
    }

    /**
     * Builds an application/x-www-form-urlencoded body with one field per map entry in the map's
     * iteration order; a null map gives an empty form.
     */
    private static RequestBody createFormBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            Iterator<String> keys = params.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.add(key, params.get(key));
                Log.d(TAG, "---" + key);
            }
        }
        return builder.build();
    }

    /**
     * Turns the map into OkHttp headers, one per entry, and a null map gives none.
     * Request.Builder.headers replaces every header on the builder, so all needed headers must be
     * in this map.
     */
    private static Headers createRequestHeaders(Map<String, String> headers) {
        Headers.Builder builder = new Headers.Builder();
        if (headers != null) {
            Iterator<String> keys = headers.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.add(key, headers.get(key));
                Log.d(TAG, "---" + key);
            }
        }
        return builder.build();
    }

    /**
     * POSTs params as a JSON body and returns before the request runs; the listener is called
     * later on an OkHttp dispatcher thread. The HTTP status is passed through unchecked, so a 500
     * with a JSON object body still reaches onSuccess.
     */
    public static void jsonPostRequest(String url,
                                       Map<String, String> params, Map<String, String> headers, final
                                       ResponseListener listener) {
        RequestBody requestBody = createRequestBody(params);
        Headers requestHeaders = createRequestHeaders(headers);

        Request request = new Request.Builder()
                .url(url)
                .method(METHOD_POST, requestBody)
                .headers(requestHeaders)
                .build();

        OkHttpClient client = CRMApplication.getOkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network and timeout failures reach the listener as the raw IOException.
                listener.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // string() reads the whole body into memory and closes it, so the body can be
                    // read only once here.
                    String body = response.body().string();
                    // An empty body skips parsing; the listener gets the status with a null
                    // object, which the base onSuccess ignores.
                    if (TextUtils.isEmpty(body)) {
                        listener.onSuccess(response.code(), null);
                    } else {
                        JsonParser parser = new JsonParser();
                        // A non-empty body is expected to be a JSON object; any other body goes to
                        // onFailure. The HTTP status goes separately from any "code" field inside it.
                        JsonObject resp = parser.parse(body).getAsJsonObject();
                        listener.onSuccess(response.code(), resp);
                    }
                } catch (JSONException e) {
                    // JSONException can only come from the listener's onSuccess, which declares
                    // it; it is printed and the listener gets no onFailure.
                    e.printStackTrace();
                } catch (JsonParseException | IllegalStateException e) {
                    // A body that is no JSON object is a failed request.
                    listener.onFailure(new IOException(e));
                }
            }
        });
    }
    /**
     * Same as jsonPostRequest but with PUT: a JSON body, the same header handling and the same
     * callback outcomes.
     */
    public static void jsonPutRequest(String url,
                                       Map<String, String> params, Map<String, String> headers, final
                                       ResponseListener listener) {
        RequestBody requestBody = createRequestBody(params);
        Headers requestHeaders = createRequestHeaders(headers);

        Request request = new Request.Builder()
                .url(url)
                .method(METHOD_PUT, requestBody)
                .headers(requestHeaders)
                .build();

        OkHttpClient client = CRMApplication.getOkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    if (TextUtils.isEmpty(body)) {
                        listener.onSuccess(response.code(), null);
                    } else {
                        JsonParser parser = new JsonParser();
                        JsonObject resp = parser.parse(body).getAsJsonObject();
                        listener.onSuccess(response.code(), resp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsonParseException | IllegalStateException e) {
                    // A body that is no JSON object is a failed request.
                    listener.onFailure(new IOException(e));
                }
            }
        });
    }


    /**
     * Login variant: params go as form fields rather than JSON, and a network failure is wrapped
     * in a GiraffeException with CONNECT_FAIL and the cause's message; onFailure takes it as an
     * IOException, so GiraffeException is one. A body that is not a JSON object still reaches
     * onFailure as a plain wrapped IOException.
     */
    public static void jsonLoginPostRequest(String url,
                                            Map<String, String> params, Map<String, String> headers,
                                            final ResponseListener listener) {
        RequestBody requestBody = createFormBody(params);
        Headers requestHeaders = createRequestHeaders(headers);

        Request request = new Request.Builder()
                .url(url)
                .method(METHOD_POST, requestBody)
                .headers(requestHeaders)
                .build();

        OkHttpClient client = CRMApplication.getOkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(new GiraffeException(GiraffeException.CONNECT_FAIL, e
                        .getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    if (TextUtils.isEmpty(body)) {
                        listener.onSuccess(response.code(), null);
                    } else {
                        JsonParser parser = new JsonParser();
                        JsonObject resp = parser.parse(body).getAsJsonObject();
                        listener.onSuccess(response.code(), resp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsonParseException | IllegalStateException e) {
                    // A body that is no JSON object is a failed request.
                    listener.onFailure(new IOException(e));
                }
            }
        });
    }

    /**
     * GETs the URL with headers and no body, so any query values must already be in the URL.
     * Parsing and success handling match the other methods.
     */
    public static void jsonGetRequest(String url, Map<String, String>
            headers, final ResponseListener listener) {
        Headers requestHeaders = createRequestHeaders(headers);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .headers(requestHeaders)
                .build();

        OkHttpClient client = CRMApplication.getOkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure code depends on the stored login at failure time: with a login it is
                // CONNECT_FAIL, without one OUT_OF_DATE, so a caller can tell a dropped connection
                // from a missing login.
                int error = GiraffeException.CONNECT_FAIL;
                if (!PrefsUtils.hasLogin()) {
                    error = GiraffeException.OUT_OF_DATE;
                }
                listener.onFailure(new GiraffeException(error, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    // Logs the full body before parsing, which the other methods do not.
                    Log.d(TAG, "bodyStr: " + body);
                    if (TextUtils.isEmpty(body)) {
                        listener.onSuccess(response.code(), null);
                    } else {
                        JsonParser parser = new JsonParser();
                        JsonObject resp = parser.parse(body).getAsJsonObject();
                        listener.onSuccess(response.code(), resp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsonParseException | IllegalStateException e) {
                    // A body that is no JSON object is a failed request.
                    listener.onFailure(new IOException(e));
                }
            }
        });
    }
}
