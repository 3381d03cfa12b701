/*
 * Binds the Show model to rows of the "class_Show" table in a Realm file. Each accessor reads or
 * writes one column of the proxy's row, using static column indices that validateTable fills in,
 * so validateTable must run against the open file before any accessor is used. initTable builds
 * the table schema, creating the Artist and Venue tables first when they are absent so the two
 * link columns have targets. The JSON factories and copy/update fill new or existing rows and
 * delegate nested artist and venue data to ArtistRealmProxy and VenueRealmProxy. A cache map
 * passed through copy and update lets a source object that is reached more than once map to a
 * single copied row.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.quarotor.events.model.Artist;
import com.quarotor.events.model.Show;
import com.quarotor.events.model.Venue;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs a Show with a table row through the realm and row fields it inherits. Scalar values are
 * never held in Java fields here; every get or set goes straight to the row.
 */
public class ShowRealmProxy extends Show implements RealmObjectProxy {

    /**
     * Column positions in the Show table, one per persisted field. They are static, so every proxy
     * in the process shares them. They keep their default of 0 until validateTable assigns them,
     * and each later validateTable call overwrites them with that table's layout.
     */
    private static long INDEX_ID;
    private static long INDEX_ARTISTTITLE;
    private static long INDEX_VENUETITLE;
    private static long INDEX_DATESTART;
    private static long INDEX_TIMESTART;
    private static long INDEX_FORMATTEDTIMESTART;
    private static long INDEX_DATEEND;
    private static long INDEX_TIMEEND;
    private static long INDEX_ARTISTID;
    private static long INDEX_VENUEID;
    private static long INDEX_ADDEDTOSCHEDULE;
    private static long INDEX_ALERTSET;
    private static long INDEX_ARTIST;
    private static long INDEX_VENUE;
    /**
     * Persisted field names in the same order as the columns that initTable adds. validateTable
     * walks this list to check that every field has a column.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("artistTitle");
        fieldNames.add("venueTitle");
        fieldNames.add("dateStart");
        fieldNames.add("timeStart");
        fieldNames.add("formattedTimeStart");
        fieldNames.add("dateEnd");
        fieldNames.add("timeEnd");
        fieldNames.add("artistId");
        fieldNames.add("venueId");
        fieldNames.add("addedToSchedule");
        fieldNames.add("alertSet");
        fieldNames.add("artist");
        fieldNames.add("venue");
        // Wrapped as unmodifiable because getFieldNames hands out this same list to callers.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Field name to column index, filled by validateTable and replaced on each call. It is null
     * until the first successful lookup pass.
     */
    private static Map<String, Long> columnIndices;

