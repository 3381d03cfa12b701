/*
 * Handles Parse push notifications by reading the "url" field of the JSON held in the
 * "com.parse.Data" extra. On receipt, friend-finder message pushes get the library's default
 * handling unless the application's isOnFriendFinderScreen flag is set, in which case only a local
 * broadcast is sent. Allow pushes send a broadcast and also get default handling, and every other
 * push gets default handling alone. On open, friend-finder URLs do nothing and any other push
 * starts MenuActivity with the push extras. Unparseable JSON is printed and the push is dropped.
 */
package com.quarotor.events.parsepush;

import android.content.Context;
import android.content.Intent;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.application.TownsquareEvents;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

	/**
	 * Broadcast actions sent by onPushReceive; the broadcasts carry no extras, so a listener
	 * learns only that such a push arrived.
	 */
	public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";
	public static final String ACTION_RESP_ALLOW = "com.quarotor.intent.action.ALLOW_RECEIVED";
	
	@Override
	protected void onPushOpen(Context context, Intent intent) {
        if (intent != null) {
            // Tracked before any parsing, so the open is recorded even when the payload is missing
            // or the JSON is malformed.
            ParseAnalytics.trackAppOpenedInBackground(intent);
            if(intent.getExtras() != null) {
	            String data = intent.getStringExtra("com.parse.Data");
	            if (data != null) {
	                try {
						JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
						// optString returns an empty string when "url" is absent, so the
						// comparisons below cannot throw, and such a push falls to the else branch
						// and opens the menu.
						String url = json.optString("url");
						if (url.equals("app://friendfinder/message") || url.equals("app://friendfinder/allow")) {
							//Do Nothing
						} else {
							System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MENU ACTIVITY");
	                        // Open the menu activity, passing along the push extras
	                        Intent i = new Intent(context, MenuActivity.class);
	                        if(intent.getExtras() != null) {
	                        	i.putExtras(intent.getExtras());
	                        } 
	                        // Required by Android when an activity is started from a non-activity
	                        // context such as a broadcast receiver.
	                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        context.startActivity(i);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
            }
        }
	}
	
	@Override
	protected void onPushReceive(Context context, Intent intent) {  
        if (intent != null) {
            if(intent.getExtras() != null) {
	            String data = intent.getStringExtra("com.parse.Data");
	            if (data != null) {
	                try {
	                	// The cast requires the application class to be TownsquareEvents; any
	                	// other class throws ClassCastException, which the JSONException handler
	                	// does not catch.
	                	boolean isOnFriendFinderScreen = ((TownsquareEvents) context.getApplicationContext()).isOnFriendFinderScreen;
	        			JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
						String url = json.optString("url");
						System.out.println("PUSH RECEIVED");
						if (url.equals("app://friendfinder/message")) {
							if (!isOnFriendFinderScreen) {
								// The superclass handling is what posts the visible notification,
								// so it runs only when the user is not already on the
								// friend-finder screen.
								super.onPushReceive(context, intent);
							} else {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_RESP_MESSAGE);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								context.sendBroadcast(broadcastIntent);
							}						
						} else if (url.equals("app://friendfinder/allow")) {
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_RESP_ALLOW);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							context.sendBroadcast(broadcastIntent);
							// Unlike message pushes, allow pushes both notify the open screen and
							// post the standard notification.
							super.onPushReceive(context, intent);
						} else {
							super.onPushReceive(context, intent);
						}
						
						

					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
            }
        }
		

	}

}
