/*
 * Feeds push intents straight into MainReceiver.onReceive and checks the three outcomes the
 * receiver produces: a posted notification whose tap intent opens NotificationActivity, a started
 * page for an opened notification, or a MessageEvent on the default EventBus. The receive helper
 * gives every intent the message id "m1", which is where the id read back from the page intent
 * comes from. The tests that watch the bus register this object before the push and unregister it
 * in a finally block, so a failing receive cannot leave the instance subscribed; onMessage
 * collects what arrives into messages.
 */
package com.valletix.jalrorix.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.jalrorix.commonlib.event.MessageEvent;
import com.valletix.jalrorix.ui.NotificationActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MessageEvent> messages = new ArrayList<>();

    @Subscribe
    public void onMessage(MessageEvent event) {
        messages.add(event);
    }

    private void receive(String action, String key, String json) {
        // The payload goes under the key the caller names: EXTRA_MESSAGE for a received message
        // and EXTRA_EXTRA for an opened notification.
        Intent intent = new Intent(action).putExtra(key, json).putExtra(JPushInterface.EXTRA_MSG_ID, "m1");
        // A fresh receiver is called directly with the application as context, so no broadcast
        // dispatch takes part.
        new MainReceiver().onReceive(app, intent);
    }

    /** A pushed message shows its notification, which opens its page; an opened one opens it at once. */
    @Test
    public void pushedNotificationOpensItsPage() {
        // One payload serves both steps: type "notification" with the title, content and url that
        // the notification and its page must carry.
        String json = "{\"type\":\"notification\",\"title\":\"T\",\"content\":\"C\",\"url\":\"http://h/news\",\"view\":\"news\"}";
        receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, json);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read from the shadow manager under id 10088; if the receiver posted
        // nothing there, the next line fails on null.
        Notification notification = shadowOf(manager).getNotification(10088);
        assertEquals("T", shadowOf(notification).getContentTitle().toString());
        // getSavedIntent gives the intent the PendingIntent wraps, so the tap's target is checked
        // without tapping.
        Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://h/news", page.getStringExtra("url"));
        assertEquals("m1", page.getStringExtra("messageid"));

        // The same payload as an opened notification: this time the receiver starts the page
        // itself, read as the next activity the application started.
        receive(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, json);
        assertEquals("http://h/news", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }

    /** Other pushed types go to the pages as messages. */
    @Test
    public void otherTypesGoToThePages() {
        EventBus.getDefault().register(this);
        try {
            receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE,
                    "{\"type\":\"message\",\"dest_view_name\":\"foot\",\"message\":\"lightdot\",\"message_name\":\"n\"}");
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Exactly one event shows that the "message" type led to a single post, carrying
        // dest_view_name as destViewName.
        assertEquals(1, messages.size());
        assertEquals("foot", messages.get(0).destViewName);
    }

    /** A message pushed with a null type goes to the pages like the other types. */
    @Test
    public void aMessageWithANullTypeGoesToThePages() {
        EventBus.getDefault().register(this);
        try {
            // The type field is JSON null, and the assertion requires that the message is still
            // posted once.
            receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE,
                    "{\"type\":null,\"dest_view_name\":\"foot\",\"message\":\"lightdot\",\"message_name\":\"n\"}");
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(1, messages.size());
    }
}
