/*
 * Realm model storing the user's Facebook id and display name as strings. Nothing in this class
 * limits the row count; whoever writes it keeps it to one.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * The signed-in Facebook user; exactly one row is kept.
 */
@RealmClass
public class FacebookUser extends RealmObject {

    private String facebookId;
    private String name;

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
}
