/*
 * Turns a scheduled alarm broadcast into a notification saying the band plays in the given number
 * of minutes, taken from the bandTitle and minutes extras. Tapping the notification opens
 * SplashActivity.
 */
package com.quarotor.events.alert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.quarotor.events.R;
import com.quarotor.events.activity.SplashActivity;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("*** ALARM RECEIVED ***");

        // Getting data from intent
        String bandTitle = intent.getStringExtra("bandTitle");
        intent.getStringExtra("showId");
        String minutes = intent.getStringExtra("minutes");

        // A missing extra arrives as null, and string concatenation puts the text null into the
        // message.
        String notificationMessage = bandTitle + " is playing in " + minutes + " minutes";

        Intent showIntent = new Intent(context, SplashActivity.class);

        // With request code 0 and flags 0, every notification gets the same PendingIntent for the
        // splash intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, showIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(notificationMessage);
        mBuilder.setContentIntent(contentIntent);
        // Uses the system default lights, sound and vibration; auto-cancel removes the
        // notification once it is tapped.
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id allows updating the notification later on.
        mNotificationManager.notify(1, mBuilder.build());

    }
}
