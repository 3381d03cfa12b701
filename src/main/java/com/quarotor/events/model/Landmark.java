package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One map area from a Placemark of the landmark KML. path holds the raw coordinates text, one
 * "longitude,latitude" pair a line, and color the KML colour of its style.
 */
@RealmClass
public class Landmark extends RealmObject {

    private String name;
    private String path;
    private String color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
