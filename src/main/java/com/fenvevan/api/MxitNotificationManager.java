package com.fenvevan.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.fenvevan.R;

/**
 * Posts the app's status bar notifications for messages and calls. The bundle carries
 * address, message and receiver, plus optionally sticky (an ongoing call) and
 * override_sound_vibration.
 */
public final class MxitNotificationManager {

    private static final String CHANNEL = "messages";

    private MxitNotificationManager() {
    }

    /** A notification per sender: a later one from the same address replaces the earlier. */
    public static void sendNotification(Bundle bundle, Context context) {
        String address = bundle.getString("address");
        sendNotification(bundle, context, address == null ? 0 : address.hashCode(), null);
    }

    public static void sendNotification(Bundle bundle, Context context, int id) {
        sendNotification(bundle, context, id, null);
    }

    /**
     * Posts under id; a tap opens activity (with the bundle as extras), else the app. The notification
     * keeps the bundle in its extras, so its receiver can be read back.
     */
    public static void sendNotification(Bundle bundle, Context context, int id, Class<?> activity) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Intent intent = activity != null ? new Intent(context, activity)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean sticky = bundle.getBoolean("sticky", false);
        String address = bundle.getString("address");
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
                        : android.R.drawable.stat_notify_chat)
                .setContentTitle(TextUtils.isEmpty(address) ? context.getString(R.string.app_name) : address)
                .setContentText(bundle.getString("message"))
                .setWhen(bundle.getLong("timestamp", System.currentTimeMillis()))
                .setContentIntent(pending)
                .addExtras(bundle)
                .setOngoing(sticky)
                .setAutoCancel(!sticky);
        if (!bundle.getBoolean("override_sound_vibration", false)) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        nm.notify(id, builder.build());
    }

    /** Cancels the notifications posted for this receiver, whoever sent them; an ongoing call's stays. */
    public static void cancelNotifications(Context context, String receiver) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || Build.VERSION.SDK_INT < 23) {
            return;
        }
        for (StatusBarNotification shown : nm.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            if ((notification.flags & Notification.FLAG_ONGOING_EVENT) == 0
                    && TextUtils.equals(receiver, notification.extras.getString("receiver"))) {
                nm.cancel(shown.getTag(), shown.getId());
            }
        }
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }
}
