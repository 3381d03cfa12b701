/*
 * Realm model of one beacon alert as received: a copy of its title, message, category and link,
 * plus a seen flag and a timestamp.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One beacon alert shown on this device. date is in epoch milliseconds, and seen is cleared
 * until the alerts screen is opened.
 */
@RealmClass
public class BeaconAlertReceived extends RealmObject {

    private String title;
    private String message;
    private String category;
    private String url;
    /**
     * Defaults to false, so a newly created row counts as unseen until setSeen(true) is called.
     */
    private boolean seen;
    /**
     * Epoch milliseconds need a long: present-day values are around 1.7e12, far above the int
     * limit of about 2.1e9. An unset row reads 0.
     */
    private long date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
