package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One alert set on a show, keyed by the show id, with the minutes before the start kept as a
 * decimal string.
 */
@RealmClass
public class Alert extends RealmObject {

    private String id;
    private String minutes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }
}
