/*
 * Tests sign-in to the friend finder against the test Parse server, as Sam Carter with the seeded
 * friends set up in FriendFinderScreens. The first test follows the whole login path. The friends'
 * rows replace the login button, Sam is cached as a single FacebookUser in Realm, and ParseUser
 * carries facebookID. The server's installation also gains a pointer to Sam's user. The second
 * test shows that a linked user skips the login screen whether or not the Realm cache still holds
 * them; the third opens the FAQ dialog.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quarotor.events.fragment.HomeFragment;
import com.quarotor.events.model.FacebookUser;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import io.realm.RealmResults;

/** Sign-in to the friend finder (FriendFinderLoginFragment). */
public class FriendFinderLoginTest extends FriendFinderScreens {

    @Test
    public void loginSignsInCachesTheUserLinksTheInstallationAndOpensTheFriendFinder() throws Exception {
        startMenu();
        openFriendFinder();
        assertEquals("LOGIN TO FRIEND FINDER", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.loginButton).performClick();
        waitUntil("the friend finder", () -> row("Priya Nair") != null);

        assertNull(activity.findViewById(R.id.loginButton));
        assertNotNull(row("Sam Carter"));
        assertNotNull(row("Jamie Flores"));
        RealmResults<FacebookUser> cached = Realm.getDefaultInstance().where(FacebookUser.class).findAll();
        assertEquals(1, cached.size());
        assertEquals(ME, cached.first().getFacebookId());
        assertEquals("Sam Carter", cached.first().getName());
        assertEquals(ME, ParseUser.getCurrentUser().getString("facebookID"));

        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // The installation's user pointer arrives on the server some time after login, so the test
        // polls until the field is present.
        waitUntil("the installation's user", () -> find("installations",
                "{\"installationId\":\"" + installationId + "\"}").optJSONObject(0).has("user"));
        JSONArray user = find("users", "{\"facebookID\":\"" + ME + "\",\"name\":\"Sam Carter\"}");
        assertEquals(1, user.length());
        // The installation must point at the one user object created for Sam's Facebook id.
        assertEquals(user.getJSONObject(0).getString("objectId"), find("installations",
                "{\"installationId\":\"" + installationId + "\"}").getJSONObject(0).getJSONObject("user").getString("objectId"));
    }

    @Test
    public void aLinkedUserGoesStraightToTheFriendFinderWithOrWithoutTheCachedUser() {
        signIn();
        // Leaving for Home and opening the friend finder again acts as a later visit by an already
        // linked user.
        activity.changeFragment(new HomeFragment());
        openFriendFinder();
        assertNull(activity.findViewById(R.id.loginButton));
        waitUntil("the friends' rows", () -> row("Jamie Flores") != null);

        // Without the cached FacebookUser the Graph "me" request fills it again.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Clearing the FacebookUser rows removes only the local cache; the Parse session stays
        // signed in.
        realm.where(FacebookUser.class).findAll().clear();
        realm.commitTransaction();
        activity.changeFragment(new HomeFragment());
        openFriendFinder();
        waitUntil("the friends' rows", () -> row("Jamie Flores") != null);
        assertEquals("Sam Carter", realm.where(FacebookUser.class).findFirst().getName());
    }

    @Test
    public void faqsButtonOpensTheFaqs() {
        startMenu();
        openFriendFinder();
        activity.findViewById(R.id.faqsButton).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Find My Friends FAQs", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
        // The FAQ list's adapter must hold six entries.
        assertEquals(6, ((ListView) dialog.findViewById(R.id.faqListView)).getAdapter().getCount());
    }
}
