/*
 * Event that hands a PushNotification object to its receivers.
 */
package com.valletix.jalrorix.event;

import com.valletix.jalrorix.model.PushNotification;

/**
 * 收到推送通知
 */
public class NotificationEvent {
    public PushNotification notification;

    public NotificationEvent(PushNotification notification) {
        this.notification = notification;
    }
}
