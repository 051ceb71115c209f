/*
 * Creates the high-importance warning channel and posts a notification for a DWD warning. Tapping
 * it opens MainActivity on its warnings page. showWarning returns silently when the notification
 * permission is missing on Android 13 and later, and recreates the channel before posting. It
 * derives both the PendingIntent request code and the notification id from the caller's id.
 */
package de.privora.wetterarchiv;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

public final class NotificationHelper {
    public static final String CHANNEL_ID = "dwd_weather_warnings";

    private NotificationHelper() {}

    public static void ensureChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service there is nothing to set up. Creating a channel that already
        // exists is allowed, so this may run on every call.
        if (nm == null) return;

        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "DWD-Wetterwarnungen",
                NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Amtliche DWD-Wetterwarnungen für den Erzgebirgskreis");
        nm.createNotificationChannel(ch);
    }

    public static void showWarning(Context context, JSONObject warning, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ensureChannel(context);

        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity reads open_page in onPageFinished and onNewIntent. NEW_TASK allows the
        // start from a context that is not an activity.
        intent.putExtra("open_page", "warnings");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code folds the id into 7000..7999: id 1234 gives 234 + 7000 = 7234, and
        // -1234 gives the same. Ids equal modulo 1000 share one PendingIntent, whose extras
        // FLAG_UPDATE_CURRENT then replaces.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                Math.abs(notificationId % 1000) + 7000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // A missing level reads as 0, and WarningUtils supplies its text.
        String level = WarningUtils.levelText(warning.optInt("level", 0));
        String title = "⚠ DWD: " + level;
        String text = WarningUtils.title(warning) + " · Erzgebirgskreis";

        Notification.Builder b = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_warning_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_ALARM);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id uses the same fold into 17000..17999, so a warning whose id matches
        // an earlier one modulo 1000 replaces that notification.
        if (nm != null) nm.notify(Math.abs(notificationId % 1000) + 17000, b.build());
    }
}
