/*
 * Uploads a local file to Alibaba Cloud OSS as an RxJava Flowable, using the temporary STS
 * credentials and target carried by an OssToken. Each subscription builds its own credential
 * provider, client and put request, then starts the SDK's asynchronous upload. The SDK's progress
 * and completion callbacks feed the emitter: progress events first, then a result event and
 * completion, or an error. Cancelling the subscription cancels the SDK task.
 */
package com.jalrorix.tools;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.model.OssToken;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * Uploads the token's file to OSS with the token's temporary credentials.
 */
public class OssUploader {

    /**
     * On subscription uploads token.uploadFile as token.objectKey into token.bucketName: emits
     * PROGRESS events, then one RESULT event with the file, then completes; fails when OSS
     * refuses. Disposing cancels an upload in flight.
     */
    public static Flowable<OssEvent> upload(final Context context, final OssToken token) {
        // With BackpressureStrategy.LATEST a slow consumer gets only the newest pending event, so
        // some progress events can be dropped, but the final result event is still kept until it
        // is delivered.
        return Flowable.create(new FlowableOnSubscribe<OssEvent>() {
            @Override
            public void subscribe(final FlowableEmitter<OssEvent> emitter) throws Exception {
                OSSStsTokenCredentialProvider credentials = new OSSStsTokenCredentialProvider(
                        token.AccessKeyId, token.AccessKeySecret, token.SecurityToken);
                // The client is given the application context rather than the caller's context, so
                // an upload in flight keeps no screen alive.
                OSSClient oss = new OSSClient(context.getApplicationContext(), token.endpoint, credentials);
                PutObjectRequest request = new PutObjectRequest(token.bucketName, token.objectKey,
                        token.uploadFile.getAbsolutePath());
                request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        // This runs on whatever thread the SDK calls back on, and downstream
                        // receives it on that thread unless it switches threads.
                        emitter.onNext(new OssEvent(currentSize, totalSize));
                    }
                });
                final OSSAsyncTask<PutObjectResult> task = oss.asyncPutObject(request,
                        new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                // The result event must come before onComplete, because nothing
                                // emitted after completion is delivered.
                                emitter.onNext(new OssEvent(token.uploadFile));
                                emitter.onComplete();
                            }

                            @Override
                            public void onFailure(PutObjectRequest request, ClientException clientException,
                                                  ServiceException serviceException) {
                                // A client-side error is preferred over a service error. When both
                                // are null, the concatenation below yields the text "null" as the
                                // message.
                                String message = clientException != null ? clientException.getMessage()
                                        : serviceException != null ? serviceException.getMessage() : null;
                                // After the subscriber has cancelled, onError would go to RxJava's
                                // global error handler as an undeliverable error. Checking
                                // isCancelled drops the failure instead.
                                if (!emitter.isCancelled()) {
                                    emitter.onError(new Exception("上传失败: " + message));
                                }
                            }
                        });
                // RxJava runs this on cancellation and also when the emitter terminates, hence the
                // isCompleted check. If the subscriber cancelled before this line ran, setting the
                // cancellable runs it at once, which stops the task that was just started.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        if (!task.isCompleted()) {
                            task.cancel();
                        }
                    }
                });
            }
        }, BackpressureStrategy.LATEST);
    }
}
