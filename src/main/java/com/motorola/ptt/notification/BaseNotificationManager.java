/*
 * The base for the app's notification managers. Subclasses define createChannels and inherit
 * helpers that post and cancel notifications by id. Those helpers fetch the system
 * NotificationManager from the application on every call.
 */
package com.motorola.ptt.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.motorola.ptt.MainApp;

/**
 * Posts, clears and sets up the channels of one family of the app's notifications.
 */
public abstract class BaseNotificationManager {

    public abstract void createChannels(Context context);

    public NotificationManager getNotificationManager() {
        return (NotificationManager) MainApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationChannel createChannel(Context context, String id, int channelNameRes, int importance) {
        // The NotificationChannel constructor requires API 26, and the shown subclasses call this
        // only inside a Build.VERSION check.
        return new NotificationChannel(id, context.getString(channelNameRes), importance);
    }

    public void doNotify(int id, Notification notification) {
        getNotificationManager().notify(id, notification);
    }

    public void clearNotification(int id) {
        getNotificationManager().cancel(id);
    }
}
