/*
 * Turns each incoming push message that carries data into a notification that opens
 * PushNotificationActivity when tapped. The screen is woken while this runs. The full message and
 * title are saved through UserPreference and passed as intent extras, and a shortened copy of the
 * message becomes the notification text.
 */
package com.telvavan.infoviewsims.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.PushNotificationActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    String strData = "", strBody = "", strTitle = "";
    UserPreference pref;
    Intent PUSHINTENT;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        pref = new UserPreference(this);

        // Messages with an empty data map are skipped: no wake lock is taken, nothing is stored
        // and nothing is shown.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it lit briefly after the release at the end of this block.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "sims");
            wakeLock.acquire();

            strData = remoteMessage.getData().get("message");
            if (strData == null) {
                strData = "";
            }
            // The title has no default, so it can be null and is stored and shown that way.
            strTitle = remoteMessage.getData().get("title");

            // The test uses the trimmed text but the cut uses the original, which is at least as
            // long, so substring stays in range. A 150-character message becomes its first 100
            // characters plus "...", 103 in all, while one of exactly 100 stays whole.
            if (strData.trim().length() > 100) {
                strBody = strData.substring(0, 100) + "...";
            } else {
                strBody = strData;
            }

            pref.setPUSHDATA(strData);
            pref.setPUSHTITLE(strTitle);

            PUSHINTENT = new Intent(this, PushNotificationActivity.class);
            PUSHINTENT.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PUSHINTENT.putExtra("data", strData);
            PUSHINTENT.putExtra("title", strTitle);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent,
            // whose extras are replaced by the newest data and title.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, PUSHINTENT,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O, and re-registering an existing channel ID keeps
            // the user's settings for it. The ID must match the one given to the builder below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("com.infoview.sims", "Infoview Channel", importance);
                notificationChannel.setDescription("Infoview Notification Channel");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            // The fixed ID 0 makes each push replace the one shown before. On O and later the
            // channel's settings govern sound, lights and importance.
            mNotificationManager.notify(0, new NotificationCompat.Builder(this, "com.infoview.sims")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(strTitle)
                    .setContentText(strBody)
                    .setAutoCancel(true)
                    .setContentIntent(mPendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setLights(getResources().getColor(R.color.blue), 300, 100)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build());

            wakeLock.release();
        }
    }
}
