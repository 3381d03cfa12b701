/*
 * Upgrades the Realm schema of the event model one step at a time. execute receives the stored
 * schema version and runs the matching blocks in order, adding columns through the low-level Table
 * API. The returned number is the version reached, so a database stored at version 0 ends at 3.
 */
package com.quarotor.events.model;

import io.realm.Realm;
import io.realm.RealmMigration;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

public class Migration implements RealmMigration {

    /**
     * The blocks are separate ifs rather than else-ifs, so a version 1 database skips the first
     * block, runs the next two and returns 3. A version of 3 or higher matches no block and is
     * returned unchanged.
     */
    @Override
    public long execute(Realm realm, long version) {
        // Each block upgrades the schema by one version, starting from the current version
        if (version == 0) {
            System.out.println("VERSION 0");
            Table scavengerHuntChallengeTable = realm.getTable(ScavengerHuntChallenge.class);
            // Columns are created by name and type only; every block that follows relies on these
            // tables already existing through realm.getTable.
            scavengerHuntChallengeTable.addColumn(ColumnType.STRING, "objectId");
            scavengerHuntChallengeTable.addColumn(ColumnType.STRING, "challengeTitle");
            scavengerHuntChallengeTable.addColumn(ColumnType.STRING, "challengeDescription");
            scavengerHuntChallengeTable.addColumn(ColumnType.STRING, "type");
            scavengerHuntChallengeTable.addColumn(ColumnType.STRING, "photo");
            scavengerHuntChallengeTable.addColumn(ColumnType.INTEGER, "points");
            scavengerHuntChallengeTable.addColumn(ColumnType.STRING, "tweetMessage");
            scavengerHuntChallengeTable.addColumn(ColumnType.DOUBLE, "locationLat");
            scavengerHuntChallengeTable.addColumn(ColumnType.DOUBLE, "locationLon");
            scavengerHuntChallengeTable.addColumn(ColumnType.INTEGER, "beaconMajor");
            scavengerHuntChallengeTable.addColumn(ColumnType.BOOLEAN, "tweetWithPhoto");
            scavengerHuntChallengeTable.addColumn(ColumnType.BOOLEAN, "usesBeacons");
            scavengerHuntChallengeTable.addColumn(ColumnType.BOOLEAN, "active");
            scavengerHuntChallengeTable.addColumn(ColumnType.BOOLEAN, "completed");


            // The completed-challenge table gets a single string id column at this step.
            Table scavengerHuntCompletedTable = realm.getTable(ScavengerHuntCompleted.class);
            scavengerHuntCompletedTable.addColumn(ColumnType.STRING, "objectId");

            // Bumping here is what lets the version 1 and version 2 blocks also run in the same
            // call.
            version++;

        }

        if (version == 1) {
            // No schema changes from version 1 to 2
            version ++;
        }

        if (version == 2) {
            Table scavengerHuntChallengeTable = realm.getTable(ScavengerHuntChallenge.class);
            // Adds two more columns to the challenge table: a boolean and a DATE-typed column.
            scavengerHuntChallengeTable.addColumn(ColumnType.BOOLEAN, "visible");
            scavengerHuntChallengeTable.addColumn(ColumnType.DATE, "date");

            version ++;
        }
// all migrations complete
        return version;
    }

    /**
     * Linear scan over the column names using case-sensitive equals. Returns the first matching
     * position, or -1 when no column has that name or the table is empty.
     */
    private long getIndexForProperty(Table table, String name) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (table.getColumnName(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
