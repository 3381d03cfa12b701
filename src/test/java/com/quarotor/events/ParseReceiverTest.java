/*
 * Hands pushes to the manifest-registered ParseReceiver and checks what the app does: broadcast
 * ACTION_RESP_MESSAGE or ACTION_RESP_ALLOW, post a notification, or start MenuActivity. Broadcasts
 * and notifications are counted through Robolectric's shadows of the application and
 * NotificationManager, which keep what was sent so far in a test. A message push is broadcast
 * while the friend finder shows and notified once another screen shows; an allow push is both; any
 * other push is notified and, when opened, starts MenuActivity at its deep link.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.HomeFragment;
import com.quarotor.events.fragment.WebFragment;
import com.quarotor.events.parsepush.ParseReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes as the phone gets them (parsepush.ParseReceiver, registered in the manifest). */
public class ParseReceiverTest extends FriendFinderScreens {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Notifications currently posted through the NotificationManager shadow.
     */
    int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /** The MenuActivity the app started since last asked, if any (other screens it started are passed). */
    Intent startedMenu() {
        // Drains started activities until a MenuActivity, so each call also throws away earlier
        // non-menu starts and leaves later starts queued.
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (MenuActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void aMessagePushIsOnlyBroadcastWhileTheFriendFinderShowsOtherwiseNotified() throws Exception {
        FriendFinderTest.allow(ME, JAMIE);
        FriendFinderTest.allow(JAMIE, ME);
        signIn();
        MessagesTest.jamieSends("Hi Sam");
        push("RECEIVE", "You have a new message from Jamie Flores", "app://friendfinder/message");
        assertEquals(1, broadcasts(ParseReceiver.ACTION_RESP_MESSAGE));
        assertEquals(0, notifications());
        // The friend finder hears it: Jamie's row counts the unread message.
        waitUntil("Jamie's unread count", () -> "1".equals(text(row("Jamie Flores"), R.id.messageAlertButton)));

        // Leaving the friend finder is what turns the next message push into a notification.
        activity.changeFragment(new HomeFragment());
        runFor(0);
        push("RECEIVE", "You have a new message from Jamie Flores", "app://friendfinder/message");
        // Still 1: with the home screen showing, the second message push gives a notification and
        // no new broadcast.
        assertEquals(1, broadcasts(ParseReceiver.ACTION_RESP_MESSAGE));
        assertEquals(1, notifications());
    }

    @Test
    public void anAllowPushIsBroadcastAndNotified() throws Exception {
        startMenu();
        push("RECEIVE", "Jamie Flores has allowed you to see their location and message them",
                "app://friendfinder/allow");
        assertEquals(1, broadcasts(ParseReceiver.ACTION_RESP_ALLOW));
        assertEquals(1, notifications());
    }

    @Test
    public void anyOtherPushIsNotifiedAndOpensTheMenuAtItsDeepLink() throws Exception {
        startMenu();
        push("RECEIVE", "Tonight's news", "app://news");
        assertEquals(1, notifications());

        // Drains the starts so far, so the next check sees only what the OPEN push starts.
        startedMenu();
        push("OPEN", "Jamie Flores has allowed you to see their location and message them",
                "app://friendfinder/allow");
        // Opening an allow push starts no MenuActivity.
        assertNull(startedMenu());
        push("OPEN", "Tonight's news", "app://news");
        Intent opened = startedMenu();

        // The intent the news push started is replayed into a fresh MenuActivity, which must land
        // on a WebFragment titled NEWS.
        activity = Robolectric.buildActivity(MenuActivity.class, opened).setup().get();
        runFor(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment") instanceof WebFragment);
        assertEquals("NEWS", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }
}
