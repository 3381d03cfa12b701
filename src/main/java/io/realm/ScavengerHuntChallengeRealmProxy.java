/*
 * Maps the ScavengerHuntChallenge model onto a Realm table named class_ScavengerHuntChallenge with
 * sixteen columns, so every property read or write goes straight to the stored row instead of to
 * fields in memory. initTable creates the table and its columns when the table is absent.
 * validateTable then checks an existing table's column count, names and types and records each
 * column's position in static indices that all getters and setters depend on, so it has to run
 * before any accessor is used. Objects are built from a JSONObject, from a streaming JsonReader,
 * or by copying another instance field by field. toString, hashCode and equals are based on the
 * stored row rather than on field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.quarotor.events.model.ScavengerHuntChallenge;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of the model whose getters and setters are overridden to use the inherited realm and
 * row, so an instance is only meaningful while bound to a row of the table set up below.
 */
public class ScavengerHuntChallengeRealmProxy extends ScavengerHuntChallenge implements RealmObjectProxy {

    /**
     * Column positions for each property, one per field. They are assigned only in validateTable
     * and keep the Java default of 0 until then, so an accessor called earlier would address
     * column 0 whatever the property.
     */
    private static long INDEX_OBJECTID;
    private static long INDEX_CHALLENGETITLE;
    private static long INDEX_CHALLENGEDESCRIPTION;
    private static long INDEX_TYPE;
    private static long INDEX_PHOTO;
    private static long INDEX_POINTS;
    private static long INDEX_TWEETMESSAGE;
    private static long INDEX_LOCATIONLAT;
    private static long INDEX_LOCATIONLON;
    private static long INDEX_BEACONMAJOR;
    private static long INDEX_TWEETWITHPHOTO;
    private static long INDEX_USESBEACONS;
    private static long INDEX_ACTIVE;
    private static long INDEX_COMPLETED;
    private static long INDEX_VISIBLE;
    private static long INDEX_DATE;

    /**
     * Name to column position map, rebuilt from scratch on each validateTable call; it is null
     * until the first such call.
     */
    private static Map<String, Long> columnIndices;
    private static final List<String> FIELD_NAMES;
    static {
        // The order of these names matches the order in which initTable adds the columns, so on a
        // freshly created table the positions are 0 through 15 in this order, for example objectId
        // at 0 and date at 15.
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("objectId");
        fieldNames.add("challengeTitle");
        fieldNames.add("challengeDescription");
        fieldNames.add("type");
        fieldNames.add("photo");
        fieldNames.add("points");
        fieldNames.add("tweetMessage");
        fieldNames.add("locationLat");
        fieldNames.add("locationLon");
        fieldNames.add("beaconMajor");
        fieldNames.add("tweetWithPhoto");
        fieldNames.add("usesBeacons");
        fieldNames.add("active");
        fieldNames.add("completed");
        fieldNames.add("visible");
        fieldNames.add("date");
        // Wrapped as unmodifiable because getFieldNames hands this same list to callers, who then
        // cannot add or remove names.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    @Override
    public String getObjectId() {
        // Each accessor calls realm.checkIfValid() before touching the row, so the realm's own
        // checks come ahead of every read or write.
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_OBJECTID);
    }

    @Override
    public void setObjectId(String value) {
        // Setters write straight into the row, so every change lands in storage immediately rather
        // than in a local field.
        realm.checkIfValid();
        row.setString(INDEX_OBJECTID, value);
    }

