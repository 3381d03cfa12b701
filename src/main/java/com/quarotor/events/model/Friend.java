/*
 * Realm model of one friend: Facebook id and name, a last latitude and longitude, an online flag
 * and three location-sharing flags, all behind plain getters and setters. Realm stores the private
 * fields by name, so renaming one changes the schema.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One Facebook friend in the friend finder, with their last known position while online and the
 * location permissions between them and the user.
 */
@RealmClass
public class Friend extends RealmObject {

    private String facebookId;
    private String name;
    /**
     * Doubles default to 0.0, so a friend never given a position reads as 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * Defaults to false until set.
     */
    private boolean online;
    /**
     * Accessors drop the "is" prefix on the setter: setSharingLocation writes this field and
     * isSharingLocation reads it, and the same holds for the next two flags.
     */
    private boolean isSharingLocation;
    private boolean isSharingLocationWithMe;
    private boolean isAbleToSeeMyLocation;

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSharingLocation() {
        return isSharingLocation;
    }

    public void setSharingLocation(boolean isSharingLocation) {
        this.isSharingLocation = isSharingLocation;
    }

    public boolean isSharingLocationWithMe() {
        return isSharingLocationWithMe;
    }

    public void setSharingLocationWithMe(boolean isSharingLocationWithMe) {
        this.isSharingLocationWithMe = isSharingLocationWithMe;
    }

    public boolean isAbleToSeeMyLocation() {
        return isAbleToSeeMyLocation;
    }

    public void setAbleToSeeMyLocation(boolean isAbleToSeeMyLocation) {
        this.isAbleToSeeMyLocation = isAbleToSeeMyLocation;
    }
}
