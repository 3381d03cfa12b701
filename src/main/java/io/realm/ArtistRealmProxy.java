/*
 * Builds the class_Artist table and fills Artist rows in three ways: from a JSONObject, from a
 * JsonReader stream, or by copying a plain Artist object. Each way starts with realm.createObject,
 * so each call adds one new row and then sets its string fields through the Artist setters.
 * initTable gives the table its eight string columns, whose names are the same keys the two JSON
 * readers look for. copyOrUpdate chooses between returning the object as it is and calling copy,
 * which sets every field, while the JSON readers set only the keys they find.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.quarotor.events.model.Artist;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Companion of ShowRealmProxy for the Artist link: the class_Artist table and the Artist rows
 * made from JSON or copied from an unmanaged Artist.
 */
public class ArtistRealmProxy extends Artist implements RealmObjectProxy {

    /**
     * On the first call getTable yields a table with no columns, which gets them here in this
     * fixed order; later calls skip the setup and return the stored table as it is.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Artist")) {
            Table table = transaction.getTable("class_Artist");
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.STRING, "title");
            table.addColumn(ColumnType.STRING, "subtitle");
            table.addColumn(ColumnType.STRING, "imageURL");
            table.addColumn(ColumnType.STRING, "photoCredit");
            table.addColumn(ColumnType.STRING, "bio");
            table.addColumn(ColumnType.STRING, "genericImageURL");
            table.addColumn(ColumnType.STRING, "alphabet");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Artist");
    }

    /**
     * Always creates a new row; absent keys and JSON nulls leave the field unset.
     */
    public static Artist createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Artist obj = realm.createObject(Artist.class);
        // isNull holds for a missing key as well as for a JSON null, so for {"id":"a7","bio":null}
        // only setId runs and the other seven fields keep what createObject gave the new row.
        if (!json.isNull("id")) {
            obj.setId((String) json.getString("id"));
        }
        if (!json.isNull("title")) {
            obj.setTitle((String) json.getString("title"));
        }
        if (!json.isNull("subtitle")) {
            obj.setSubtitle((String) json.getString("subtitle"));
        }
        if (!json.isNull("imageURL")) {
            obj.setImageURL((String) json.getString("imageURL"));
        }
        if (!json.isNull("photoCredit")) {
            obj.setPhotoCredit((String) json.getString("photoCredit"));
        }
        if (!json.isNull("bio")) {
            obj.setBio((String) json.getString("bio"));
        }
        if (!json.isNull("genericImageURL")) {
            obj.setGenericImageURL((String) json.getString("genericImageURL"));
        }
        if (!json.isNull("alphabet")) {
            obj.setAlphabet((String) json.getString("alphabet"));
        }
        return obj;
    }

    /**
     * Reads exactly one JSON object, and the reader must be positioned at its opening brace.
     */
    public static Artist createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Artist obj = realm.createObject(Artist.class);
        reader.beginObject();
        // For {"title":"X","rating":5}, title is set and rating is skipped, so a key the table has
        // no column for does not stop the read.
        while (reader.hasNext()) {
            String name = reader.nextName();
            // peek comes before nextString because nextString throws on a null token; a null value
            // falls through to the else branch, where skipValue consumes it.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId((String) reader.nextString());
            } else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                obj.setTitle((String) reader.nextString());
            } else if (name.equals("subtitle") && reader.peek() != JsonToken.NULL) {
                obj.setSubtitle((String) reader.nextString());
            } else if (name.equals("imageURL") && reader.peek() != JsonToken.NULL) {
                obj.setImageURL((String) reader.nextString());
            } else if (name.equals("photoCredit") && reader.peek() != JsonToken.NULL) {
                obj.setPhotoCredit((String) reader.nextString());
            } else if (name.equals("bio") && reader.peek() != JsonToken.NULL) {
                obj.setBio((String) reader.nextString());
            } else if (name.equals("genericImageURL") && reader.peek() != JsonToken.NULL) {
                obj.setGenericImageURL((String) reader.nextString());
            } else if (name.equals("alphabet") && reader.peek() != JsonToken.NULL) {
                obj.setAlphabet((String) reader.nextString());
            } else {
                // Unknown fields and null values are skipped
                reader.skipValue();
            }
        }
        // endObject consumes the closing brace and leaves the reader just after this object, for
        // instance at the next element when a caller reads an array of artists.
        reader.endObject();
        return obj;
    }

    public static Artist copyOrUpdate(Realm realm, Artist object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // An object already in a realm on the same path is returned unchanged.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        } else {
            // An unmanaged object, whose realm is null, or one from a realm file at another path,
            // goes to copy and comes back as a new row in this realm.
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Always creates a new row. Artist has no links, so nothing is looked up in the cache.
     */
    public static Artist copy(Realm realm, Artist newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        Artist realmObject = realm.createObject(Artist.class);
        // A null string is stored as "", as in ShowRealmProxy.copy.
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        realmObject.setSubtitle(newObject.getSubtitle() != null ? newObject.getSubtitle() : "");
        realmObject.setImageURL(newObject.getImageURL() != null ? newObject.getImageURL() : "");
        realmObject.setPhotoCredit(newObject.getPhotoCredit() != null ? newObject.getPhotoCredit() : "");
        realmObject.setBio(newObject.getBio() != null ? newObject.getBio() : "");
        realmObject.setGenericImageURL(newObject.getGenericImageURL() != null ? newObject.getGenericImageURL() : "");
        realmObject.setAlphabet(newObject.getAlphabet() != null ? newObject.getAlphabet() : "");
        // All eight fields are written here, so unlike the JSON paths a copied Artist never leaves
        // a field without a value.
        return realmObject;
    }
}
