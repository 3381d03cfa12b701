package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.quarotor.events.model.Venue;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Companion of ShowRealmProxy for the Venue link: the class_Venue table and the Venue rows made
 * from JSON or copied from an unmanaged Venue.
 */
public class VenueRealmProxy extends Venue implements RealmObjectProxy {

    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Venue")) {
            Table table = transaction.getTable("class_Venue");
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.STRING, "title");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Venue");
    }

    /**
     * Always creates a new row; absent keys and JSON nulls leave the field unset.
     */
    public static Venue createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Venue obj = realm.createObject(Venue.class);
        if (!json.isNull("id")) {
            obj.setId((String) json.getString("id"));
        }
        if (!json.isNull("title")) {
            obj.setTitle((String) json.getString("title"));
        }
        return obj;
    }

    /**
     * Reads exactly one JSON object, and the reader must be positioned at its opening brace.
     */
    public static Venue createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Venue obj = realm.createObject(Venue.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId((String) reader.nextString());
            } else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                obj.setTitle((String) reader.nextString());
            } else {
                // Unknown fields and null values are skipped
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    public static Venue copyOrUpdate(Realm realm, Venue object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // An object already in a realm on the same path is returned unchanged.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Always creates a new row. Venue has no links, so nothing is looked up in the cache.
     */
    public static Venue copy(Realm realm, Venue newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        Venue realmObject = realm.createObject(Venue.class);
        // A null string is stored as "", as in ShowRealmProxy.copy.
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        return realmObject;
    }
}
