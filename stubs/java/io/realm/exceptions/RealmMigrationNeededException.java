// Stand-in for Realm Java's RealmMigrationNeededException, thrown by the generated proxies' schema checks.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String path, String detailMessage) {
        super(detailMessage + " (" + path + ")");
    }
}
