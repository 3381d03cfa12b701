// Stand-in for Realm Java's internal RealmObjectProxy: marks the generated proxy classes.
package io.realm.internal;

public interface RealmObjectProxy {
}
