/*
 * Tests the hunt's join screen, sign-up form and terms against the server. The first test walks
 * the form's refusals, the terms screen and a full sign-up. The second checks that a save whose
 * reply arrives after the user went Home still stores the user id. The third checks that a stored
 * hunt version older than the server's clears points and completions. A test that creates a server
 * user records its id in createdUserId, so the @After method deletes it.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.quarotor.events.fragment.HomeFragment;
import com.quarotor.events.fragment.JoinScavengerHuntFragment;
import com.quarotor.events.fragment.ScavengerHuntChallengesFragment;
import com.quarotor.events.fragment.ScavengerHuntTermsFragment;
import com.quarotor.events.fragment.SignUpScavengerHuntFragment;
import com.quarotor.events.model.ScavengerHuntCompleted;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import io.realm.Realm;

/**
 * The scavenger hunt's join screen, sign-up and terms.
 */
public class ScavengerHuntJoinTest extends ScavengerHuntScreens {

    /**
     * Stays null in tests that create no server user, such as the one using the preset "someUser".
     */
    private String createdUserId;

    @After
    public void deleteCreatedUser() {
        // With no user created there is nothing to delete, so no request is sent.
        if (createdUserId != null) {
            http("DELETE", "/parse/classes/ScavengerHuntUser/" + createdUserId, null);
        }
    }

    /**
     * Sets the field's text directly, without key events.
     */
    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    @Test
    public void joinSignsUpAndOpensTheChallenges() throws Exception {
        openScavengerHunt();
        // The title comes from the hunt's settings, which arrive after the screen opens, so it is
        // polled.
        waitUntil("the intro from the settings", () -> text(R.id.titleTextView).equals("Festival Scavenger Hunt"));
        assertTrue(text(R.id.introTextView).startsWith("Complete challenges around the festival"));

        click(R.id.joinNowButton);
        assertTrue(screen() instanceof SignUpScavengerHuntFragment);

        // An empty field is refused with its message.
        type(R.id.fullNameTextField, "Pat Festival");
        type(R.id.emailTextField, "pat@example.com");
        type(R.id.phoneTextField, "5125550100");
        click(R.id.playNowButton);
        assertEquals("You must fill in all fields", alertMessage());
        alert().dismiss();

        // All fields filled, but the terms not accepted.
        type(R.id.zipcodeTextField, "78701");
        click(R.id.playNowButton);
        assertEquals("You must agree to the terms", alertMessage());
        alert().dismiss();

        // The terms screen shows the scavengerHuntTerms setting and closes back to the form.
        click(R.id.termsButton);
        assertTrue(screen() instanceof ScavengerHuntTermsFragment);
        waitUntil("the terms", () -> text(R.id.termsTextView).startsWith("No purchase necessary."));
        click(R.id.closeButton);
        assertTrue(screen() instanceof SignUpScavengerHuntFragment);

        ((CheckBox) view(R.id.checkBox)).setChecked(true);
        click(R.id.playNowButton);
        waitUntil("the challenges", () -> screen() instanceof ScavengerHuntChallengesFragment);

        // The app stores the new user's objectId in the preferences; the test keeps it for cleanup
        // and to fetch the server record.
        createdUserId = prefs().getString("scavengerHuntUser", null);
        assertNotNull(createdUserId);
        // Reads the user back from the server to check each field was saved as typed.
        JSONObject saved = new JSONObject(http("GET", "/parse/classes/ScavengerHuntUser/" + createdUserId, null));
        assertEquals("Pat Festival", saved.getString("fullName"));
        assertEquals("pat@example.com", saved.getString("email"));
        assertEquals("5125550100", saved.getString("phone"));
        assertEquals("78701", saved.getString("zipcode"));
    }

    @Test
    public void aSignUpSavedAfterTheUserLeftIsKept() {
        openScavengerHunt();
        click(R.id.joinNowButton);
        type(R.id.fullNameTextField, "Pat Festival");
        type(R.id.emailTextField, "pat@example.com");
        type(R.id.phoneTextField, "5125550100");
        type(R.id.zipcodeTextField, "78701");
        ((CheckBox) view(R.id.checkBox)).setChecked(true);
        click(R.id.playNowButton);
        // Home lands at the tap, before the save's reply can run (the test holds the main looper)
        menuItem(activity, "Home").performClick();
        assertTrue(screen() instanceof HomeFragment);
        // The preference appears only when the save's reply has run, after Home was shown; the
        // screen must still be Home.
        waitUntil("the saved sign-up", () -> prefs().contains("scavengerHuntUser"));
        createdUserId = prefs().getString("scavengerHuntUser", null);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void aNewHuntVersionStartsTheHuntAfresh() {
        // Stored version "0", 50 points and one completion row stand for an earlier hunt the user
        // played.
        prefs().edit().putString("scavengerHuntUser", "someUser").putString("scavengerHuntVersion", "0")
                .putString("scavengerHuntPoints", "50").commit();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createObject(ScavengerHuntCompleted.class).setObjectId("shcSelfie01");
        realm.commitTransaction();

        openScavengerHunt();
        // Opening the hunt stores the server's version "1", then points are reset to "0" and the
        // completion rows are cleared.
        waitUntil("the new version", () -> "1".equals(prefs().getString("scavengerHuntVersion", null)));
        assertEquals("0", prefs().getString("scavengerHuntPoints", null));
        assertEquals(0, realm.where(ScavengerHuntCompleted.class).findAll().size());
        realm.close();
        assertTrue(screen() instanceof JoinScavengerHuntFragment);

        // Joining again imports the challenges as for a first visit.
        click(R.id.joinNowButton);
        waitUntil("the import", () -> listedTitles().contains("Selfie at the Main Stage"));
    }
}
