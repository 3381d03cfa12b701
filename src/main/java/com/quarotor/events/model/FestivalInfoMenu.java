package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * Single row holding the app data "nav" object as one JSON string.
 */
@RealmClass
public class FestivalInfoMenu extends RealmObject {

    private String jsonData;

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
