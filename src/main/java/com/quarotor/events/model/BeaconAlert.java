/*
 * Realm model pairing a beacon major value with an alert's title, message, category and link, all
 * behind plain accessors.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One alert message for the beacon region with this major.
 */
@RealmClass
public class BeaconAlert extends RealmObject {

    /**
     * Nothing makes this unique, so several rows may share one major; an unset row reads 0.
     */
    private int major;
    private String title;
    private String message;
    private String category;
    /**
     * Stored as a plain string; no format is checked.
     */
    private String url;

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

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
}
