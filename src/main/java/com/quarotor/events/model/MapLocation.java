/*
 * Realm model of one entry in the map's location list, holding a label, a colour, an optional path
 * and a coordinate pair behind plain accessors.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One row of the map's location list: a landmark carries a path, a dropped pin carries a
 * latitude and longitude.
 */
@RealmClass
public class MapLocation extends RealmObject {

    private String label;
    private String color;
    /**
     * Null on a row that never had it set, such as a dropped pin.
     */
    private String path;
    /**
     * Defaults to 0.0, as does longitude, on a row given only a path.
     */
    private double latitude;
    private double longitude;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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
