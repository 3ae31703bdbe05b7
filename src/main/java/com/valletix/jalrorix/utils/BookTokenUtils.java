/*
 * Checks, fetches and caches per-book access tokens, keyed by object id, service type and the
 * current user token. isTokenValid checks a token string offline against its object id, its
 * embedded time value and an MD5 signature. syncBookTokens runs requestBookTokens off the main
 * thread without returning anything. requestBookTokens writes each returned token and error
 * message into PreferenceStore while the response is mapped. loadCachedToken reads those entries
 * back, trying the current user token first and then the "0" user key.
 */
package com.valletix.jalrorix.utils;

import android.content.Context;
import android.text.TextUtils;

import com.valletix.jalrorix.common.api.ApiFactory;
import com.valletix.jalrorix.model.TokenResponse;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.Flowable;

import java.util.ArrayList;

import okhttp3.MediaType;

/**
 * 图书访问token的校验、更新与读取
 */

public class BookTokenUtils {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * The string is read at fixed positions: chars 0–19 are a key that must end with objectId,
     * chars 20–29 are a ten-digit time value, and chars 42 onward are the signature; chars 30–41
     * are not read. The 74-character minimum leaves at least 32 signature characters, the length
     * of a hex MD5. For example, time text 0000003600 becomes 3600000, so the token passes for any
     * requestSeconds up to 3600000. Null, empty or short strings return false.
     */
    public static boolean isTokenValid(String objectId, String tokenString, long requestSeconds) {
        //  前20位以objectId结尾，第20-30位为deltaTime（秒），第42位之后为签名
        if (!TextUtils.isEmpty(tokenString) && tokenString.length() >= 74) {
            String key = tokenString.substring(0, 20);
            String deltaTime = tokenString.substring(20, 30);
            String sign = tokenString.substring(42);

            // The signature is recomputed over the raw ten-character time text as embedded,
            // leading zeros included, and is compared ignoring case.
            String checkSign = FileNameUtils.md5("object_id=" + objectId + "&delta_time=" + deltaTime + "&key=" + "jalrorix");
            boolean verify = checkSign.equalsIgnoreCase(sign);

            // The && chain short-circuits, so Long.valueOf runs only after the signature and key
            // checks have passed.
            return verify && key.endsWith(objectId) && (Long.valueOf(deltaTime) * 1000) >= requestSeconds;
        }
        return false;
    }

    /**
     * Does nothing for a null or empty list or when no network is available. The request runs on
     * the io scheduler and results arrive on the main thread. Errors are only printed.
     */
    public static void syncBookTokens(final Context context, ArrayList<String> objectIds) {
        if (objectIds != null && !objectIds.isEmpty() && NetworkUtils.isNetworkAvailable(context)) {
            requestBookTokens(context, objectIds)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(new io.reactivex.subscribers.DisposableSubscriber() {

                        @Override
                        public void onNext(Object aBoolean) {
                            handleResult((Boolean) aBoolean);
                        }

                        @Override
                        public void onError(Throwable t) {
                            t.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                        }

                        public void handleResult(Boolean result) {
                        }
                    });
        }
    }


    /**
     * 更新token，结果按用户token缓存
     *
     * @param context 执行上下文
     */
    public static Flowable<Boolean> requestBookTokens(final Context context, ArrayList<String> objectIds) {
        TokenResponse pojo = new TokenResponse();
        pojo.token = new ArrayList<>();
        for (String objectId : objectIds) {
            TokenResponse.TokenItem item = new TokenResponse.TokenItem();
            item.object_id = objectId;
            item.type = "book";
            pojo.token.add(item);
        }

        // The user token is read once before the request, so every result is cached under the user
        // who was current when the call was made.
        final String userToken = CommonUtils.getUserToken(context);
        return ApiFactory.createDefault(context).requestTokens(pojo)
                .map(new io.reactivex.functions.Function<TokenResponse, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull TokenResponse response) throws Exception {
                        if (response != null && response.token != null) {
                            for (TokenResponse.TokenItem tokenItem : response.token) {
                                Logger2.debug("TokenUtil", "object_id=" + tokenItem.object_id
                                        + ", service_type=" + tokenItem.service_type + ", errmsg=" + tokenItem.errmsg);
                                String errmsg = "";
                                // An error message is stored only for a nonzero errcode; otherwise
                                // an empty string is written.
                                if (tokenItem.errcode != 0) {
                                    errmsg = tokenItem.errmsg;
                                }
                                // Items without a service type are cached under both "tape" and
                                // "click" with the same token and error; typed items go under
                                // their own type only.
                                if (TextUtils.isEmpty(tokenItem.service_type)) {
                                    PreferenceStore.setAccessToken(context, tokenItem.object_id, "tape", userToken, tokenItem.access_token);
                                    PreferenceStore.setAccessToken(context, tokenItem.object_id, "click", userToken, tokenItem.access_token);
                                    PreferenceStore.setAccessTokenError(context, tokenItem.object_id, "tape", userToken, errmsg);
                                    PreferenceStore.setAccessTokenError(context, tokenItem.object_id, "click", userToken, errmsg);
                                } else {
                                    PreferenceStore.setAccessToken(context, tokenItem.object_id, tokenItem.service_type, userToken, tokenItem.access_token);
                                    PreferenceStore.setAccessTokenError(context, tokenItem.object_id, tokenItem.service_type, userToken, errmsg);
                                }
                            }
                            // True means a token list came back, not that every item succeeded;
                            // per-item failures live only in the error entries.
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * Falls back to the entry stored under user key "0" when the current user has none; that
     * fallback value is returned as is, empty or not.
     */
    public static String loadCachedToken(Context context, String objectId, String type) {
        String userToken = CommonUtils.getUserToken(context);
        String accessToken = PreferenceStore.getAccessToken(context, objectId, type, userToken);
        if (TextUtils.isEmpty(accessToken)) {
            //没有userToken的缓存
            accessToken = PreferenceStore.getAccessToken(context, objectId, type, "0");
        }

        return accessToken;
    }
}
