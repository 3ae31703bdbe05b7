/*
 * Handles the push SDK's results for alias and tag operations. All three callbacks clear the
 * shared PushHelper.busy flag whatever the outcome, so the flag is released on failure too. Only a
 * successful alias result, error code 0, is saved, under the "alias_operator_result" preference
 * key.
 */
package com.valletix.jalrorix.receiver;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.valletix.jalrorix.utils.PushHelper;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.PrefUtils;

public class MyJPushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        Logger2.debug("onAliasOperatorResult: " + jPushMessage);
        PushHelper.busy = false;
        if (jPushMessage.getErrorCode() == 0) {
            PrefUtils.putString(context, "alias_operator_result", jPushMessage.getAlias());
        }
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Logger2.debug("onCheckTagOperatorResult: " + jPushMessage);
        PushHelper.busy = false;
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Logger2.debug("onTagOperatorResult: " + jPushMessage);
        PushHelper.busy = false;
    }
}
