/*
 * Builds and caches Retrofit instances, one per base URL, each decoding JSON with Gson and
 * delivering callbacks on the Android main thread. Every instance takes its scheme, host and port
 * from the service_host string resource, and this applies to the messenger URL as well.
 * Authenticated instances share one OkHttp client that adds HeaderInterceptor and answers
 * authentication challenges through the single shared TokenAuthenticator.
 */
package com.ralritec.app.data.remote;

import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.core.web.UtcDateTypeAdapter;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import java.util.Date;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetroApiBuilder {

    private static final String SHARED_BASE = "https://api.codeapp.example/v2/";
    private static final String DYNAMIC_FLOW_PATH = "dynamicflow/";

    public static final String BASE_URL_TRENDS = SHARED_BASE + "trends/";
    public static final String BASE_URL_HIGHLIGHTS = SHARED_BASE + "highlights/";
    public static final String BASE_URL_SKILLS = SHARED_BASE + "skills/";
    public static final String BASE_URL_JOBS = SHARED_BASE + "jobs/";
    public static final String BASE_URL_ABOUT = SHARED_BASE + "userinfo/";
    public static final String BASE_URL_PROJECTS = SHARED_BASE + "projects/";
    public static final String BASE_URL_JUDGE = SHARED_BASE + "judge/judge/";
    public static final String BASE_URL_DYNAMIC_FLOW = SHARED_BASE + "dynamicflow/";
    public static final String BASE_URL_MESSENGER = "https://messenger.codeapp.example/";

    /**
     * Created on first use and keyed by the base URL string exactly as passed in.
     */
    private static ArrayMap<String, Retrofit> retroMap;

    private static OkHttpClient httpClient;

    private static TokenAuthenticator tokenAuthenticator;

    public static Retrofit getClient(String baseUrl) {
        return getClient(baseUrl, false, true);
    }

    public static Retrofit getClientWithoutAuth(String baseUrl) {
        return getClient(baseUrl, false, false);
    }

    private static OkHttpClient getOkHttpClient(boolean isAuthenticated) {

        if (isAuthenticated) {
            // Built once and reused by every authenticated Retrofit, so all of them share one
            // connection pool and one authenticator.
            if (httpClient == null) {
                OkHttpClient.Builder b = new OkHttpClient.Builder();
                b.addInterceptor(new HeaderInterceptor());
                b.authenticator(getTokenAuthenticator());
                httpClient = b.build();

            }

            return httpClient;
        } else {
            // A fresh client with no header interceptor or authenticator; it is only built when an
            // uncached Retrofit is being created.
            OkHttpClient.Builder b = new OkHttpClient.Builder();
            return b.build();
        }
    }

    public static TokenAuthenticator getTokenAuthenticator() {
        if (tokenAuthenticator == null) {
            tokenAuthenticator = new TokenAuthenticator();
        }
        return tokenAuthenticator;
    }

    public static Retrofit getClient(String baseUrl, boolean gson) {
        return getClient(baseUrl, gson, true);
    }

    /**
     * The cache key ignores gson and isAuthenticated: whichever call first uses a base URL fixes
     * both settings, and later calls with other flags get that same instance.
     */
    public static Retrofit getClient(String baseUrl, boolean gson, boolean isAuthenticated) {
        if (retroMap == null) {
            retroMap = new ArrayMap<>();
        }

        Retrofit retrofit = retroMap.get(baseUrl);
        if (retrofit == null) {
            Gson gs = new Gson();
            // With gson set, Date fields go through UtcDateTypeAdapter; otherwise a default Gson
            // is used.
            if (gson) {
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Date.class, new UtcDateTypeAdapter());
                gs = builder.create();
            }
            // The callback executor posts each callback to the main looper, so enqueue callbacks
            // may touch views directly.
            retrofit = new Retrofit.Builder().baseUrl(onServiceHost(baseUrl))
                    .client(getOkHttpClient(isAuthenticated))
                    .addConverterFactory(GsonConverterFactory.create(gs))
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();

            retroMap.put(baseUrl, retrofit);
        }

        return retrofit;
    }

    /** Keeps the base URL's path and takes its scheme, host and port from the service_host setting. */
    private static HttpUrl onServiceHost(String baseUrl) {
        HttpUrl host = HttpUrl.get(App.getInstance().getString(R.string.service_host));
        // HttpUrl.get throws on a malformed URL, so a bad service_host setting fails here; port()
        // yields the scheme's default port when the setting names none.
        return HttpUrl.get(baseUrl).newBuilder().scheme(host.scheme()).host(host.host()).port(host.port()).build();
    }
}
