/*
 * Realm model of one show, plus static helpers that change its schedule and alert state. Each
 * helper opens the default Realm, does all its work inside one write transaction, then commits and
 * closes it. addToSchedule and removeFromSchedule add or delete a MySchedule row keyed by show id
 * and flip addedToSchedule. setAlert and removeAlert do the same with an Alert row and alertSet,
 * and also register or cancel an AlarmManager broadcast to AlarmReceiver. The alarm time is built
 * from dateStart and timeStart.
 */
package com.quarotor.events.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.quarotor.events.alert.AlarmReceiver;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RealmClass
public class Show extends RealmObject {

    /**
     * Key that every static helper matches with equalTo("id", ...); it is also stored as
     * MySchedule.showId and as the Alert id.
     */
    private String id;

    private String artistTitle;
    private String venueTitle;
    /**
     * Parsed together with timeStart using the pattern yyyy-MM-dd HH:mm:ss, so it is expected in
     * yyyy-MM-dd form.
     */
    private String dateStart;
    private String timeStart;
    private String formattedTimeStart;
    private String dateEnd;
    private String timeEnd;
    private String artistId;
    private String venueId;
    /**
     * Set to true by addToSchedule and to false by removeFromSchedule, alongside the MySchedule
     * row. alertSet is handled the same way with the Alert row.
     */
    private boolean addedToSchedule;
    private boolean alertSet;

    private Artist artist;
    private Venue venue;

