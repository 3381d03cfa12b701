/*
 * Realm record holding one show id, which Show.addToSchedule creates and removeFromSchedule
 * deletes.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass
public class MySchedule extends RealmObject{

    private String showId;

    public String getShowId() {
        return showId;
    }

    public void setShowId(String showId) {
        this.showId = showId;
    }

}
