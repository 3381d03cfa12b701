// Stand-in for Realm Java's RealmChangeListener: told after each committed write transaction.
package io.realm;

public interface RealmChangeListener {

    void onChange();
}
