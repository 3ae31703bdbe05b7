/*
 * Stand-in for the old Weibo share SDK (com.sina.weibo.sdk.api.share.WeiboShareSDK, not served;
 * the served 11.x lacks this API). No network: a post is handed to the Weibo app (package
 * com.sina.weibo) as an intent with its text and picture; the Weibo app answers by starting the
 * sharing screen again with an intent holding the response's extras, which handleWeiboResponse
 * reads. Nothing here reports a share as done by itself.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WeiboShareSDK {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";
    /** Extras of a request. */
    public static final String EXTRA_APP_KEY = "_weibo_app_key";
    public static final String EXTRA_TRANSACTION = "_weibo_transaction";
    public static final String EXTRA_TEXT = "_weibo_message_text";
    public static final String EXTRA_IMAGE = "_weibo_message_image";
    /** Extras of an answer (with EXTRA_TRANSACTION). */
    public static final String EXTRA_RESP_CODE = "_weibo_resp_errcode";
    public static final String EXTRA_RESP_MSG = "_weibo_resp_errstr";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(context.getApplicationContext(), appKey);
    }

    private static class ShareApi implements IWeiboShareAPI {
        private final Context context;
        private final String appKey;

        ShareApi(Context context, String appKey) {
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            return isWeiboAppInstalled();
        }

        @Override
        public boolean isWeiboAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            return isWeiboAppInstalled();
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            if (!isWeiboAppInstalled() || request == null || request.multiMessage == null) {
                return false;
            }
            Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE);
            intent.putExtra(EXTRA_APP_KEY, appKey);
            intent.putExtra(EXTRA_TRANSACTION, request.transaction);
            if (request.multiMessage.textObject != null) {
                intent.putExtra(EXTRA_TEXT, request.multiMessage.textObject.text);
            }
            if (request.multiMessage.imageObject != null) {
                intent.putExtra(EXTRA_IMAGE, request.multiMessage.imageObject.imageData);
            }
            activity.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_RESP_CODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_RESP_CODE, -1);
            response.errMsg = intent.getStringExtra(EXTRA_RESP_MSG);
            response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResponse(response);
            return true;
        }
    }
}
