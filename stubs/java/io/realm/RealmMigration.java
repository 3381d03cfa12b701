// Stand-in for Realm Java's RealmMigration: upgrades the schema from one version to the next.
package io.realm;

public interface RealmMigration {

    long execute(Realm realm, long version);
}
