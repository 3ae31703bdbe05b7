/*
 * Receives push-service broadcasts, plus boot and screen-on broadcasts, and routes each one by its
 * action. Custom messages and opened notifications both carry a JSON payload, which
 * dispatchPushMessage parses into a PushNotification. A payload of type "notification" becomes a
 * system notification when the message has just arrived, or opens its target screen at once when
 * the user has tapped a notification. Every other type is forwarded to in-app subscribers as
 * EventBus events. A registration-ID broadcast triggers token registration, and boot or screen-on
 * restarts the two alarms that MainService starts.
 */
package com.valletix.jalrorix.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.valletix.jalrorix.R;
import com.valletix.jalrorix.event.NotificationEvent;
import com.valletix.jalrorix.model.PushNotification;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.PreferenceStore;
import com.jalrorix.commonlib.event.MessageEvent;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.Logger2;

import org.greenrobot.eventbus.EventBus;

/**
 * 推送信息监听器
 */
public class MainReceiver extends BroadcastReceiver {

    /**
     * Builds a notification whose tap opens the screen that AppUtils.createOpenIntent picks for
     * url and view, with messageid carried as an extra.
     */
    private void showNotification(Context context, String messageid, String title, String content, String url, String view) {
        Intent intent = AppUtils.createOpenIntent(context, url, view);
        intent.putExtra("messageid", messageid);
        // Because of request code 0 with FLAG_UPDATE_CURRENT, a matching PendingIntent from an
        // earlier call is reused and its extras are replaced by this intent's, so it carries the
        // newest messageid, url and view.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // DEFAULT_ALL turns on the default sound, vibration and lights, and auto-cancel removes
        // the notification once it is tapped.
        Notification notification = new NotificationCompat.Builder(context).setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setColor(ContextCompat.getColor(context, R.color.theme_color))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification).build();
        // The fixed id 10088 makes each new notification replace the one shown before it instead
        // of stacking.
        mNotificationManager.notify(10088, notification);

    }

    /**
     * needNotify is true for a message that has just arrived and false when the user has already
     * tapped a notification, so the same payload either posts a notification or opens its screen
     * directly; when parsing yields null, the payload is dropped.
     */
    private void dispatchPushMessage(Context context, String msg, String messageid, boolean needNotify) {
        PushNotification data = CommonUtils.parseJson(msg, PushNotification.class);
        if (data != null) {
            // A null type is mapped to the empty string because switching on a null String would
            // throw, so such payloads take the default branch.
            switch (data.type == null ? "" : data.type) {
                case "notification":
                    if (!TextUtils.isEmpty(data.push_id)) {
                        PreferenceStore.setPushEnabled(context, data.push_id, true);//打开提醒开关
                    }
                    if (needNotify) {
                        showNotification(context, messageid, data.title, data.content, data.url, data.view);
                    } else {
                        Intent intent = AppUtils.createOpenIntent(context, data.url, data.view);
                        intent.putExtra("messageid", messageid);
                        // The receiver's context is not an Activity, so starting an activity from
                        // it needs FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    break;
                default:
                    // For sub_type 1, the whole payload is posted as a NotificationEvent, followed
                    // by a MessageEvent built from extradata when that is present; any other
                    // sub_type posts one MessageEvent built from the top-level fields.
                    if (data.sub_type == 1) {
                        EventBus.getDefault().post(new NotificationEvent(data));
                        if (data.extradata != null)
                            EventBus.getDefault().post(new MessageEvent(data.extradata.dest_view_name, data.extradata.message, data.extradata.message_name));
                    } else {
                        EventBus.getDefault().post(new MessageEvent(data.dest_view_name, data.message, data.message_name));
                    }
                    break;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        Logger2.debug("MainReceiver", "onReceive - " + action);

        // Only the first matching action is handled; the registration ID itself is just logged,
        // and the token work is left to AppUtils.registerToken.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
            Logger2.debug("MainReceiver", "EXTRA_REGISTRATION_ID: " + bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));
            AppUtils.registerToken(context);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
            String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String messageid = bundle.getString(JPushInterface.EXTRA_MSG_ID);
            Logger2.debug("MainReceiver", "收到自定义通知: " + msg);
            // Null or empty message text is skipped before any parsing is tried.
            if (!TextUtils.isEmpty(msg)) {
                dispatchPushMessage(context, msg, messageid, true);
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
            // Ordinary notifications are only logged here, with no further handling.
            Logger2.debug("MainReceiver", "收到普通通知: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            //打开自定义的Activity
            String msg = bundle.getString(JPushInterface.EXTRA_EXTRA);
            String messageid = bundle.getString(JPushInterface.EXTRA_MSG_ID);
            Logger2.debug("MainReceiver", "用户点击通知：" + msg);
            if (!TextUtils.isEmpty(msg)) {
                // Passing false makes a "notification" payload open its screen directly instead of
                // posting a second notification.
                dispatchPushMessage(context, msg, messageid, false);
            }
        } else if ("android.intent.action.BOOT_COMPLETED".equals(action) || "android.intent.action.SCREEN_ON".equals(action)) {
            // Boot and screen-on both restart the sign and set-read alarms, so they are armed
            // again after the device restarts.
            MainService.startSignAlarm(context);
            MainService.startSetReadAlarm(context);
        } else {
            Logger2.debug("MainReceiver", "Unhandled intent - " + action);
        }
    }
}