    /**
     * Every scalar getter and setter below follows one pattern: call realm.checkIfValid, then read
     * or write the column at the matching INDEX_ value. There is no caching, so a change made
     * through another proxy on the same row shows up on the next read.
     */
    public String getId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_ID);
    }

    public void setId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_ID, (String) value);
    }

    public String getArtistTitle() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_ARTISTTITLE);
    }

    public void setArtistTitle(String value) {
        realm.checkIfValid();
        row.setString(INDEX_ARTISTTITLE, (String) value);
    }

    public String getVenueTitle() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_VENUETITLE);
    }

    public void setVenueTitle(String value) {
        realm.checkIfValid();
        row.setString(INDEX_VENUETITLE, (String) value);
    }

    public String getDateStart() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_DATESTART);
    }

    public void setDateStart(String value) {
        realm.checkIfValid();
        row.setString(INDEX_DATESTART, (String) value);
    }

    public String getTimeStart() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_TIMESTART);
    }

    public void setTimeStart(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TIMESTART, (String) value);
    }

    public String getFormattedTimeStart() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_FORMATTEDTIMESTART);
    }

    public void setFormattedTimeStart(String value) {
        realm.checkIfValid();
        row.setString(INDEX_FORMATTEDTIMESTART, (String) value);
    }

    public String getDateEnd() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_DATEEND);
    }

    public void setDateEnd(String value) {
        realm.checkIfValid();
        row.setString(INDEX_DATEEND, (String) value);
    }

    public String getTimeEnd() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_TIMEEND);
    }

    public void setTimeEnd(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TIMEEND, (String) value);
    }

    public String getArtistId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_ARTISTID);
    }

    public void setArtistId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_ARTISTID, (String) value);
    }

    public String getVenueId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_VENUEID);
    }

    public void setVenueId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_VENUEID, (String) value);
    }

    /**
     * Boolean columns use getBoolean and setBoolean in place of the string calls, but follow the
     * same pattern.
     */
    public boolean isAddedToSchedule() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_ADDEDTOSCHEDULE);
    }

    public void setAddedToSchedule(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_ADDEDTOSCHEDULE, (boolean) value);
    }

    public boolean isAlertSet() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_ALERTSET);
    }

    public void setAlertSet(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_ALERTSET, (boolean) value);
    }

    /**
     * An empty link column yields null. Otherwise the link holds a row index in the Artist table,
     * and realm.get builds an Artist for that row.
     */
    public Artist getArtist() {
        if (row.isNullLink(INDEX_ARTIST))
            return null;
        return (com.quarotor.events.model.Artist) realm.get(com.quarotor.events.model.Artist.class, row.getLink(INDEX_ARTIST));
    }

    /**
     * Null clears the link. Otherwise only value's row index is stored, so value must already be
     * backed by a row in the Artist table; copy and update pass copyOrUpdate results here for that
     * reason.
     */
    public void setArtist(Artist value) {
        if (value == null) {
            row.nullifyLink(INDEX_ARTIST);
            return;
        }
        row.setLink(INDEX_ARTIST, value.row.getIndex());
    }

    /**
     * Same as getArtist, but against the venue link column and the Venue table.
     */
    public Venue getVenue() {
        if (row.isNullLink(INDEX_VENUE))
            return null;
        return (com.quarotor.events.model.Venue) realm.get(com.quarotor.events.model.Venue.class, row.getLink(INDEX_VENUE));
    }

    /**
     * Same contract as setArtist: a non-null value must already have a row, and its row index is
     * what gets stored.
     */
    public void setVenue(Venue value) {
        if (value == null) {
            row.nullifyLink(INDEX_VENUE);
            return;
        }
        row.setLink(INDEX_VENUE, value.row.getIndex());
    }

    /**
     * Creates the Show table only when the transaction lacks it, then returns it. An existing
     * table is returned as is, with no schema check; validateTable does that check.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        Table table;
        if (!transaction.hasTable("class_Show")) {
            table = transaction.getTable("class_Show");
            // Columns are added in FIELD_NAMES order, so on a freshly created table the column
            // indices run from 0 for id to 13 for venue.
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.STRING, "artistTitle");
            table.addColumn(ColumnType.STRING, "venueTitle");
            table.addColumn(ColumnType.STRING, "dateStart");
            table.addColumn(ColumnType.STRING, "timeStart");
            table.addColumn(ColumnType.STRING, "formattedTimeStart");
            table.addColumn(ColumnType.STRING, "dateEnd");
            table.addColumn(ColumnType.STRING, "timeEnd");
            table.addColumn(ColumnType.STRING, "artistId");
            table.addColumn(ColumnType.STRING, "venueId");
            table.addColumn(ColumnType.BOOLEAN, "addedToSchedule");
            table.addColumn(ColumnType.BOOLEAN, "alertSet");
            // The link column needs its target table to exist, so the Artist table is created
            // first when missing; the Venue table gets the same treatment below.
            if (!transaction.hasTable("class_Artist")) {
                ArtistRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "artist", transaction.getTable("class_Artist"));
            if (!transaction.hasTable("class_Venue")) {
                VenueRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "venue", transaction.getTable("class_Venue"));
            table.setPrimaryKey("");
        } else {
            table = transaction.getTable("class_Show");
        }
        return table;
    }

    /**
     * Checks an existing Show table against the model and throws RealmMigrationNeededException,
     * with the file path, on the first mismatch. The order is: table present, exact column count,
     * every field name found, then per-field types and link targets. It sets columnIndices and
     * every INDEX_ value on the way.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_Show")) {
            Table table = transaction.getTable("class_Show");
            // The count must be exactly 14, so a table holding all 14 fields plus one extra column
            // is rejected here as well.
            if (table.getColumnCount() != 14) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 14 but was " + table.getColumnCount());
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Builds a name-to-type map from columns 0 to 13. Reading exactly 14 positions is only
            // valid because the count check above has passed.
            for (long i = 0; i < 14; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            columnIndices = new HashMap<String, Long>();
            for (String fieldName : getFieldNames()) {
                // getColumnIndex returns -1 for an unknown name, so a renamed column fails here
                // before any type is checked.
                long index = table.getColumnIndex(fieldName);
                if (index == -1) {
                    throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Show");
                }
                // columnIndices is updated in place while the loop runs, so a throw partway
                // through leaves it partly filled.
                columnIndices.put(fieldName, index);
            }
            // The static indices are assigned before the type checks. If a type check below
            // throws, the indices already describe this table.
            INDEX_ID = table.getColumnIndex("id");
            INDEX_ARTISTTITLE = table.getColumnIndex("artistTitle");
            INDEX_VENUETITLE = table.getColumnIndex("venueTitle");
            INDEX_DATESTART = table.getColumnIndex("dateStart");
            INDEX_TIMESTART = table.getColumnIndex("timeStart");
            INDEX_FORMATTEDTIMESTART = table.getColumnIndex("formattedTimeStart");
            INDEX_DATEEND = table.getColumnIndex("dateEnd");
            INDEX_TIMEEND = table.getColumnIndex("timeEnd");
            INDEX_ARTISTID = table.getColumnIndex("artistId");
            INDEX_VENUEID = table.getColumnIndex("venueId");
            INDEX_ADDEDTOSCHEDULE = table.getColumnIndex("addedToSchedule");
            INDEX_ALERTSET = table.getColumnIndex("alertSet");
            INDEX_ARTIST = table.getColumnIndex("artist");
            INDEX_VENUE = table.getColumnIndex("venue");
            // Each field follows the same two-step check: the column must exist, then its type
            // must match the Java type. A missing column and a wrong type produce different
            // messages.
            if (!columnTypes.containsKey("id")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
            } else if (columnTypes.get("id") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'id'");
            }
            if (!columnTypes.containsKey("artistTitle")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'artistTitle'");
            } else if (columnTypes.get("artistTitle") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'artistTitle'");
            }
            if (!columnTypes.containsKey("venueTitle")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'venueTitle'");
            } else if (columnTypes.get("venueTitle") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'venueTitle'");
            }
            if (!columnTypes.containsKey("dateStart")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'dateStart'");
            } else if (columnTypes.get("dateStart") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'dateStart'");
            }
            if (!columnTypes.containsKey("timeStart")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'timeStart'");
            } else if (columnTypes.get("timeStart") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'timeStart'");
            }
            if (!columnTypes.containsKey("formattedTimeStart")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'formattedTimeStart'");
            } else if (columnTypes.get("formattedTimeStart") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'formattedTimeStart'");
            }
            if (!columnTypes.containsKey("dateEnd")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'dateEnd'");
            } else if (columnTypes.get("dateEnd") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'dateEnd'");
            }
            if (!columnTypes.containsKey("timeEnd")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'timeEnd'");
            } else if (columnTypes.get("timeEnd") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'timeEnd'");
            }
            if (!columnTypes.containsKey("artistId")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'artistId'");
            } else if (columnTypes.get("artistId") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'artistId'");
            }
            if (!columnTypes.containsKey("venueId")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'venueId'");
            } else if (columnTypes.get("venueId") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'venueId'");
            }
            if (!columnTypes.containsKey("addedToSchedule")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'addedToSchedule'");
            } else if (columnTypes.get("addedToSchedule") != ColumnType.BOOLEAN) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'addedToSchedule'");
            }
            if (!columnTypes.containsKey("alertSet")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'alertSet'");
            } else if (columnTypes.get("alertSet") != ColumnType.BOOLEAN) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'alertSet'");
            }
            // A link field must be a LINK column, and its target table must also have the same
            // schema as the current class_Artist table.
            if (!columnTypes.containsKey("artist")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'artist'");
            } else if (columnTypes.get("artist") != ColumnType.LINK) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Artist' for field 'artist'");
            }
            // The link target is compared by schema through hasSameSchema, not by name. The
            // message reports the link target's name first and the Artist table's name second.
            if (!transaction.hasTable("class_Artist")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Artist' for field 'artist'");
            }
            Table artistTable = transaction.getTable("class_Artist");
            if (!table.getLinkTarget(INDEX_ARTIST).hasSameSchema(artistTable)) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'artist': '" + table.getLinkTarget(INDEX_ARTIST).getName() + "' expected - was '" + artistTable.getName() + "'");
            }
            // The venue link gets the same three checks as artist: a LINK column, an existing
            // class_Venue table, and a matching schema.
            if (!columnTypes.containsKey("venue")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'venue'");
            } else if (columnTypes.get("venue") != ColumnType.LINK) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Venue' for field 'venue'");
            }
            if (!transaction.hasTable("class_Venue")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Venue' for field 'venue'");
            }
            Table venueTable = transaction.getTable("class_Venue");
            if (!table.getLinkTarget(INDEX_VENUE).hasSameSchema(venueTable)) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'venue': '" + table.getLinkTarget(INDEX_VENUE).getName() + "' expected - was '" + venueTable.getName() + "'");
            }
        } else {
            // A file with no Show table at all is reported as needing migration rather than being
            // created here; creating the table is initTable's job.
            throw new RealmMigrationNeededException(transaction.getPath(), "The Show class is missing from the schema for this Realm.");
        }
    }

    /**
     * Must match the name used in initTable and validateTable.
     */
    public static String getTableName() {
        return "class_Show";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Returns null if validateTable has not run yet.
     */
    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * Always creates a new row through realm.createObject; update only travels on to the nested
     * artist and venue calls. JSONObject.isNull is true both for a missing key and for an explicit
     * null, so such fields keep the new row's defaults. For example,
     * {"id":"a1","alertSet":true,"artist":null} sets only id and alertSet and leaves the artist
     * link empty. getString or getBoolean throws JSONException when a value cannot be read as that
     * type, and the created row stays in the realm.
     */
    public static Show createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Show obj = realm.createObject(Show.class);
        if (!json.isNull("id")) {
            obj.setId((String) json.getString("id"));
        }
        if (!json.isNull("artistTitle")) {
            obj.setArtistTitle((String) json.getString("artistTitle"));
        }
        if (!json.isNull("venueTitle")) {
            obj.setVenueTitle((String) json.getString("venueTitle"));
        }
        if (!json.isNull("dateStart")) {
            obj.setDateStart((String) json.getString("dateStart"));
        }
        if (!json.isNull("timeStart")) {
            obj.setTimeStart((String) json.getString("timeStart"));
        }
        if (!json.isNull("formattedTimeStart")) {
            obj.setFormattedTimeStart((String) json.getString("formattedTimeStart"));
        }
        if (!json.isNull("dateEnd")) {
            obj.setDateEnd((String) json.getString("dateEnd"));
        }
        if (!json.isNull("timeEnd")) {
            obj.setTimeEnd((String) json.getString("timeEnd"));
        }
        if (!json.isNull("artistId")) {
            obj.setArtistId((String) json.getString("artistId"));
        }
        if (!json.isNull("venueId")) {
            obj.setVenueId((String) json.getString("venueId"));
        }
        if (!json.isNull("addedToSchedule")) {
            obj.setAddedToSchedule((boolean) json.getBoolean("addedToSchedule"));
        }
        if (!json.isNull("alertSet")) {
            obj.setAlertSet((boolean) json.getBoolean("alertSet"));
        }
        // The nested object is built into its own row first and then linked, because setArtist
        // stores only a row index.
        if (!json.isNull("artist")) {
            Artist artistObj = ArtistRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("artist"), update);
            obj.setArtist(artistObj);
        }
        if (!json.isNull("venue")) {
            Venue venueObj = VenueRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("venue"), update);
            obj.setVenue(venueObj);
        }
        return obj;
    }

    /**
     * The reader must be positioned at the start of a JSON object. The method consumes that object
     * up to and including its closing brace. If a name repeats, the later value overwrites the
     * earlier one, since each one calls the setter again.
     */
    public static Show createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Show obj = realm.createObject(Show.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The peek check sends a JSON null to the final else, where skipValue consumes it, so
            // a null never reaches a setter.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId((String) reader.nextString());
            } else if (name.equals("artistTitle") && reader.peek() != JsonToken.NULL) {
                obj.setArtistTitle((String) reader.nextString());
            } else if (name.equals("venueTitle") && reader.peek() != JsonToken.NULL) {
                obj.setVenueTitle((String) reader.nextString());
            } else if (name.equals("dateStart") && reader.peek() != JsonToken.NULL) {
                obj.setDateStart((String) reader.nextString());
            } else if (name.equals("timeStart") && reader.peek() != JsonToken.NULL) {
                obj.setTimeStart((String) reader.nextString());
            } else if (name.equals("formattedTimeStart") && reader.peek() != JsonToken.NULL) {
                obj.setFormattedTimeStart((String) reader.nextString());
            } else if (name.equals("dateEnd") && reader.peek() != JsonToken.NULL) {
                obj.setDateEnd((String) reader.nextString());
            } else if (name.equals("timeEnd") && reader.peek() != JsonToken.NULL) {
                obj.setTimeEnd((String) reader.nextString());
            } else if (name.equals("artistId") && reader.peek() != JsonToken.NULL) {
                obj.setArtistId((String) reader.nextString());
            } else if (name.equals("venueId") && reader.peek() != JsonToken.NULL) {
                obj.setVenueId((String) reader.nextString());
            } else if (name.equals("addedToSchedule") && reader.peek() != JsonToken.NULL) {
                obj.setAddedToSchedule((boolean) reader.nextBoolean());
            } else if (name.equals("alertSet") && reader.peek() != JsonToken.NULL) {
                obj.setAlertSet((boolean) reader.nextBoolean());
            } else if (name.equals("artist") && reader.peek() != JsonToken.NULL) {
                Artist artistObj = ArtistRealmProxy.createUsingJsonStream(realm, reader);
                obj.setArtist(artistObj);
            } else if (name.equals("venue") && reader.peek() != JsonToken.NULL) {
                Venue venueObj = VenueRealmProxy.createUsingJsonStream(realm, reader);
                obj.setVenue(venueObj);
            } else {
                // Unknown fields and null values are skipped
                reader.skipValue();
            }
        }
        // Consumes the closing brace so a caller reading an enclosing array or object can
        // continue.
        reader.endObject();
        return obj;
    }

    /**
     * An object already attached to a realm whose file path equals this realm's path is returned
     * unchanged. Objects with a null realm, and those from a different file, are copied as new
     * rows.
     */
    public static Show copyOrUpdate(Realm realm, Show object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Always inserts a new row. The source is registered in the cache before the links are
     * followed, so if this Show is reached again through its own links, cache lookups return this
     * copy instead of copying it again. Null strings are stored as an empty string, and a null
     * link leaves the new row's link empty.
     */
    public static Show copy(Realm realm, Show newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        Show realmObject = realm.createObject(Show.class);
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Each string getter is called twice, once for the null test and once for the value. On a
        // proxied source, that means two row reads.
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setArtistTitle(newObject.getArtistTitle() != null ? newObject.getArtistTitle() : "");
        realmObject.setVenueTitle(newObject.getVenueTitle() != null ? newObject.getVenueTitle() : "");
        realmObject.setDateStart(newObject.getDateStart() != null ? newObject.getDateStart() : "");
        realmObject.setTimeStart(newObject.getTimeStart() != null ? newObject.getTimeStart() : "");
        realmObject.setFormattedTimeStart(newObject.getFormattedTimeStart() != null ? newObject.getFormattedTimeStart() : "");
        realmObject.setDateEnd(newObject.getDateEnd() != null ? newObject.getDateEnd() : "");
        realmObject.setTimeEnd(newObject.getTimeEnd() != null ? newObject.getTimeEnd() : "");
        realmObject.setArtistId(newObject.getArtistId() != null ? newObject.getArtistId() : "");
        realmObject.setVenueId(newObject.getVenueId() != null ? newObject.getVenueId() : "");
        // Booleans need no null handling because they are primitives.
        realmObject.setAddedToSchedule(newObject.isAddedToSchedule());
        realmObject.setAlertSet(newObject.isAlertSet());

        Artist artistObj = newObject.getArtist();
        if (artistObj != null) {
            // A source Artist that several shows point to becomes one copied row: the first copy
            // is cached, and later shows reuse it.
            Artist cacheartist = (Artist) cache.get(artistObj);
            if (cacheartist != null) {
                realmObject.setArtist(cacheartist);
            } else {
                // The update flag is forwarded unchanged, so nested handling follows the caller's
                // choice.
                realmObject.setArtist(ArtistRealmProxy.copyOrUpdate(realm, artistObj, update, cache));
            }
        }

        Venue venueObj = newObject.getVenue();
        if (venueObj != null) {
            Venue cachevenue = (Venue) cache.get(venueObj);
            if (cachevenue != null) {
                realmObject.setVenue(cachevenue);
            } else {
                realmObject.setVenue(VenueRealmProxy.copyOrUpdate(realm, venueObj, update, cache));
            }
        }
        return realmObject;
    }

    /**
     * Overwrites every field of an existing row from newObject. Unlike copy, it adds no cache
     * entry for the Show itself, and a null link in newObject clears the stored link instead of
     * leaving it.
     */
    static Show update(Realm realm, Show realmObject, Show newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setArtistTitle(newObject.getArtistTitle() != null ? newObject.getArtistTitle() : "");
        realmObject.setVenueTitle(newObject.getVenueTitle() != null ? newObject.getVenueTitle() : "");
        realmObject.setDateStart(newObject.getDateStart() != null ? newObject.getDateStart() : "");
        realmObject.setTimeStart(newObject.getTimeStart() != null ? newObject.getTimeStart() : "");
        realmObject.setFormattedTimeStart(newObject.getFormattedTimeStart() != null ? newObject.getFormattedTimeStart() : "");
        realmObject.setDateEnd(newObject.getDateEnd() != null ? newObject.getDateEnd() : "");
        realmObject.setTimeEnd(newObject.getTimeEnd() != null ? newObject.getTimeEnd() : "");
        realmObject.setArtistId(newObject.getArtistId() != null ? newObject.getArtistId() : "");
        realmObject.setVenueId(newObject.getVenueId() != null ? newObject.getVenueId() : "");
        realmObject.setAddedToSchedule(newObject.isAddedToSchedule());
        realmObject.setAlertSet(newObject.isAlertSet());

        Artist artistObj = newObject.getArtist();
        if (artistObj != null) {
            Artist cacheartist = (Artist) cache.get(artistObj);
            if (cacheartist != null) {
                realmObject.setArtist(cacheartist);
            } else {
                // Here the nested Artist is always handled with update set to true, regardless of
                // the caller.
                realmObject.setArtist(ArtistRealmProxy.copyOrUpdate(realm, artistObj, true, cache));
            }
        } else {
            // Clearing keeps the row in line with newObject. Without this step, a Show whose
            // artist was removed would keep pointing at the old Artist row.
            realmObject.setArtist(null);
        }

        Venue venueObj = newObject.getVenue();
        if (venueObj != null) {
            Venue cachevenue = (Venue) cache.get(venueObj);
            if (cachevenue != null) {
                realmObject.setVenue(cachevenue);
            } else {
                realmObject.setVenue(VenueRealmProxy.copyOrUpdate(realm, venueObj, true, cache));
            }
        } else {
            realmObject.setVenue(null);
        }
        return realmObject;
    }

    /**
     * An invalid object returns a fixed marker before any column is read. Links are printed only
     * as their type name or null, so printing a Show does not walk into Artist or Venue. For
     * example: Show = [{id:a1},{artistTitle:X},...,{artist:Artist},{venue:null}].
     */
    @Override
    public String toString() {
        if (!isValid()) return "Invalid object";
        StringBuilder stringBuilder = new StringBuilder("Show = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{artistTitle:");
        stringBuilder.append(getArtistTitle());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{venueTitle:");
        stringBuilder.append(getVenueTitle());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dateStart:");
        stringBuilder.append(getDateStart());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timeStart:");
        stringBuilder.append(getTimeStart());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{formattedTimeStart:");
        stringBuilder.append(getFormattedTimeStart());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dateEnd:");
        stringBuilder.append(getDateEnd());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timeEnd:");
        stringBuilder.append(getTimeEnd());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{artistId:");
        stringBuilder.append(getArtistId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{venueId:");
        stringBuilder.append(getVenueId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{addedToSchedule:");
        stringBuilder.append(isAddedToSchedule());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{alertSet:");
        stringBuilder.append(isAlertSet());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{artist:");
        stringBuilder.append(getArtist() != null ? "Artist" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{venue:");
        stringBuilder.append(getVenue() != null ? "Venue" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Identity comes from the realm file path, the table name and the row index, so two proxies on
     * the same row produce the same hash. The 64-bit row index is folded to 32 bits by XORing its
     * high half into its low half; for row 5 that adds 5.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only if both are ShowRealmProxy instances on the same file path, table
     * name and row index, which keeps this consistent with hashCode. A plain Show is never equal
     * to a proxy, because the getClass check fails.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShowRealmProxy aShow = (ShowRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aShow.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aShow.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aShow.row.getIndex()) return false;

        return true;
    }

}
