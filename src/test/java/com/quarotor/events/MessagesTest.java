/*
 * Drives the chat with a friend against the test server. Jamie's messages are written straight
 * into the Message class over HTTP, pushes are handed to the app as the phone would get them, and
 * the chat ListView is read after a forced layout. openChatWithJamie must run first in each test:
 * it makes Sam (ME) and Jamie allow each other, signs in and opens the chat from Jamie's
 * friend-finder row. The tests cover seen flags, sending and its push to Jamie, receiving while
 * the chat is open, leaving while a poll is out, and reopening and clearing the history.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.fragment.FriendFinderFragment;
import com.quarotor.events.model.MessageHistory;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/** The chat with a friend (FriendFinderMessagesFragment, ChatListAdapter). */
public class MessagesTest extends FriendFinderScreens {

    /**
     * Text of the push Jamie gets when Sam writes; pushes() is filtered on it.
     */
    static final String NEW_MESSAGE_NOTICE = "You have a new message from Sam Carter";

    /** Jamie sends Sam a message, as Jamie's chat does. */
    static void jamieSends(String body) {
        // The body goes into the JSON as is, with no escaping, so it must hold no quotes or
        // backslashes.
        http("POST", "/parse/classes/Message", "{\"fromUserid\":\"" + JAMIE + "\",\"toUserid\":\"" + ME
                + "\",\"message\":\"" + body + "\",\"seen\":false}");
    }

    /** Signs in with Jamie and Sam allowing each other and opens the chat from Jamie's row. */
    void openChatWithJamie() {
        // Both allowances are written before sign-in, so the friend list Sam loads already shows
        // them.
        FriendFinderTest.allow(ME, JAMIE);
        FriendFinderTest.allow(JAMIE, ME);
        signIn();
        chatFromJamiesRow();
    }

    void chatFromJamiesRow() {
        waitUntil("Jamie's chat button", () -> canChat("Jamie Flores"));
        row("Jamie Flores").findViewById(R.id.chatButton).performClick();
        // Runs work that is already due, so the chat screen is shown before the caller reads it.
        runFor(0);
    }

    /** The chat's rows as shown: each body's first line (the text before its date). */
    List<String> chat() {
        ListView list = activity.findViewById(R.id.lvChat);
        // ListView creates child views only in a layout pass, so a 720 by 2000 pass is forced;
        // only rows that fit that height are read, which covers the few messages here.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Keeps the text before the first newline, e.g. "On my way" followed by a newline and
            // its date gives "On my way".
            lines.add(((TextView) list.getChildAt(i).findViewById(R.id.tvBody)).getText().toString().split("\n")[0]);
        }
        return lines;
    }

    int gravityOf(int row) {
        ListView list = activity.findViewById(R.id.lvChat);
        // Gravity of the body within its row: LEFT for a received message and RIGHT for a sent one
        // in the tests below.
        return ((LinearLayout.LayoutParams) list.getChildAt(row).findViewById(R.id.tvBody).getLayoutParams()).gravity;
    }

    @Test
    public void theChatListsSendsAndReceivesMessages() throws Exception {
        // Written before sign-in, so the message is already waiting when the chat opens.
        jamieSends("See you at Main Stage");
        openChatWithJamie();
        assertEquals("JAMIE FLORES", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        waitUntil("Jamie's message", () -> chat().equals(List.of("See you at Main Stage")));
        assertEquals(Gravity.LEFT, gravityOf(0));
        // Opening the chat is what marks Jamie's message seen on the server.
        waitUntil("Jamie's message seen", () -> find("classes/Message", "{\"fromUserid\":\"" + JAMIE
                + "\",\"seen\":true}").length() == 1);

        // Counted before sending, so the later wait can tell the new push apart from pushes to
        // Jamie that already exist.
        int before = pushes(NEW_MESSAGE_NOTICE, JAMIE).length();
        ((EditText) activity.findViewById(R.id.etMessage)).setText("On my way");
        activity.findViewById(R.id.btSend).performClick();
        // The sent line shows at once, before the save below is confirmed.
        assertEquals(List.of("See you at Main Stage", "On my way"), chat());
        assertEquals(Gravity.RIGHT, gravityOf(1));
        assertEquals("", ((EditText) activity.findViewById(R.id.etMessage)).getText().toString());
        waitUntil("the message saved", () -> find("classes/Message", "{\"fromUserid\":\"" + ME + "\",\"toUserid\":\""
                + JAMIE + "\",\"message\":\"On my way\",\"seen\":false}").length() == 1);
        waitUntil("the message pushed to Jamie", () -> pushes(NEW_MESSAGE_NOTICE, JAMIE).length() > before);
        // Index before is the first push past the earlier count, which holds only if the pushes
        // come back oldest first.
        assertEquals("app://friendfinder/message", pushes(NEW_MESSAGE_NOTICE, JAMIE).getJSONObject(before)
                .getJSONObject("data").getString("url"));
        // Both messages are kept locally in MessageHistory, found by Jamie as either sender or
        // recipient.
        assertEquals(2, Realm.getDefaultInstance().where(MessageHistory.class).equalTo("toUserid", JAMIE)
                .or().equalTo("fromUserid", JAMIE).count());

        // Jamie answers; the push for it reaches the phone while the chat is open.
        jamieSends("Great");
        push("RECEIVE", "You have a new message from Jamie Flores", "app://friendfinder/message");
        waitUntil("Jamie's answer", () -> chat().equals(List.of("See you at Main Stage", "On my way", "Great")));

        // I go back while the poll for Jamie's next message is out: it stays unseen for the next visit
        jamieSends("Later");
        push("RECEIVE", "You have a new message from Jamie Flores", "app://friendfinder/message");
        activity.onBackPressed();
        // the friend list lands at once, before the poll's reply can run (the test holds the main looper)
        assertTrue(screen(activity) instanceof FriendFinderFragment);
        // Two seconds of real time let the poll's reply arrive; with the chat gone, Later must
        // still be unseen.
        long left = System.currentTimeMillis();
        waitUntil("the poll's answer", () -> System.currentTimeMillis() > left + 2000);
        assertEquals(1, find("classes/Message", "{\"message\":\"Later\",\"seen\":false}").length());
    }

    @Test
    public void theChatShowsItsHistoryAgainUntilCleared() {
        jamieSends("See you at Main Stage");
        openChatWithJamie();
        waitUntil("Jamie's message seen", () -> find("classes/Message", "{\"fromUserid\":\"" + JAMIE
                + "\",\"seen\":true}").length() == 1);

        openFriendFinder();
        chatFromJamiesRow();
        assertEquals(List.of("See you at Main Stage"), chat());

        activity.findViewById(R.id.btClear).performClick();
        assertEquals(List.of(), chat());
        assertEquals(0, Realm.getDefaultInstance().where(MessageHistory.class).count());
    }
}
