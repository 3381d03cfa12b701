package com.quarotor.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Landmark;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import io.realm.Realm;

/**
 * The friend finder as the stand-in Facebook user Sam Carter (festival/facebook.json) sees it, with
 * the seed's app-using friends Jamie Flores (in Main Stage) and Priya Nair (away from the grounds).
 * Removes what Sam's sign-ins leave on the server after each test.
 */
public abstract class FriendFinderScreens extends AppSandbox {

    static final String ME = "100000000000001";
    static final String JAMIE = "100000000000002";
    static final String PRIYA = "100000000000003";

    MenuActivity activity;

    /** Starts the app's menu screen and lets the festival's landmarks land. */
    MenuActivity startMenu() {
        activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        waitUntil("landmarks", () -> Realm.getDefaultInstance().where(Landmark.class).count() > 0);
        return activity;
    }

    /** Picks "Find My Friends" in the side menu. */
    void openFriendFinder() {
        menuItem(activity, R.string.menu_friendfinder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, opens the friend finder, logs in and waits for the friends' rows. */
    void signIn() {
        startMenu();
        openFriendFinder();
        activity.findViewById(R.id.loginButton).performClick();
        waitUntil("the friends' rows", () -> row("Priya Nair") != null);
    }

    /** The push service hands a received (RECEIVE) or opened (OPEN) push to the app's receiver. */
    static void push(String action, String alert, String url) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            app.sendBroadcast(new Intent("com.parse.push.intent." + action).setPackage(app.getPackageName())
                    .putExtra("com.parse.Data", new JSONObject().put("alert", alert).put("url", url).toString()));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        runFor(0);
    }

    /** The friend list's row showing this name, or null. */
    View row(String name) {
        ListView list = activity.findViewById(R.id.listView);
        if (list == null) {
            return null;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.name);
            if (label != null && name.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The friend's row shows an enabled chat button. */
    boolean canChat(String name) {
        View row = row(name);
        return row != null && row.findViewById(R.id.chatButton).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.chatButton).isEnabled();
    }

    /** The text of a view in a row; null while there is no such row. */
    static String text(View row, int id) {
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The Parse objects of a class matching a where clause, read with the master key. */
    static JSONArray find(String path, String where) {
        try {
            return new JSONObject(http("GET", "/parse/" + path + "?where="
                    + URLEncoder.encode(where, StandardCharsets.UTF_8), null)).getJSONArray("results");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The pushes the server was given with this alert for the installations of this user. */
    static JSONArray pushes(String alert, String facebookId) {
        try {
            JSONArray all = new JSONArray(http("GET", "/test/pushes", null));
            JSONArray found = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject body = all.getJSONObject(i).getJSONObject("body");
                JSONObject data = body.optJSONObject("data");
                if (data != null && alert.equals(data.optString("alert"))
                        && body.getJSONObject("where").getJSONObject("user").getJSONObject("$inQuery")
                        .getJSONObject("where").optString("facebookID").equals(facebookId)) {
                    found.put(body);
                }
            }
            return found;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sam's user, installations, permissions and messages go; the seed's friends stay. */
    @After
    public void removeSignedInUser() throws Exception {
        delete("classes/UserPermission", "{\"$or\":[{\"userid\":\"" + ME + "\"},{\"allowedUserid\":\"" + ME + "\"}]}");
        delete("classes/Message", "{\"$or\":[{\"fromUserid\":\"" + ME + "\"},{\"toUserid\":\"" + ME + "\"}]}");
        JSONArray users = find("users", "{\"facebookID\":\"" + ME + "\"}");
        for (int i = 0; i < users.length(); i++) {
            String id = users.getJSONObject(i).getString("objectId");
            delete("installations", "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}}");
            http("DELETE", "/parse/users/" + id, null);
        }
    }

    static void delete(String path, String where) throws Exception {
        JSONArray objects = find(path, where);
        for (int i = 0; i < objects.length(); i++) {
            http("DELETE", "/parse/" + path + "/" + objects.getJSONObject(i).getString("objectId"), null);
        }
    }
}
