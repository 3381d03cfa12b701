// Stand-in for Realm Java's RealmObject: base of the model classes; an object made by createObject
// stays in the in-memory store until it is removed.
package io.realm;

import io.realm.internal.Row;

public abstract class RealmObject {

    protected Row row;
    protected Realm realm;

    /** Set by Realm while the object is in the store. */
    volatile boolean managed;

    public void removeFromRealm() {
        Realm.removeObject(this);
    }

    public boolean isValid() {
        return managed;
    }
}