    @Override
    public String getChallengeTitle() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_CHALLENGETITLE);
    }

    @Override
    public void setChallengeTitle(String value) {
        realm.checkIfValid();
        row.setString(INDEX_CHALLENGETITLE, value);
    }

    @Override
    public String getChallengeDescription() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_CHALLENGEDESCRIPTION);
    }

    @Override
    public void setChallengeDescription(String value) {
        realm.checkIfValid();
        row.setString(INDEX_CHALLENGEDESCRIPTION, value);
    }

    @Override
    public String getType() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_TYPE);
    }

    @Override
    public void setType(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TYPE, value);
    }

    @Override
    public String getPhoto() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_PHOTO);
    }

    @Override
    public void setPhoto(String value) {
        realm.checkIfValid();
        row.setString(INDEX_PHOTO, value);
    }

    @Override
    public int getPoints() {
        realm.checkIfValid();
        // The column stores a long and the value is narrowed to int, so a stored value outside int
        // range wraps; for example 4294967297 (2^32 + 1) reads back as 1.
        return (int) row.getLong(INDEX_POINTS);
    }

    @Override
    public void setPoints(int value) {
        realm.checkIfValid();
        // The int widens to long without loss, so any value set here reads back unchanged through
        // getPoints.
        row.setLong(INDEX_POINTS, value);
    }

    @Override
    public String getTweetMessage() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_TWEETMESSAGE);
    }

    @Override
    public void setTweetMessage(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TWEETMESSAGE, value);
    }

    @Override
    public double getLocationLat() {
        realm.checkIfValid();
        // Latitude is stored in a DOUBLE column and returned as is; the cast is a no-op.
        return (double) row.getDouble(INDEX_LOCATIONLAT);
    }

    @Override
    public void setLocationLat(double value) {
        realm.checkIfValid();
        row.setDouble(INDEX_LOCATIONLAT, value);
    }

    @Override
    public double getLocationLon() {
        realm.checkIfValid();
        return (double) row.getDouble(INDEX_LOCATIONLON);
    }

    @Override
    public void setLocationLon(double value) {
        realm.checkIfValid();
        row.setDouble(INDEX_LOCATIONLON, value);
    }

    @Override
    public int getBeaconMajor() {
        realm.checkIfValid();
        // Same long-to-int narrowing as getPoints: only values within int range survive the round
        // trip exactly.
        return (int) row.getLong(INDEX_BEACONMAJOR);
    }

    @Override
    public void setBeaconMajor(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_BEACONMAJOR, value);
    }

    @Override
    public boolean isTweetWithPhoto() {
        realm.checkIfValid();
        // Boolean flags each have their own BOOLEAN column; the cast here and in the other flag
        // getters has no effect.
        return (boolean) row.getBoolean(INDEX_TWEETWITHPHOTO);
    }

    @Override
    public void setTweetWithPhoto(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_TWEETWITHPHOTO, value);
    }

    @Override
    public boolean isUsesBeacons() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_USESBEACONS);
    }

    @Override
    public void setUsesBeacons(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_USESBEACONS, value);
    }

    @Override
    public boolean isActive() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_ACTIVE);
    }

    @Override
    public void setActive(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_ACTIVE, value);
    }

    @Override
    public boolean isCompleted() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_COMPLETED);
    }

    @Override
    public void setCompleted(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_COMPLETED, value);
    }

    @Override
    public boolean isVisible() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_VISIBLE);
    }

    @Override
    public void setVisible(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_VISIBLE, value);
    }

    @Override
    public Date getDate() {
        realm.checkIfValid();
        // The date is read from a DATE column; whether the stored value keeps sub-second precision
        // depends on the row storage, not on this code.
        return (java.util.Date) row.getDate(INDEX_DATE);
    }

    @Override
    public void setDate(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_DATE, value);
    }

    /**
     * Creates the table and all sixteen columns only when no table of this name exists, and
     * otherwise returns the existing table as it is. It performs no schema check on an existing
     * table; that is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_ScavengerHuntChallenge")) {
            Table table = transaction.getTable("class_ScavengerHuntChallenge");
            // Column types here must agree with the types that validateTable demands, or a table
            // created here would fail validation: STRING for text, INTEGER for the int fields,
            // DOUBLE for coordinates, BOOLEAN for flags and DATE for date.
            table.addColumn(ColumnType.STRING, "objectId");
            table.addColumn(ColumnType.STRING, "challengeTitle");
            table.addColumn(ColumnType.STRING, "challengeDescription");
            table.addColumn(ColumnType.STRING, "type");
            table.addColumn(ColumnType.STRING, "photo");
            table.addColumn(ColumnType.INTEGER, "points");
            table.addColumn(ColumnType.STRING, "tweetMessage");
            table.addColumn(ColumnType.DOUBLE, "locationLat");
            table.addColumn(ColumnType.DOUBLE, "locationLon");
            table.addColumn(ColumnType.INTEGER, "beaconMajor");
            table.addColumn(ColumnType.BOOLEAN, "tweetWithPhoto");
            table.addColumn(ColumnType.BOOLEAN, "usesBeacons");
            table.addColumn(ColumnType.BOOLEAN, "active");
            table.addColumn(ColumnType.BOOLEAN, "completed");
            table.addColumn(ColumnType.BOOLEAN, "visible");
            table.addColumn(ColumnType.DATE, "date");
            table.setPrimaryKey("");
            return table;
        }
        // An existing table is returned even if its columns differ from those listed above.
        return transaction.getTable("class_ScavengerHuntChallenge");
    }

    /**
     * Checks that the stored table matches this model and, as a side effect, fills columnIndices
     * and every INDEX_ field. Any mismatch throws RealmMigrationNeededException carrying the
     * realm's path, and the first failed check ends the method.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_ScavengerHuntChallenge")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The ScavengerHuntChallenge class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_ScavengerHuntChallenge");
        // The count has to be exactly 16, so a table with one extra column fails here even if all
        // the expected columns are present.
        if (table.getColumnCount() != 16) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 16 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Reads names and types from positions 0 to 15; the count check just above guarantees that
        // these are all the columns.
        for (long i = 0; i < 16; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // A new map replaces any earlier one, so a failure part-way through leaves columnIndices
        // holding only the fields found before the failure.
        columnIndices = new HashMap<String, Long>();
        for(String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // getColumnIndex returns -1 for a name that has no column, which is turned into a
            // migration exception naming the missing field.
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type ScavengerHuntChallenge");
            }
            columnIndices.put(fieldName, index);
        }

        // The indices are assigned before the type checks below run, so if a type check throws,
        // these statics already point at this table's columns.
        INDEX_OBJECTID = table.getColumnIndex("objectId");
        INDEX_CHALLENGETITLE = table.getColumnIndex("challengeTitle");
        INDEX_CHALLENGEDESCRIPTION = table.getColumnIndex("challengeDescription");
        INDEX_TYPE = table.getColumnIndex("type");
        INDEX_PHOTO = table.getColumnIndex("photo");
        INDEX_POINTS = table.getColumnIndex("points");
        INDEX_TWEETMESSAGE = table.getColumnIndex("tweetMessage");
        INDEX_LOCATIONLAT = table.getColumnIndex("locationLat");
        INDEX_LOCATIONLON = table.getColumnIndex("locationLon");
        INDEX_BEACONMAJOR = table.getColumnIndex("beaconMajor");
        INDEX_TWEETWITHPHOTO = table.getColumnIndex("tweetWithPhoto");
        INDEX_USESBEACONS = table.getColumnIndex("usesBeacons");
        INDEX_ACTIVE = table.getColumnIndex("active");
        INDEX_COMPLETED = table.getColumnIndex("completed");
        INDEX_VISIBLE = table.getColumnIndex("visible");
        INDEX_DATE = table.getColumnIndex("date");

        // Each field is checked for presence and then for its exact column type, in the same order
        // as FIELD_NAMES. The message names the Java type the model expects, not the type found in
        // the table.
        if (!columnTypes.containsKey("objectId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'objectId'");
        }
        if (columnTypes.get("objectId") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'objectId'");
        }
        if (!columnTypes.containsKey("challengeTitle")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'challengeTitle'");
        }
        if (columnTypes.get("challengeTitle") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'challengeTitle'");
        }
        if (!columnTypes.containsKey("challengeDescription")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'challengeDescription'");
        }
        if (columnTypes.get("challengeDescription") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'challengeDescription'");
        }
        if (!columnTypes.containsKey("type")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'type'");
        }
        if (columnTypes.get("type") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'type'");
        }
        if (!columnTypes.containsKey("photo")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'photo'");
        }
        if (columnTypes.get("photo") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'photo'");
        }
        if (!columnTypes.containsKey("points")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'points'");
        }
        // The int properties points and beaconMajor both need an INTEGER column; a DOUBLE or
        // STRING column there fails even if its values are whole numbers.
        if (columnTypes.get("points") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'points'");
        }
        if (!columnTypes.containsKey("tweetMessage")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'tweetMessage'");
        }
        if (columnTypes.get("tweetMessage") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'tweetMessage'");
        }
        if (!columnTypes.containsKey("locationLat")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'locationLat'");
        }
        if (columnTypes.get("locationLat") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'locationLat'");
        }
        if (!columnTypes.containsKey("locationLon")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'locationLon'");
        }
        if (columnTypes.get("locationLon") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'locationLon'");
        }
        if (!columnTypes.containsKey("beaconMajor")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'beaconMajor'");
        }
        if (columnTypes.get("beaconMajor") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'beaconMajor'");
        }
        if (!columnTypes.containsKey("tweetWithPhoto")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'tweetWithPhoto'");
        }
        if (columnTypes.get("tweetWithPhoto") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'tweetWithPhoto'");
        }
        if (!columnTypes.containsKey("usesBeacons")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'usesBeacons'");
        }
        if (columnTypes.get("usesBeacons") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'usesBeacons'");
        }
        if (!columnTypes.containsKey("active")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'active'");
        }
        if (columnTypes.get("active") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'active'");
        }
        if (!columnTypes.containsKey("completed")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'completed'");
        }
        if (columnTypes.get("completed") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'completed'");
        }
        if (!columnTypes.containsKey("visible")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'visible'");
        }
        if (columnTypes.get("visible") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'visible'");
        }
        if (!columnTypes.containsKey("date")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'date'");
        }
        // The last check is on date, which needs a DATE column; passing it means all sixteen
        // fields have matched.
        if (columnTypes.get("date") != ColumnType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'date'");
        }
    }

    /**
     * Must stay identical to the table name used in initTable and validateTable, since all three
     * locate the same table by this string.
     */
    public static String getTableName() {
        return "class_ScavengerHuntChallenge";
    }

    public static List<String> getFieldNames() {
        // Returns the shared unmodifiable list, so every call gets the same instance.
        return FIELD_NAMES;
    }

    public static Map<String,Long> getColumnIndices() {
        // Returns the live map built by validateTable, or null if validateTable has not run yet.
        return columnIndices;
    }

    @SuppressWarnings("cast")
    public static ScavengerHuntChallenge createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // A new row is created before any key is read, so a row exists even if every key is absent
        // or null, and a JSONException thrown by a later key leaves this row holding only the
        // fields set before it.
        ScavengerHuntChallenge obj = realm.createObject(ScavengerHuntChallenge.class);
        // JSONObject.isNull is true both for a missing key and for an explicit JSON null, so in
        // either case the field keeps whatever value the new row started with.
        if (!json.isNull("objectId")) {
            obj.setObjectId((String) json.getString("objectId"));
        }
        if (!json.isNull("challengeTitle")) {
            obj.setChallengeTitle((String) json.getString("challengeTitle"));
        }
        if (!json.isNull("challengeDescription")) {
            obj.setChallengeDescription((String) json.getString("challengeDescription"));
        }
        if (!json.isNull("type")) {
            obj.setType((String) json.getString("type"));
        }
        if (!json.isNull("photo")) {
            obj.setPhoto((String) json.getString("photo"));
        }
        if (!json.isNull("points")) {
            // getInt throws JSONException when the value cannot be read as a number; a present but
            // malformed points value therefore aborts the whole import.
            obj.setPoints((int) json.getInt("points"));
        }
        if (!json.isNull("tweetMessage")) {
            obj.setTweetMessage((String) json.getString("tweetMessage"));
        }
        if (!json.isNull("locationLat")) {
            obj.setLocationLat((double) json.getDouble("locationLat"));
        }
        if (!json.isNull("locationLon")) {
            obj.setLocationLon((double) json.getDouble("locationLon"));
        }
        if (!json.isNull("beaconMajor")) {
            obj.setBeaconMajor((int) json.getInt("beaconMajor"));
        }
        if (!json.isNull("tweetWithPhoto")) {
            obj.setTweetWithPhoto((boolean) json.getBoolean("tweetWithPhoto"));
        }
        if (!json.isNull("usesBeacons")) {
            obj.setUsesBeacons((boolean) json.getBoolean("usesBeacons"));
        }
        if (!json.isNull("active")) {
            obj.setActive((boolean) json.getBoolean("active"));
        }
        if (!json.isNull("completed")) {
            obj.setCompleted((boolean) json.getBoolean("completed"));
        }
        if (!json.isNull("visible")) {
            obj.setVisible((boolean) json.getBoolean("visible"));
        }
        if (!json.isNull("date")) {
            // The date may arrive as text or as a number; the raw value is fetched first so its
            // Java type decides which of the two ways it is read.
            Object timestamp = json.get("date");
            if (timestamp instanceof String) {
                // Text dates are parsed by JsonUtils.stringToDate, and the result goes straight
                // into the row.
                obj.setDate(JsonUtils.stringToDate((String) timestamp));
            } else {
                // Any non-string value is read as milliseconds since the epoch; for example
                // 86400000 becomes one day after 1970-01-01T00:00:00Z.
                obj.setDate(new Date(json.getLong("date")));
            }
        }
        return obj;
    }

    @SuppressWarnings("cast")
    public static ScavengerHuntChallenge createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // Creates the row first and then fills it while reading, so fields absent from the stream
        // keep the new row's starting values.
        ScavengerHuntChallenge obj = realm.createObject(ScavengerHuntChallenge.class);
        // The reader has to be positioned at the start of a JSON object; otherwise beginObject
        // throws before any field is read.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Each branch requires both a matching name and a non-null next token. A null value or
            // an unknown name falls through to the final else, which consumes the value so the
            // reader stays in step with the stream.
            if (name.equals("objectId") && reader.peek() != JsonToken.NULL) {
                obj.setObjectId((String) reader.nextString());
            } else if (name.equals("challengeTitle") && reader.peek() != JsonToken.NULL) {
                obj.setChallengeTitle((String) reader.nextString());
            } else if (name.equals("challengeDescription") && reader.peek() != JsonToken.NULL) {
                obj.setChallengeDescription((String) reader.nextString());
            } else if (name.equals("type") && reader.peek() != JsonToken.NULL) {
                obj.setType((String) reader.nextString());
            } else if (name.equals("photo") && reader.peek() != JsonToken.NULL) {
                obj.setPhoto((String) reader.nextString());
            } else if (name.equals("points") && reader.peek() != JsonToken.NULL) {
                // nextInt throws if the number has a fractional part or does not fit in an int,
                // for example 2.5 or 3000000000.
                obj.setPoints((int) reader.nextInt());
            } else if (name.equals("tweetMessage") && reader.peek() != JsonToken.NULL) {
                obj.setTweetMessage((String) reader.nextString());
            } else if (name.equals("locationLat") && reader.peek() != JsonToken.NULL) {
                obj.setLocationLat((double) reader.nextDouble());
            } else if (name.equals("locationLon") && reader.peek() != JsonToken.NULL) {
                obj.setLocationLon((double) reader.nextDouble());
            } else if (name.equals("beaconMajor") && reader.peek() != JsonToken.NULL) {
                obj.setBeaconMajor((int) reader.nextInt());
            } else if (name.equals("tweetWithPhoto") && reader.peek() != JsonToken.NULL) {
                obj.setTweetWithPhoto((boolean) reader.nextBoolean());
            } else if (name.equals("usesBeacons") && reader.peek() != JsonToken.NULL) {
                obj.setUsesBeacons((boolean) reader.nextBoolean());
            } else if (name.equals("active") && reader.peek() != JsonToken.NULL) {
                obj.setActive((boolean) reader.nextBoolean());
            } else if (name.equals("completed") && reader.peek() != JsonToken.NULL) {
                obj.setCompleted((boolean) reader.nextBoolean());
            } else if (name.equals("visible") && reader.peek() != JsonToken.NULL) {
                obj.setVisible((boolean) reader.nextBoolean());
            } else if (name.equals("date") && reader.peek() != JsonToken.NULL) {
                // A numeric date is taken as epoch milliseconds, and any other non-null token is
                // read as text and parsed.
                if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    // Only non-negative timestamps are stored, so -5 leaves the date unset while 0
                    // stores the epoch itself.
                    if (timestamp > -1) {
                        obj.setDate(new Date(timestamp));
                    }
                } else {
                    obj.setDate((java.util.Date) JsonUtils.stringToDate(reader.nextString()));
                }
            } else {
                reader.skipValue(); // ignores unknown fields and null values
            }
        }
        // Consumes the closing brace so the reader ends up just past this object, which lets a
        // caller keep reading, for example the next element of an array.
        reader.endObject();
        return obj;
    }

    /**
     * Returns the given instance untouched when it is already bound to a realm with the same path,
     * and copies it into this realm otherwise. The copy branch covers both unbound instances
     * (realm is null) and instances bound to a realm at another path.
     */
    public static ScavengerHuntChallenge copyOrUpdate(Realm realm, ScavengerHuntChallenge object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // Realms are told apart by file path alone: two realm instances opened on the same path
        // count as the same realm here.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates a new row in the target realm and writes all sixteen fields from the source into it
     * through the proxy's setters.
     */
    public static ScavengerHuntChallenge copy(Realm realm, ScavengerHuntChallenge newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        ScavengerHuntChallenge realmObject = realm.createObject(ScavengerHuntChallenge.class);
        // The source-to-copy mapping goes into the cache before any field is written, so code that
        // shares this cache can find the copy while it is still being filled in.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Null strings from the source are written as empty strings, so the stored row never
        // receives null for these six text fields.
        realmObject.setObjectId(newObject.getObjectId() != null ? newObject.getObjectId() : "");
        realmObject.setChallengeTitle(newObject.getChallengeTitle() != null ? newObject.getChallengeTitle() : "");
        realmObject.setChallengeDescription(newObject.getChallengeDescription() != null ? newObject.getChallengeDescription() : "");
        realmObject.setType(newObject.getType() != null ? newObject.getType() : "");
        realmObject.setPhoto(newObject.getPhoto() != null ? newObject.getPhoto() : "");
        // Primitive fields are copied as they are; an unbound source simply supplies its plain
        // field values.
        realmObject.setPoints(newObject.getPoints());
        realmObject.setTweetMessage(newObject.getTweetMessage() != null ? newObject.getTweetMessage() : "");
        realmObject.setLocationLat(newObject.getLocationLat());
        realmObject.setLocationLon(newObject.getLocationLon());
        realmObject.setBeaconMajor(newObject.getBeaconMajor());
        realmObject.setTweetWithPhoto(newObject.isTweetWithPhoto());
        realmObject.setUsesBeacons(newObject.isUsesBeacons());
        realmObject.setActive(newObject.isActive());
        realmObject.setCompleted(newObject.isCompleted());
        realmObject.setVisible(newObject.isVisible());
        // A null source date is stored as new Date(0), the epoch, so a copied row always has a
        // date.
        realmObject.setDate(newObject.getDate() != null ? newObject.getDate() : new Date(0));
        return realmObject;
    }

    /**
     * Overwrites every field of an existing bound object with the values of newObject, using the
     * same null defaults as copy: empty strings for text and the epoch for a null date. It returns
     * the same realmObject it was given.
     */
    static ScavengerHuntChallenge update(Realm realm, ScavengerHuntChallenge realmObject, ScavengerHuntChallenge newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setObjectId(newObject.getObjectId() != null ? newObject.getObjectId() : "");
        realmObject.setChallengeTitle(newObject.getChallengeTitle() != null ? newObject.getChallengeTitle() : "");
        realmObject.setChallengeDescription(newObject.getChallengeDescription() != null ? newObject.getChallengeDescription() : "");
        realmObject.setType(newObject.getType() != null ? newObject.getType() : "");
        realmObject.setPhoto(newObject.getPhoto() != null ? newObject.getPhoto() : "");
        realmObject.setPoints(newObject.getPoints());
        realmObject.setTweetMessage(newObject.getTweetMessage() != null ? newObject.getTweetMessage() : "");
        realmObject.setLocationLat(newObject.getLocationLat());
        realmObject.setLocationLon(newObject.getLocationLon());
        realmObject.setBeaconMajor(newObject.getBeaconMajor());
        realmObject.setTweetWithPhoto(newObject.isTweetWithPhoto());
        realmObject.setUsesBeacons(newObject.isUsesBeacons());
        realmObject.setActive(newObject.isActive());
        realmObject.setCompleted(newObject.isCompleted());
        realmObject.setVisible(newObject.isVisible());
        realmObject.setDate(newObject.getDate() != null ? newObject.getDate() : new Date(0));
        return realmObject;
    }

    @Override
    public String toString() {
        // An object that is no longer valid returns a fixed text without reading any column, so
        // toString is callable after the row is gone.
        if (!isValid()) { return "Invalid object"; }
        // Builds text of the form ScavengerHuntChallenge = [{objectId:a1},{challengeTitle:Find
        // it},...,{date:...}], one brace pair per field, in FIELD_NAMES order.
        StringBuilder stringBuilder = new StringBuilder("ScavengerHuntChallenge = [");
        stringBuilder.append("{objectId:");
        // A null string is printed as the literal text null instead of being left out.
        stringBuilder.append(getObjectId() != null ? getObjectId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{challengeTitle:");
        stringBuilder.append(getChallengeTitle() != null ? getChallengeTitle() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{challengeDescription:");
        stringBuilder.append(getChallengeDescription() != null ? getChallengeDescription() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{type:");
        stringBuilder.append(getType() != null ? getType() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{photo:");
        stringBuilder.append(getPhoto() != null ? getPhoto() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{points:");
        stringBuilder.append(getPoints());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{tweetMessage:");
        stringBuilder.append(getTweetMessage() != null ? getTweetMessage() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{locationLat:");
        stringBuilder.append(getLocationLat());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{locationLon:");
        stringBuilder.append(getLocationLon());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{beaconMajor:");
        stringBuilder.append(getBeaconMajor());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{tweetWithPhoto:");
        stringBuilder.append(isTweetWithPhoto());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{usesBeacons:");
        stringBuilder.append(isUsesBeacons());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{active:");
        stringBuilder.append(isActive());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{completed:");
        stringBuilder.append(isCompleted());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{visible:");
        stringBuilder.append(isVisible());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{date:");
        // StringBuilder.append(Object) prints a null date as null and otherwise uses
        // Date.toString, whose output depends on the default time zone.
        stringBuilder.append(getDate());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Derives the hash from realm path, table name and row index, the same three values equals
     * compares, so two proxies for the same row always hash alike.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        // Standard 17 and 31 combination; a null path or table name adds 0 to the hash instead of
        // throwing.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into 32 bits by XOR-ing its high half into its low half; for
        // row 5 the term is simply 5, and for 2^32 it is 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Equality means the same stored row: identical realm path, table name and row index, with
        // field values never compared.
        if (this == o) return true;
        // The exact-class check means a plain unbound ScavengerHuntChallenge never equals a proxy,
        // even if all its fields hold the same values.
        if (o == null || getClass() != o.getClass()) return false;

        ScavengerHuntChallengeRealmProxy aScavengerHuntChallenge = (ScavengerHuntChallengeRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aScavengerHuntChallenge.realm.getPath();
        // Null-safe comparison: two null paths count as equal, and a null against a non-null path
        // does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aScavengerHuntChallenge.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Row indices are compared last, after path and table name already match.
        if (row.getIndex() != aScavengerHuntChallenge.row.getIndex()) return false;

        return true;
    }

}
