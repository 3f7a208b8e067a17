/*
 * Builds Retrofit services for the backend. All of them share one OkHttpClient and use the scalar
 * and Gson converters in that order, plus the RxJava 2 call adapter. Every base URL passes through
 * resolve, which can redirect scheme, host and port from a system property. A new Retrofit
 * instance is built on each call, but connections are pooled in the single client.
 */
package com.garleria.vpn.api;

import java.io.IOException;

import io.reactivex.Observable;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit clients of the backend. The system property {@value #BACKEND_PROPERTY}, when set to a
 * URL such as http://127.0.0.1:8080/, sends every base URL's requests there instead.
 */
public class ApiClient {

    public static final int CODE_NON_AUTH = 401;
    public static final String BASE_URL = "https://api.vpn-service.example/";
    public static final String BACKEND_PROPERTY = "garleria.backend";

    private static final OkHttpClient httpClient = new OkHttpClient();

    public static <T> T createRetrofitService(Class<T> service) {
        return getClient(BASE_URL).create(service);
    }

    /**
     * Scalars comes first, so String request and response bodies are handled as plain text before
     * Gson is tried.
     */
    public static Retrofit getClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(resolve(baseUrl))
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * True when the backend answers at all.
     */
    public static Observable<Boolean> connAvailable() {
        // execute blocks on the subscribing thread, so subscribe on a background scheduler. On
        // Android's main thread the call throws NetworkOnMainThreadException, which is not an
        // IOException and so reaches onError.
        return Observable.fromCallable(() -> {
            Request request = new Request.Builder().url(resolve(BASE_URL)).head().build();
            // Any HTTP answer, including 401 or 500, counts as available. Only an IOException
            // gives false.
            try (Response ignored = httpClient.newCall(request).execute()) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private static HttpUrl resolve(String baseUrl) {
        HttpUrl url = HttpUrl.get(baseUrl);
        String backend = System.getProperty(BACKEND_PROPERTY);
        if (backend == null || backend.isEmpty()) {
            return url;
        }
        HttpUrl local = HttpUrl.get(backend);
        // Only scheme, host and port are swapped; the base URL's path is kept. A property without
        // a port takes its scheme's default, and a malformed property makes HttpUrl.get throw
        // IllegalArgumentException.
        return url.newBuilder().scheme(local.scheme()).host(local.host()).port(local.port()).build();
    }
}
