/*
 * Turns incoming push messages into system notifications and stores the push token.
 * onMessageReceived drops a message unless the user opted in through the "almaz_push" preferences
 * and the system allows notifications. It then derives an event type, an allowed in-app path, a
 * title and a body, and posts a notification whose tap reopens MainActivity with that path as an
 * extra. onNewToken saves the token in the same preferences, where MainActivity reads it back for
 * the web page.
 */
package ru.calvefen.client;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import text.Strings;

public final class AlmazMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        SharedPreferences preferences = getSharedPreferences("almaz_push", MODE_PRIVATE);
        // Opt-in defaults to false, so nothing is shown until the "enabled" flag has been stored
        // as true.
        if (!preferences.getBoolean("enabled", false)) return;
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        if (!manager.areNotificationsEnabled()) return;
        // On API 33 and above, posting also needs the runtime permission; below that, only the
        // system-wide switch checked above applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String eventType = message.getData().get("eventType");
        // A missing type counts as a promotion, which routes to the updates channel and gets the
        // generic title.
        if (eventType == null) eventType = "promotion";
        String rawPath =
            message.getData().get("path");
        // Only the fixed screens or a numeric contract/shop page are accepted; anything else opens the start page.
        String path = rawPath == null || rawPath.equals("/") || rawPath.equals("/profile")
            || rawPath.equals("/shop")
            || rawPath.matches("^/(contracts|shop)/[1-9][0-9]{0,18}$")
            ? rawPath
            : "/";
        // The ternary passes a null path through unchanged, so this line maps it to the start
        // page; "/contracts/42" is kept, while "/contracts/042" or "/orders/1" became "/" above.
        if (path == null) path = "/";

        String notificationTitle = message.getNotification() != null ? message.getNotification().getTitle() : null;
        if (notificationTitle == null) {
            notificationTitle = eventType.equals("contract")
                ? "Напоминание по договору"
                : eventType.equals("bonus") ? "Бонусы Сапфира обновились" : "Новости Сапфира";
        }
        String body = message.getNotification() != null ? message.getNotification().getBody() : null;
        if (body == null) {
            body = "Откройте приложение, чтобы посмотреть подробности.";
        }

        // SINGLE_TOP with CLEAR_TOP delivers the tap to an existing MainActivity through
        // onNewIntent instead of stacking a new instance.
        Intent tap = new Intent(this, MainActivity.class);
        tap.setFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tap.putExtra("almaz_notification_path", path);
        // The path hash as request code keeps one PendingIntent per path, so FLAG_UPDATE_CURRENT
        // does not overwrite the extra of a notification that points elsewhere.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            path.hashCode(),
            tap,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channel = eventType.equals("contract") ? "almaz_contracts" : "almaz_updates";
        Notification notification =
            new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(Strings.truncate(80, notificationTitle))
                .setContentText(Strings.truncate(240, body))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Strings.truncate(240, body)))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(
                    eventType.equals("contract")
                        ? NotificationCompat.PRIORITY_HIGH
                        : NotificationCompat.PRIORITY_DEFAULT)
                .build();

        try {
            String messageId = message.getMessageId();
            // Without a message ID the key is type plus path, for example
            // "contract:/contracts/42", so repeats for the same target replace one notification
            // instead of piling up.
            if (messageId == null) messageId = eventType + ":" + path;
            NotificationManagerCompat.from(this).notify(messageId.hashCode(), notification);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onNewToken(@NonNull String token) {
        SharedPreferences.Editor editor = getSharedPreferences("almaz_push", MODE_PRIVATE).edit();
        editor.putString("token", token);
        editor.apply();
    }

    @Override
    public void onMessageSent(@NonNull String messageId) {}

}
