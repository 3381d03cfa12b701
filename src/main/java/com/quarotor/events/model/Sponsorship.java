/*
 * A Realm-stored record of five strings with plain getters and setters. No method checks or
 * converts its value, so any string, null included, is stored and returned as given.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One sponsor ad from the sponsorship feed, tagged with the location of its group (for example
 * "app-loading", "discovery", "a-z" or "alerts").
 */
@RealmClass
public class Sponsorship extends RealmObject {

    private String location;
    private String name;
    private String image;
    /**
     * clickThru and impression are kept as the raw strings from the feed; nothing in this class
     * opens or requests them.
     */
    private String clickThru;
    private String impression;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getClickThru() {
        return clickThru;
    }

    public void setClickThru(String clickThru) {
        this.clickThru = clickThru;
    }

    public String getImpression() {
        return impression;
    }

    public void setImpression(String impression) {
        this.impression = impression;
    }
}
