// Stand-in for Realm Java's RealmConfiguration: the default realm's path (the schema version and migration
// are not kept: the in-memory store starts empty, as a new file would, so no migration ever runs).
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    private final String path;

    private RealmConfiguration(Builder builder) {
        this.path = builder.path;
    }

    public String getPath() {
        return path;
    }

    public static class Builder {

        private final String path;

        public Builder(Context context) {
            this.path = new File(context.getFilesDir(), "default.realm").getAbsolutePath();
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
