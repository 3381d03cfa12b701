// Stand-in for Realm Java's internal Table: keeps only a table's name and its column list.
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

public class Table {

    private final String name;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<ColumnType> columnTypes = new ArrayList<ColumnType>();
    private final List<Table> linkTargets = new ArrayList<Table>();

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized long addColumn(ColumnType type, String name) {
        return addColumnLink(type, name, null);
    }

    public synchronized long addColumnLink(ColumnType type, String name, Table table) {
        columnNames.add(name);
        columnTypes.add(type);
        linkTargets.add(table);
        return columnNames.size() - 1;
    }

    /**
     * The body is empty here, so the column is never recorded as a key and duplicate values are
     * allowed, unlike Realm Java's Table, which makes the named column the primary key.
     */
    public void setPrimaryKey(String columnName) {
    }

    public synchronized long getColumnCount() {
        return columnNames.size();
    }

    public synchronized String getColumnName(long columnIndex) {
        return columnNames.get((int) columnIndex);
    }

    public synchronized ColumnType getColumnType(long columnIndex) {
        return columnTypes.get((int) columnIndex);
    }

    public synchronized long getColumnIndex(String columnName) {
        return columnNames.indexOf(columnName);
    }

    public synchronized Table getLinkTarget(long columnIndex) {
        return linkTargets.get((int) columnIndex);
    }

    public synchronized boolean hasSameSchema(Table table) {
        return table != null && columnNames.equals(table.columnNames) && columnTypes.equals(table.columnTypes);
    }
}
