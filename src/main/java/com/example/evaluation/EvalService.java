/*
 * Runs two network uploads on the IntentService worker thread, one intent at a time. Callers use
 * the two static starters, which pack a URL, and for evaluations a body, into an Intent whose
 * action selects the branch in onHandleIntent. The experience-count request runs synchronously
 * through a Retrofit Call. The evaluation upload goes through a Flowable consumed with
 * blockingSubscribe. Both branches only log the outcome, and nothing is reported back to the
 * caller.
 */
package com.example.evaluation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.example.evaluation.api.EvaluationApiFactory;
import com.example.evaluation.model.BaseNetResult;
import com.example.evaluation.model.EvaluationBody;

import java.io.IOException;

import retrofit2.Response;

public class EvalService extends IntentService {

    private static final String UPLOAD_ACTION = "upload_eval_data";
    private static final String UPLOAD_EXPERIENCE_COUNT_ACTION = "upload_experience_count";

    /**
     * Returns at once; the GET to url is sent later, when onHandleIntent reaches this intent.
     */
    public static void startExperienceUpload(Context context, String url) {
        Intent it = new Intent(context, EvalService.class);
        it.setAction(UPLOAD_EXPERIENCE_COUNT_ACTION);
        it.putExtra("url", url);
        context.startService(it);
    }

    /**
     * url and body travel as extras and are read back by onHandleIntent; body must survive being
     * put into the Intent.
     */
    public static void startEvalUpload(Context context, String url, EvaluationBody body) {
        Intent it = new Intent(context, EvalService.class);
        it.setAction(UPLOAD_ACTION);
        it.putExtra("url", url);
        it.putExtra("body", body);
        context.startService(it);
    }

    /**
     * IntentService takes this name for its worker thread.
     */
    public EvalService() {
        super("EvalService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            String url = intent.getStringExtra("url");

            // Actions are compared by exact string; any other non-empty action falls through both
            // branches and nothing is sent.
            if (!TextUtils.isEmpty(action) && action.equals(UPLOAD_EXPERIENCE_COUNT_ACTION)){
                try {
                    // execute() blocks this worker thread until the reply arrives. A non-2xx reply
                    // still returns a Response whose message is logged, while transport failures
                    // land in the catch.
                    Response<BaseNetResult> response = EvaluationApiFactory.createDefaultApi().fetchExperienceCount(url).execute();
                    Log.i("TAG","EvalService run() 上传体验次数 :"+response.message());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }else if (action.equals(UPLOAD_ACTION)) {
                // The body comes back through getSerializableExtra, so EvaluationBody must stay
                // Serializable for this cast to succeed.
                final EvaluationBody body = (EvaluationBody) intent.getSerializableExtra("body");
                // Unlike the count upload, this request is subscribed rather than executed, but the
                // subscription blocks until its callbacks have run on this thread, before
                // onHandleIntent returns.
                EvaluationApiFactory.createDefaultApi()
                        .uploadEvaluation(url, body)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .blockingSubscribe(new io.reactivex.subscribers.DisposableSubscriber() {
                            @Override
                            public void onNext(Object o) {
                                BaseNetResult result = (BaseNetResult) o;
                                // errcode 0 is logged as success, 1001 as a failure with its code,
                                // and any other code with both errcode and errmsg. Every case goes
                                // to the error log.
                                if (result == null) {
                                    Log.e("TAG", "EvalService onNext() 提交信息出错");
                                } else if (result.errcode == 0) {
                                    Log.e("TAG", "EvalService onNext() 提交信息成功");
                                } else if (result.errcode == 1001 ){
                                    Log.e("TAG", "EvalService onNext() 提交失败，errcode = "+ result.errcode);
                                }else {
                                    Log.e("TAG", "EvalService onNext() 提交信息出错" + result.errcode + " " + result.errmsg);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // With the RxJava2 adapter, network errors and non-2xx replies
                                // both arrive here as Throwables. They are only printed and not
                                // retried.
                                e.printStackTrace();
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        }
    }
}
