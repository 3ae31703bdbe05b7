package com.jalrorix.util.http;

import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's shared OkHttp client and the server's address.
 * <p>
 * The address is the system property {@value #BASE_URL_PROPERTY} when it is set, else
 * {@value #DEFAULT_BASE_URL}: runs and tests point the app at another server through it.
 * Requests to the domains set by {@link #setHttpsDomains(List)} go over https, and every request
 * carries the app's User-Agent.
 */
public class HttpClientHolder {

    public static final String BASE_URL_PROPERTY = "jalrorix.base_url";
    public static final String DEFAULT_BASE_URL = "https://api.jalrorix.example";

    private static final HttpClientHolder INSTANCE = new HttpClientHolder();

    private volatile List<String> httpsDomains = Collections.emptyList();
    private final OkHttpClient client;

    private HttpClientHolder() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(prepare(chain.request()));
                    }
                })
                .build();
    }

    public static HttpClientHolder getInstance() {
        return INSTANCE;
    }

    /** The shared client. */
    public static OkHttpClient getClient() {
        return INSTANCE.client;
    }

    /** A builder that makes a client sharing the shared client's pool and rules. */
    public static OkHttpClient.Builder newClientBuilder() {
        return INSTANCE.client.newBuilder();
    }

    /** The server's address, without a trailing '/'. */
    public String getBaseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getUserAgent() {
        return "Jalrorix/1.5.1 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** The domains (and their sub-domains) that are reached over https only. */
    public void setHttpsDomains(List<String> domains) {
        httpsDomains = domains == null ? Collections.<String>emptyList() : new ArrayList<>(domains);
    }

    Request prepare(Request request) {
        Request.Builder builder = request.newBuilder();
        HttpUrl url = request.url();
        if (!url.isHttps() && isHttpsDomain(url.host())) {
            builder.url(url.newBuilder().scheme("https").port(443).build());
        }
        if (request.header("User-Agent") == null) {
            builder.header("User-Agent", getUserAgent());
        }
        return builder.build();
    }

    private boolean isHttpsDomain(String host) {
        for (String domain : httpsDomains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }
}
