/*
 * A one-to-one chat screen between the current user and one friend. Outgoing messages are saved as
 * Parse objects, copied into a local Realm `MessageHistory` store, and shown through a
 * `ChatListAdapter` backed by `mMessages`. Incoming messages are fetched by polling. `onResume`
 * polls at once, a self-rescheduling runnable repeats the poll every minute, and a broadcast
 * receiver adds a poll for each message-received intent. Each unseen message addressed to this
 * user is marked seen on the server, stored in Realm and appended to the list. The Realm instance
 * opened in `onAttach` is shared by every method and closed in `onDestroy`, so the async query
 * callback checks it before writing.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.adapter.ChatListAdapter;
import com.quarotor.events.application.TownsquareEvents;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Message;
import com.quarotor.events.model.MessageHistory;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendFinderMessagesFragment extends Fragment {
    private static final String TAG = "Chat";
    /**
     * Pattern appended under every displayed message, in the default locale; a message sent at
     * 15:07 on 5 March shows as "Mar 5, 3:07PM".
     */
    private static final String dateFormat = "MMM d, h:mma";
    /**
     * One minute between polls: 1000 ms times 60.
     */
    private static final int REFRESH_INTERVAL_MS = 1000 * 60;

    private View parentView;
    /**
     * Current user's id, read from the "profilePhotoID" argument; it is the sender of outgoing
     * messages and the only recipient `receiveMessage` accepts.
     */
    private String sUserId = "";
    /**
     * The friend's id; local history queries match it as sender or recipient, and pushes go to
     * users whose facebookID equals it.
     */
    private String friendProfilePhotoID = "";
    private String name = "";
    private String friendName = "";
    private EditText etMessage;
    private Button btSend;
    private Button btClear;

    private ListView lvChat;
    /**
     * List backing the adapter; every method that changes it calls `notifyDataSetChanged`
     * afterwards.
     */
    private ArrayList<Message> mMessages;
    private ChatListAdapter mAdapter;

    private MenuActivity parentActivity;
    private Handler handler = new Handler();
    private MessageNotificationReceiver messageReceiver;
    /**
     * Keeps at most one Parse query in flight. It is set before the query and cleared in its
     * callback, so polls from the timer or receiver that arrive meanwhile are dropped rather than
     * queued.
     */
    private boolean checkingForMessages = false;

    private Realm realm;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Opening Realm here means it exists before `onCreateView` reads the stored history.
        realm = Realm.getDefaultInstance();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.activity_chat, container, false);

        Bundle args = getArguments();
        // With no arguments both ids stay "", so `displayMessageHistory` sees them as equal and
        // loads nothing.
        if (args !=null) {
            sUserId = args.getString("profilePhotoID", null);
            friendProfilePhotoID =  args.getString("friendProfilePhotoID");
            name = args.getString("name", null);
            friendName = args.getString("friendName", null);
            // Only a non-empty friend name changes the title, and the cast requires the host
            // activity to be a `MenuActivity`.
            if (friendName != null && !friendName.equals("")){
                parentActivity = (MenuActivity) getActivity();
                parentActivity.changeTitle(friendName);
            }
        }
        IntentFilter filter = new IntentFilter("com.quarotor.intent.action.MESSAGE_RECEIVED");
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // A recreated view replaces the receiver its earlier view registered.
        if (messageReceiver != null) {
            getActivity().unregisterReceiver(messageReceiver);
        }
        messageReceiver = new MessageNotificationReceiver();
        getActivity().registerReceiver(messageReceiver, filter);

        // Must run before `displayMessageHistory`, which fills the `mMessages` list and adapter
        // created here.
        setupMessagePosting();
        displayMessageHistory();

        btClear = (Button) parentView.findViewById(R.id.btClear);
        btClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearMessageHistory();
            }
        });

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TownsquareEvents)getActivity().getApplication()).isOnFriendFinderScreen = true;
        // This polls once right away. The runnable then reschedules itself every
        // REFRESH_INTERVAL_MS until it is removed in onDestroyView.
        refreshMessages();
        handler.postDelayed(runnable, REFRESH_INTERVAL_MS);
        Analytics.getInstance(getActivity()).trackScreenWithName("Find My Friends Messages Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
        ((TownsquareEvents)getActivity().getApplication()).isOnFriendFinderScreen = false;
        handler.removeMessages(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeMessages(0);
        // Ends the polling loop; otherwise the runnable would keep firing after the view and
        // `lvChat` are gone.
        handler.removeCallbacks(runnable);
    }

    /**
     * Reposts itself after each poll, so one post in `onResume` keeps polling until it is removed.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            refreshMessages();
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Common entry point for `onResume`, the timer and the broadcast receiver.
     */
    private void refreshMessages() {
        receiveMessage();
    }

    private void clearMessageHistory(){
        // Matches records where the friend is either sender or recipient, so both directions of
        // this conversation are deleted and other conversations stay.
        RealmResults<MessageHistory> messageHistory = realm.where(MessageHistory.class)
                .equalTo("fromUserid", friendProfilePhotoID)
                .or().equalTo("toUserid", friendProfilePhotoID).findAll();
        // Realm only allows deletes inside a write transaction.
        realm.beginTransaction();
        messageHistory.clear();
        realm.commitTransaction();

        // Server copies of fetched messages are already marked seen, so clearing the screen list
        // does not bring them back on the next poll.
        mMessages.clear();
        mAdapter.notifyDataSetChanged();
        lvChat.invalidate();
    }

    // Set up the chat views and handle send button clicks
    private void setupMessagePosting() {
        etMessage = (EditText) parentView.findViewById(R.id.etMessage);
        btSend = (Button) parentView.findViewById(R.id.btSend);
        lvChat = (ListView) parentView.findViewById(R.id.lvChat);
        mMessages = new ArrayList<>();
        mAdapter = new ChatListAdapter(getActivity(), sUserId, mMessages);
        lvChat.setAdapter(mAdapter);

        // When send button is clicked, create message object on Parse
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String body = etMessage.getText().toString();
                // Use Message Parse object
                Message message = new Message();
                // Set fields
                message.setFromUserId(sUserId);
                message.setToUserId(friendProfilePhotoID);
                message.setMessage(body);
                message.setSeen(false);
                // Save the new message
                message.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(com.parse.ParseException e) {
                        receiveMessage();
                    }
                });
                etMessage.setText("");

                // The local copy is written at once with the device clock, whether or not the
                // Parse save later succeeds.
                realm.beginTransaction();
                MessageHistory messageHistory = realm.createObject(MessageHistory.class);
                messageHistory.setMessage(body);
                messageHistory.setDate(Calendar.getInstance().getTimeInMillis());
                messageHistory.setFromUserid(sUserId);
                messageHistory.setToUserid(friendProfilePhotoID);
                realm.commitTransaction();

                // Append the current local time to the displayed message
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                Calendar c = Calendar.getInstance();
                String strDate = simpleDateFormat.format(c.getTime());
                message.setMessage(body + "\n" + strDate);

                mMessages.add(message);
                mAdapter.notifyDataSetChanged();
                lvChat.invalidate();

                // The push is sent without waiting for the message save to finish.
                sendPushNotification();
            }
        });
    }

    private void sendPushNotification() {
        // Users whose facebookID is the friend's id; the installation query then matches every
        // device registered to such a user.
        ParseQuery<ParseUser> inneryQuery = ParseUser.getQuery();
        inneryQuery.whereEqualTo("facebookID", friendProfilePhotoID);

        ParseQuery<ParseInstallation> installationQuery = ParseInstallation.getQuery();
        installationQuery.whereMatchesQuery("user", inneryQuery);

        ParsePush push = new ParsePush();
        push.setQuery(installationQuery); // Set our Installation query

        try {
            JSONObject json = new JSONObject();
            json.put("alert", "You have a new message from " + name);
            // "Increment" asks the push service to raise the app badge by one rather than set a
            // fixed number.
            json.put("badge", "Increment");
            json.put("url", "app://friendfinder/message");
            push.setData(json);
            push.sendInBackground();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void displayMessageHistory(){
        // Skips loading when both ids are equal, including the case where both are empty.
        if (!sUserId.equals(friendProfilePhotoID)) {
            RealmResults<MessageHistory> messageHistory = realm.where(MessageHistory.class)
                    .equalTo("fromUserid", friendProfilePhotoID)
                    .or().equalTo("toUserid", friendProfilePhotoID).findAll();
            for (MessageHistory aMessage : messageHistory) {
                Message message = new Message();
                message.setFromUserId(aMessage.getFromUserid());
                message.setToUserId(aMessage.getToUserid());
                // Append the stored message time to the displayed message
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                Calendar c = Calendar.getInstance();
                // Uses the stored send or creation time, not the time the screen opened.
                c.setTimeInMillis(aMessage.getDate());
                String strDate = simpleDateFormat.format(c.getTime());
                message.setMessage(aMessage.getMessage() + "\n" + strDate);

                mMessages.add(message);
            }
            mAdapter.notifyDataSetChanged();
            lvChat.invalidate();
        }
    }

    // Query messages from Parse so we can load them into the chat adapter
    private void receiveMessage() {
        if(!checkingForMessages) {
            checkingForMessages = true;
            System.out.println("ChatActivity Checking For Messages");

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");

            // With user "A" and friend "B", both fields must be in {A, B}. That matches A→B and
            // B→A, and also A→A and B→B, which the `toUserid` check below narrows.
            List<String> ids = Arrays.asList(sUserId, friendProfilePhotoID);

            // Check if BOTH active user and other user have sent/received message
            query.whereContainedIn("fromUserid", ids);
            query.whereContainedIn("toUserid", ids);
            // Only unseen messages, so one the loop below has already marked seen is not fetched
            // again.
            query.whereEqualTo("seen", false);

            // Sort the messages by createdAt date
            query.orderByAscending("createdAt");

            // Execute query to fetch all messages from Parse asynchronously
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> messages, ParseException e) {
                    // Cleared before the closed check, so a later poll can run even when this
                    // result is discarded.
                    checkingForMessages = false;
                    // A screen left while the query ran has closed its Realm; the messages stay
                    // unseen on the server for the next poll.
                    if (realm.isClosed()) {
                        return;
                    }
                    if (e == null) {
                        for (ParseObject message : messages) {

                            // Only messages sent to the current user are taken; outgoing ones were
                            // added locally when sent.
                            if (message.getString("toUserid").equals(sUserId)){
                                message.getObjectId();
                                // Marking the message seen on the server keeps it out of later
                                // polls.
                                message.put("seen", true);
                                message.saveInBackground();

                                // Each message is written in its own transaction as it is read.
                                realm.beginTransaction();
                                MessageHistory messageHistory = realm.createObject(MessageHistory.class);
                                messageHistory.setMessage(message.getString("message"));
                                messageHistory.setDate(message.getCreatedAt().getTime());
                                messageHistory.setFromUserid(message.getString("fromUserid"));
                                messageHistory.setToUserid(message.getString("toUserid"));
                                realm.commitTransaction();

                                // The cast holds only when Parse returns `Message` instances for
                                // the "Message" class.
                                Message newMessage = (Message) message;
                                // Append the message creation time to the displayed message
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                                Calendar c = Calendar.getInstance();
                                c.setTimeInMillis(message.getCreatedAt().getTime());
                                String strDate = simpleDateFormat.format(c.getTime());

                                newMessage.setMessage(newMessage.getMessage() + "\n" + strDate);
                                mMessages.add(newMessage);
                            }
                        }
                        // Runs once after the loop, even when no message was added.
                        mAdapter.notifyDataSetChanged();
                        lvChat.invalidate();
                    } else {
                        Log.d("message", "Error: " + e.getMessage());
                    }
                }
            });
        }
     }

    /**
     * Each broadcast of the message-received action triggers a poll, which the
     * `checkingForMessages` guard may drop.
     */
    public class MessageNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receivedContext, Intent receivedIntent) {
            Log.d(TAG, "MESSAGE NOTIFICATION RECEIVER IN CHAT");
            refreshMessages();
        }
    }


    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from `onCreateView` and drops the reference, so it is not
        // unregistered twice.
        if (messageReceiver != null)  {
            getActivity().unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        // Closing Realm last makes any query callback still pending return early instead of
        // writing.
        realm.close();
    }
}
