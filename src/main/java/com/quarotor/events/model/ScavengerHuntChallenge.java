/*
 * Realm model of one scavenger hunt challenge: its text, type, photo, points, tweet text,
 * location, beacon major, several flags and a date. ScavengerHuntCompletedFragment finds rows by
 * the completed field's name and sums getPoints over them.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.Date;

/**
 * One scavenger hunt challenge from Parse. completed is restored from ScavengerHuntCompleted
 * rows with the same objectId.
 */
@RealmClass
public class ScavengerHuntChallenge extends RealmObject {

    /**
     * Matched against ScavengerHuntCompleted.objectId; with no primary-key annotation, Realm does
     * not enforce uniqueness.
     */
    private String objectId;
    private String challengeTitle;
    private String challengeDescription;
    private String type;
    private String photo;
    /**
     * Summed into an int total by ScavengerHuntCompletedFragment, so the sum shares the int range.
     */
    private int points;
    private String tweetMessage;
    /**
     * Defaults to 0.0, as does locationLon, when no location was set.
     */
    private double locationLat;
    private double locationLon;
    /**
     * An int that reads 0 when never set.
     */
    private int beaconMajor;
    private boolean tweetWithPhoto;
    private boolean usesBeacons;
    private boolean active;
    /**
     * ScavengerHuntCompletedFragment queries this by the literal name "completed", so renaming the
     * field breaks that query at runtime.
     */
    private boolean completed;
    /**
     * Like active, this defaults to false on a new row.
     */
    private boolean visible;
    /**
     * Unlike the primitive fields, this can be null.
     */
    private Date date;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getChallengeTitle() {
        return challengeTitle;
    }

    public void setChallengeTitle(String challengeTitle) {
        this.challengeTitle = challengeTitle;
    }

    public String getChallengeDescription() {
        return challengeDescription;
    }

    public void setChallengeDescription(String challengeDescription) {
        this.challengeDescription = challengeDescription;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getTweetMessage() {
        return tweetMessage;
    }

    public void setTweetMessage(String tweetMessage) {
        this.tweetMessage = tweetMessage;
    }

    public double getLocationLat() {
        return locationLat;
    }

    public void setLocationLat(double locationLat) {
        this.locationLat = locationLat;
    }

    public double getLocationLon() {
        return locationLon;
    }

    public void setLocationLon(double locationLon) {
        this.locationLon = locationLon;
    }

    public int getBeaconMajor() {
        return beaconMajor;
    }

    public void setBeaconMajor(int beaconMajor) {
        this.beaconMajor = beaconMajor;
    }

    public boolean isTweetWithPhoto() {
        return tweetWithPhoto;
    }

    public void setTweetWithPhoto(boolean tweetWithPhoto) {
        this.tweetWithPhoto = tweetWithPhoto;
    }

    public boolean isUsesBeacons() {
        return usesBeacons;
    }

    public void setUsesBeacons(boolean usesBeacons) {
        this.usesBeacons = usesBeacons;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