    /**
     * No lookup comes before createObject, so each call adds another MySchedule row for the id.
     */
    public static void addToSchedule(String showId, Context context){
        // All writes must be wrapped in a transaction to facilitate safe multi threading

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        MySchedule mySchedule = realm.createObject(MySchedule.class);
        if(mySchedule!=null) {
            mySchedule.setShowId(showId);
            // A Show with this id must exist, because the result is used without a null check.
            Show show = realm.where(Show.class).equalTo("id", showId).findFirst();
            show.setAddedToSchedule(true);
            Analytics.getInstance(context).trackEventWithCategory("add_to_schedule", "add_to_schedule_"+show.getDateStart()+ "_" + show.getTimeStart(), show.getArtistTitle());
            // Strips every character that is not an ASCII letter or digit. For example, the title
            // "The Band-2" gives the channel artist_TheBand2.
            String pushString = "artist_"+show.getArtistTitle().replaceAll("[^A-Za-z0-9]","");
            List<String> subscribedChannels = ParseInstallation.getCurrentInstallation().getList("channels");
            // Subscribes only when the installation's channel list is present and does not yet
            // contain the channel; a null list means no subscription is made.
            if(subscribedChannels != null) {
                if (!subscribedChannels.contains(pushString)) {
                    // Runs in the background and is not part of the Realm transaction, so it is
                    // not undone if the commit fails.
                    ParsePush.subscribeInBackground(pushString);
                }
            }
        }
        // When the transaction is committed, all changes a synced to disk.
        realm.commitTransaction();
        // Closing after the commit releases the instance this call obtained from
        // getDefaultInstance.
        realm.close();
    }
    /**
     * Deletes the first MySchedule row that matches the id. When no row matches, nothing changes
     * and an empty transaction commits. The push channel subscribed by addToSchedule stays in
     * place.
     */
    public static void removeFromSchedule(String showId, Context context){
        // All writes must be wrapped in a transaction to facilitate safe multi threading
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        MySchedule mySchedule = realm.where(MySchedule.class).equalTo("showId", showId).findFirst();
        if(mySchedule!=null) {
            mySchedule.removeFromRealm();
            Show show = realm.where(Show.class).equalTo("id", showId).findFirst();
            show.setAddedToSchedule(false);
        }
        // When the transaction is committed, all changes a synced to disk.
        realm.commitTransaction();
        realm.close();
    }
    /**
     * minutes is how long before the start the alarm fires. It is stored as a string on the Alert
     * and in the intent extras, and removeAlert reads it back.
     */
    public static void setAlert(String showId, int minutes, Context context){
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // Each call creates another Alert row for the show.
        Alert alert = realm.createObject(Alert.class);
        if(alert!=null) {
            alert.setId(showId);
            alert.setMinutes(String.valueOf(minutes));

            Show show = realm.where(Show.class).equalTo("id", showId).findFirst();
            show.setAlertSet(true);

            String showDate = null;
            // Shows starting between 00:00 and 05:59 take place on the day after dateStart
            if(show.getTimeStart().startsWith("00:") || show.getTimeStart().startsWith("01:") || show.getTimeStart().startsWith("02:") || show.getTimeStart().startsWith("03:") || show.getTimeStart().startsWith("04:") || show.getTimeStart().startsWith("05:")){
                String startDate = show.getDateStart();
                // Characters 8 and 9 of a yyyy-MM-dd date are the day. For example, day 14 with a
                // time of 01:30:00 becomes day 15.
                String day = startDate.substring(8, 10);
                int dayInt = Integer.valueOf(day);  // setting to int so we can add 1 to it
                // Only the day number changes; the month is left alone, so day 31 becomes 32.
                // SimpleDateFormat parses leniently by default and rolls that over into the next
                // month.
                dayInt++;
                // Keeps two digits, so day 03 becomes 04.
                String dayBackToString = String.format("%02d", dayInt);
                String newStartDate = startDate.substring(0, 8)+dayBackToString;
                showDate = newStartDate+" "+show.getTimeStart();
            }else{
                showDate = show.getDateStart()+" "+show.getTimeStart();
            }

            // The pattern needs seconds. A time such as 21:00 throws ParseException, which is
            // caught below, so no alarm is set but the Alert row and flag still commit.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date alertDate = new Date();
            try {
                Date convertedDate = dateFormat.parse(showDate);
                System.out.println("SHOW DATE IS "+convertedDate);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(convertedDate);
                // Counts back from the start time. For example, a start of 21:00:00 with minutes
                // 15 gives an alarm at 20:45:00.
                calendar.add(Calendar.MINUTE, -minutes);
                Date newDate = calendar.getTime();
                System.out.println("ALERT DATE IS "+newDate);

                // Schedule alert
                Intent myIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                Bundle bundle = new Bundle();
                bundle.putString("bandTitle", show.getArtistTitle());
                bundle.putString("showId", show.getId());
                bundle.putString("minutes", String.valueOf(minutes));
                myIntent.putExtras(bundle);
                // The request code is the hash of the show id. removeAlert builds an intent with
                // the same receiver and request code, and because extras play no part in
                // PendingIntent matching, that intent finds this alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), show.getId().hashCode(), myIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC fires at this wall-clock time but does not wake a sleeping device.
                alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

            } catch (ParseException e) {
                // When parsing fails the stack trace is the only report; the analytics event below
                // is still sent.
                e.printStackTrace();
            }
            Analytics.getInstance(context).trackEventWithCategory("alert_action","alert_set_yes",show.getArtistTitle());

        }
        // When the transaction is committed, all changes a synced to disk.
        realm.commitTransaction();
        realm.close();
    }
    /**
     * Rebuilds the same PendingIntent that setAlert registered and cancels it. When no Alert
     * exists for the id, an empty transaction commits and no alarm is touched.
     */
    public static void removeAlert(String showId, Context context){
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Alert alert = realm.where(Alert.class).equalTo("id", showId).findFirst();
        if(alert!= null) {
            // minutes is read before removeFromRealm, because the object cannot be read once it
            // has been removed.
            int minutes = Integer.parseInt(alert.getMinutes());
            alert.removeFromRealm();

                Show show = realm.where(Show.class).equalTo("id", showId).findFirst();
                show.setAlertSet(false);

                String showDate = null;
                // Shows starting between 00:00 and 05:59 take place on the day after dateStart
                if (show.getTimeStart().startsWith("00:") || show.getTimeStart().startsWith("01:") || show.getTimeStart().startsWith("02:") || show.getTimeStart().startsWith("03:") || show.getTimeStart().startsWith("04:") || show.getTimeStart().startsWith("05:")) {
                    String startDate = show.getDateStart();
                    String day = startDate.substring(8, 10);
                    int dayInt = Integer.valueOf(day);  // setting to int so we can add 1 to it
                    dayInt++;
                    String dayBackToString = String.format("%02d", dayInt);
                    String newStartDate = startDate.substring(0, 8) + dayBackToString;
                    showDate = newStartDate + " " + show.getTimeStart();
                } else {
                    showDate = show.getDateStart() + " " + show.getTimeStart();
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date alertDate = new Date();
                try {
                    Date convertedDate = dateFormat.parse(showDate);
                    System.out.println("SHOW DATE IS " + convertedDate);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(convertedDate);
                    calendar.add(Calendar.MINUTE, -minutes);
                    Date newDate = calendar.getTime();
                    System.out.println("ALERT DATE IS " + newDate);

                    // delete alert
                    Intent myIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("bandTitle", show.getArtistTitle());
                    bundle.putString("showId", show.getId());
                    bundle.putString("minutes", String.valueOf(minutes));
                    myIntent.putExtras(bundle);
                    // Uses the same receiver class and request code as setAlert, so cancel matches
                    // the alarm registered there.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), show.getId().hashCode(), myIntent, 0);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Analytics.getInstance(context).trackEventWithCategory("alert_action", "alert_set_no", show.getArtistTitle());
        }
        // When the transaction is committed, all changes a synced to disk.
        realm.commitTransaction();
        realm.close();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getArtistTitle() {
        return artistTitle;
    }

    public void setArtistTitle(String artistTitle) {
        this.artistTitle = artistTitle;
    }

    public String getVenueTitle() {
        return venueTitle;
    }

    public void setVenueTitle(String venueTitle) {
        this.venueTitle = venueTitle;
    }

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(String timeStart) {
        this.timeStart = timeStart;
    }

    public String getFormattedTimeStart() {
        return formattedTimeStart;
    }

    public void setFormattedTimeStart(String formattedTimeStart) {
        this.formattedTimeStart = formattedTimeStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(String timeEnd) {
        this.timeEnd = timeEnd;
    }

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public boolean isAddedToSchedule() {
        return addedToSchedule;
    }

    public void setAddedToSchedule(boolean addedToSchedule) {
        this.addedToSchedule = addedToSchedule;
    }

    public boolean isAlertSet() {
        return alertSet;
    }

    public void setAlertSet(boolean alertSet) {
        this.alertSet = alertSet;
    }

    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }
}
