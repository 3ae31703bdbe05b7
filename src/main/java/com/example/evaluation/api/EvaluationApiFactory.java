/*
 * Builds EvaluationApi proxies with Retrofit, using the shared holder's base URL, Gson to convert
 * bodies and the RxJava2 adapter that lets uploadEvaluation return a Flowable.
 */
package com.example.evaluation.api;

import com.jalrorix.util.http.HttpClientHolder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class EvaluationApiFactory {

    public static EvaluationApi createApi(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(HttpClientHolder.getInstance().getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(EvaluationApi.class);
    }

    /**
     * Builds a new Retrofit instance and proxy on every call, using the client from
     * HttpClientHolder.
     */
    public static EvaluationApi createDefaultApi() {
        return createApi(HttpClientHolder.getClient());
    }

}
