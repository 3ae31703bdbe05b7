/*
 * Declares two Retrofit endpoints whose URL is passed on each call through @Url: an evaluation
 * POST returned as an RxJava Flowable, and an experience-count GET returned as a plain Call.
 */
package com.example.evaluation.api;

import com.example.evaluation.model.BaseNetResult;
import com.example.evaluation.model.EvaluationBody;

import io.reactivex.Flowable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface EvaluationApi {

    @POST
    Flowable<BaseNetResult> uploadEvaluation(@Url String url, @Body EvaluationBody body);

    @GET
    Call<BaseNetResult> fetchExperienceCount(@Url String url);
}
