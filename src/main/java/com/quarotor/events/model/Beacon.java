package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * Position of one iBeacon, found by its major and minor. A latitude or longitude of 0 counts as
 * unset.
 */
@RealmClass
public class Beacon extends RealmObject {

    private int major;
    private int minor;
    private double latitude;
    private double longitude;

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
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
}
