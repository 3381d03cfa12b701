// Stand-in for Realm Java's internal ColumnType: the column types the schema code names.
package io.realm.internal;

public enum ColumnType {
    BOOLEAN,
    INTEGER,
    DOUBLE,
    STRING,
    DATE,
    LINK
}
