/*
 * Builds a JSON object from chained addBody calls and sends it with a PUT; one OkHttpClient, made
 * on first use, is shared by every instance.
 */
package com.obrara.lyratica.utils;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Collects a JSON body, then sends it; the callback runs on an OkHttp thread.
 */
public class LyraApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient client;
    private JSONObject body = new JSONObject();

    public LyraApiClient addBody(String key, Object value) {
        try {
            // A repeated key keeps its last value; a JSONException is only printed and that key is
            // left out.
            body.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void put(String url, Callback callback) {
        synchronized (LyraApiClient.class) {
            if (client == null) client = new OkHttpClient();
        }
        Request request = new Request.Builder().url(url).put(RequestBody.create(JSON, body.toString())).build();
        client.newCall(request).enqueue(callback);
    }
}
