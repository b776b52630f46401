// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: GET
// requests carried out with the served OkHttp client.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient okHttpClient;

    private AndroidNetworking() {
    }

    /**
     * Keeps the client for the requests that follow. The context is not needed.
     */
    public static void initialize(Context context, OkHttpClient client) {
        okHttpClient = client;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return new ANRequest.GetRequestBuilder(okHttpClient, url);
    }
}
