/*
 * Reschedules a notification alarm for every stored Alert whose id matches a Show id. For each
 * match, it parses the show's date and start time, moves that time back by the alert's minutes and
 * sets an RTC alarm. The alarm delivers bandTitle, showId and minutes extras to AlarmReceiver.
 * Alerts with no matching show are skipped, and so is a show whose date and time fail to parse,
 * after the error is logged.
 */
package com.quarotor.events.alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quarotor.events.model.Alert;
import com.quarotor.events.model.Show;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AutoStartup extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("*** AUTO STARTUP RECEIVED ***");

        Realm realm = Realm.getDefaultInstance();
        RealmResults<Alert> alerts = realm.where(Alert.class).findAll();

        for (int i=0; i<alerts.size(); i++) {

            Alert alert = alerts.get(i);

            // Getting current show
            Show currentShowAlert = realm.where(Show.class)
                    .equalTo("id",alert.getId())
                    .findFirst();

            int minutesBeforeShow = Integer.parseInt(alert.getMinutes());

            // Getting show date and time
            if (currentShowAlert != null) {
                String showDateTime = currentShowAlert.getDateStart() + " " + currentShowAlert.getTimeStart();

                // The pattern requires seconds, so a timeStart without them fails to parse and
                // that show gets no alarm.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date alertDate = new Date();

                // Alarm
                try {

                    Date date = format.parse(showDateTime);
                    System.out.println("SHOW DATE IS " + date);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // As in Show.setAlert: shows starting 00:00 to 05:59 take place the day after dateStart.
                    if (currentShowAlert.getTimeStart().compareTo("06") < 0) cal.add(Calendar.DATE, 1);
                    // For example, a show at 01:30:00 with minutes 15 moves to the next day and
                    // then back to 01:15 on that day; a show at 06:00:00 stays on its dateStart.
                    cal.add(Calendar.MINUTE, -minutesBeforeShow);

                    alertDate = cal.getTime();

                    System.out.println("ALERT DATE IS " + alertDate);

                    Intent myIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                    Bundle alertBundle = new Bundle();

                    // Sending data to alarm intent receiver
                    alertBundle.putString("bandTitle", currentShowAlert.getArtistTitle());
                    alertBundle.putString("showId", currentShowAlert.getId());
                    alertBundle.putString("minutes", String.valueOf(minutesBeforeShow));
                    myIntent.putExtras(alertBundle);

                    // The request code comes from the show id, so rescheduling the same show
                    // reuses its PendingIntent, and the alarm manager replaces the earlier alarm
                    // rather than adding a second one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), currentShowAlert.getId().hashCode(), myIntent, 0);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC fires at wall-clock time but does not wake a sleeping device; the alarm
                    // is delivered when the device next wakes.
                    alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        realm.close();

    }
}
