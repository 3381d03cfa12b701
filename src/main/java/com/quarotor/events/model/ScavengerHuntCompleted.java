package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One completed challenge, tied to ScavengerHuntChallenge only by objectId.
 */
@RealmClass
public class ScavengerHuntCompleted extends RealmObject {

    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
