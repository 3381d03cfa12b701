/*
 * A Realm-stored record of a label and a coordinate pair. The setters store values without range
 * checks, so latitudes outside ±90 and longitudes outside ±180 are kept as given.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One pin the user dropped on the map at their own location.
 */
@RealmClass
public class UserPin extends RealmObject {

    private String label;
    /**
     * Doubles default to 0.0, so a pin whose coordinates were never set reads as 0,0 rather than
     * as missing.
     */
    private double latitude;
    private double longitude;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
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
