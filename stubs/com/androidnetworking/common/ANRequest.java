// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: a GET
// request run with the served OkHttp on a background thread; the listener is called on the main
// thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AndroidNetworking");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final OkHttpClient client;
    private final String url;

    private ANRequest(OkHttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    /**
     * Fetches the URL and parses the body as a JSON object. A network failure, a reply outside
     * 2xx or a body that is not a JSON object goes to onError.
     */
    public void getAsJSONObject(JSONObjectRequestListener listener) {
        EXECUTOR.execute(() -> {
            JSONObject json = null;
            ANError error = null;
            try {
                Request request = new Request.Builder().url(url).get().build();
                try (Response response = client.newCall(request).execute()) {
                    ResponseBody body = response.body();
                    String text = body != null ? body.string() : "";
                    if (!response.isSuccessful()) {
                        error = new ANError("HTTP " + response.code() + " for " + url);
                    } else {
                        json = new JSONObject(text);
                    }
                }
            } catch (Exception e) {
                error = new ANError(e);
            }
            final JSONObject result = json;
            final ANError failure = error;
            MAIN_HANDLER.post(() -> {
                if (failure != null) {
                    listener.onError(failure);
                } else {
                    listener.onResponse(result);
                }
            });
        });
    }

    public static class GetRequestBuilder {

        private final OkHttpClient client;
        private final String url;

        public GetRequestBuilder(OkHttpClient client, String url) {
            this.client = client;
            this.url = url;
        }

        /**
         * Accepted for the callers' sake; every request runs the same way.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(client, url);
        }
    }
}
