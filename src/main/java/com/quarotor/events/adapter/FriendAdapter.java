/*
 * Feeds a friend list with one row per stored Friend, plus a trailing row that invites more
 * friends. setData supplies the friends, the unread message objects, the named landmark polygons
 * and the map center. getView then picks a row state from three location-permission flags, counts
 * unread messages per friend and labels online friends by landmark or by distance from the center.
 * Row buttons report clicks by writing the friend's id (and, for chat, the name) into static
 * fields of FriendFinderFragment before sending a Message to its static handler. The
 * "locationSharing" preference decides whether friend locations are shown and whether chat stays
 * usable.
 */
package com.quarotor.events.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.PolyUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseObject;
import com.quarotor.events.R;
import com.quarotor.events.application.TownsquareEvents;
import com.quarotor.events.fragment.FriendFinderFragment;
import com.quarotor.events.model.Friend;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FriendAdapter extends BaseAdapter {

    private Context mContext = null;
    private LayoutInflater mInflater = null;

    /**
     * Stays null until setData receives a non-empty result, so the list shows only the invite row
     * until then.
     */
    private RealmResults<Friend> friendsData = null;
	/**
	 * Scanned on every friend row to count messages whose "fromUserid" matches that friend.
	 */
	private List<ParseObject> friendsMessagesArray = new ArrayList<ParseObject>();
	/**
	 * Each map ties a landmark name to its polygon, and a friend inside a polygon is labelled "@ "
	 * plus that name.
	 */
	private List<Map<String, Polygon>> mapLandmarkArray = new ArrayList<Map<String, Polygon>>();
	/**
	 * Reference point for the festival-grounds distance test; it is read only for friends that are
	 * online with sharing allowed.
	 */
	private LatLng mapCenter;

    /**
     * Replaced at the start of every getView call, so it only describes the row being built in
     * that call.
     */
    private ViewHolder mHolder = null;

    private DisplayImageOptions options;
    private SharedPreferences mPrefs;

    private final class ViewHolder {
        ImageView profilePhoto;
        TextView name;
        ImageButton chatButton;
        Button friendPermissionButton;
        Button messageAlertButton;
        TextView location;
    }

    public FriendAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPrefs = context.getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);

        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.com_facebook_profile_picture_blank_square)
        .showImageForEmptyUri(R.drawable.com_facebook_profile_picture_blank_square)
        .showImageOnFail(R.drawable.com_facebook_profile_picture_blank_square)
        .cacheInMemory(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .cacheOnDisk(true)
        .build();
    }

	/**
	 * Each argument replaces the stored value only when it is non-empty (or, for the center,
	 * non-null), so passing an empty list keeps the previous data rather than clearing it.
	 */
	public void setData(RealmResults<Friend> details, List<ParseObject> messages, List<Map<String, Polygon>> landmarks, LatLng center) {
		if(details.size() > 0) {
			friendsData = details;
		}
		if(messages.size() > 0) {
			friendsMessagesArray = messages;
		}
		if(landmarks.size() > 0) {
			mapLandmarkArray = landmarks;
		}
		if(center != null) {
			mapCenter = center;
		}
	}

    @Override
    public int getCount() {
        // One extra position is always reserved for the invite row, so a null friend list still
        // yields a count of 1.
        if(friendsData == null) {
            return 1;
        } else {
            return friendsData.size() + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        if(friendsData != null && position < friendsData.size() && friendsData.get(position) != null) {
            return friendsData.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The invite row gets the fixed id 99999; with 3 friends, positions 0 to 2 return their
        // position and position 3 returns 99999, and with no friends every position returns 99999.
        if(friendsData == null || friendsData.size() == 0 || (friendsData != null && position == friendsData.size() + 0 && position != 0)) {
            return 99999;
        } else {
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder and a freshly inflated row are made on every call, and convertView is
        // never reused, so typeface, alpha and visibility set for one friend cannot carry over to
        // another row.
        mHolder = new ViewHolder();

		View newView;

        // True only when friends exist and the position is not the trailing index; with 3 friends,
        // positions 0 to 2 become friend rows and position 3 becomes the invite row.
        if(friendsData != null && friendsData.size() != 0 && (friendsData == null || (position != friendsData.size() + 0) || position == 0)) {
			newView = mInflater.inflate(R.layout.list_row_friend, parent, false);

            mHolder.profilePhoto = (ImageView) newView.findViewById(R.id.profilePhoto);
            mHolder.name = (TextView) newView.findViewById(R.id.name);
			mHolder.location = (TextView) newView.findViewById(R.id.location);
            mHolder.chatButton = (ImageButton) newView.findViewById(R.id.chatButton);
			mHolder.friendPermissionButton = (Button) newView.findViewById(R.id.friendPermissionButton);
			mHolder.messageAlertButton = (Button) newView.findViewById(R.id.messageAlertButton);

        } else {
			// last row invites more friends
			newView = mInflater.inflate(R.layout.list_row_invite_friends, parent, false);
        }

        // set the view holder
        newView.setTag(mHolder);

        // Same test as above, so only friend rows are bound to data and the invite layout keeps
        // its inflated content.
        if(friendsData != null && friendsData.size() != 0 && (friendsData == null || (position != friendsData.size() + 0) || position == 0)) {

			final Friend friend = friendsData.get(position);

			if(friend != null) {
				if(mHolder.profilePhoto != null) {
					// Builds a 224x224 square profile picture request from the application's Graph
					// base URL and the friend's Facebook id.
					String imageURL = ((TownsquareEvents)mContext.getApplicationContext()).facebookGraphUrl + friend.getFacebookId() + "/picture?redirect=true&height=224&width=224&type=square";
	                ImageLoader.getInstance().displayImage(imageURL, mHolder.profilePhoto, options);
				}

				if(mHolder.name != null) {
					mHolder.name.setText(friend.getName());
					mHolder.name.setTextColor(Color.LTGRAY);
				}

				if(mHolder.chatButton != null) {
					mHolder.chatButton.setTag(position);
				}

				if(mHolder.location != null) {
					mHolder.location.setTextColor(Color.DKGRAY);
				}

				if(mHolder.messageAlertButton != null) {
					mHolder.messageAlertButton.setTag(position);
				}

				if(mHolder.friendPermissionButton != null) {
					mHolder.friendPermissionButton.setTag(position);
				}

				// Four states from the flags: the friend cannot see my location (ALLOW), the
				// friend can but does not share back (PENDING), the friend shares with me but has
				// sharing off (Offline), or the friend shares fully (chat and location).
				if(!friend.isAbleToSeeMyLocation()) {
					mHolder.chatButton.setVisibility(View.GONE);
					mHolder.friendPermissionButton.setVisibility(View.VISIBLE);
					mHolder.friendPermissionButton.setEnabled(true);
					mHolder.friendPermissionButton.setText("ALLOW");
					mHolder.friendPermissionButton.setAlpha(1);
					mHolder.friendPermissionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping ALLOW stores the friend id in the fragment's static field
							// and then sends message code 1 to its handler.
							Message msg = Message.obtain();
							FriendFinderFragment.friendId = friend.getFacebookId();
							msg.what = 1;
							FriendFinderFragment.handler.sendMessage(msg);
						}
					});

				} else if(friend.isAbleToSeeMyLocation() && !friend.isSharingLocationWithMe()) {
					mHolder.chatButton.setVisibility(View.GONE);
					mHolder.friendPermissionButton.setVisibility(View.VISIBLE);
					mHolder.friendPermissionButton.setEnabled(false);
					mHolder.friendPermissionButton.setText("PENDING");
					mHolder.friendPermissionButton.setAlpha(0.55f);

				} else if(friend.isAbleToSeeMyLocation() && friend.isSharingLocationWithMe() && !friend.isSharingLocation()) {

					mHolder.friendPermissionButton.setVisibility(View.GONE);
					mHolder.chatButton.setVisibility(View.VISIBLE);
					mHolder.chatButton.setEnabled(false);

					mHolder.name.setTextColor(Color.LTGRAY);
					mHolder.name.setTypeface(null, Typeface.ITALIC);
					mHolder.profilePhoto.setAlpha(0.75f);
					mHolder.location.setTextColor(Color.DKGRAY);
					mHolder.location.setTypeface(null, Typeface.ITALIC);
					mHolder.location.setText("Offline");

				} else if(friend.isAbleToSeeMyLocation() && friend.isSharingLocationWithMe() && friend.isSharingLocation()) {
					mHolder.friendPermissionButton.setVisibility(View.GONE);
					mHolder.chatButton.setVisibility(View.VISIBLE);
					mHolder.chatButton.setEnabled(true);
					// Chat stores both the id and the name before sending code 2, so the handler
					// receives them through the static fields.
					mHolder.chatButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Message msg = Message.obtain();

							FriendFinderFragment.friendId = friend.getFacebookId();
							FriendFinderFragment.friendName = friend.getName();

							msg.what = 2;
							FriendFinderFragment.handler.sendMessage(msg);
						}
					});

					// handle alerts
					int count = 0;

					// count unread messages from this friend
					for(ParseObject message : friendsMessagesArray) {
						String fromFriendId = message.getString("fromUserid");
						// Only messages from this friend's Facebook id count; for example, three
						// messages with two from this friend give a count of 2.
						if(fromFriendId.equals(friend.getFacebookId())) count++;
					}

					// A non-zero count shows the number on the alert badge and swaps the chat icon
					// to its new-message drawable, while zero hides the badge and restores the
					// plain icon.
					if (count > 0) {
						// show button for alerts
						mHolder.messageAlertButton.setText(String.valueOf(count));
						mHolder.messageAlertButton.setVisibility(View.VISIBLE);

						// show alert image instead
						mHolder.chatButton.setBackgroundResource(R.drawable.chat_new);
					} else {
						// hide button for alerts
						mHolder.messageAlertButton.setText("0");
						mHolder.messageAlertButton.setVisibility(View.GONE);

						// show original image
						mHolder.chatButton.setBackgroundResource(R.drawable.chat);
					}

					// A missing "locationSharing" key counts as sharing on, so only an explicit
					// false hides online friends' locations.
					if(friend.isOnline() && (!mPrefs.contains("locationSharing") || mPrefs.getBoolean("locationSharing", false))) {
						String statusLabel = "Unknown";

						double lat = friend.getLatitude();
						double lng = friend.getLongitude();
						LatLng latLng = new LatLng(lat, lng);

						// Location.distanceBetween writes the distance in meters into distance[0];
						// a friend 900 m from the center gets "@ Festival Grounds".
						float[] distance = new float[1];
						Location.distanceBetween(latLng.latitude, latLng.longitude,
								mapCenter.latitude, mapCenter.longitude, distance);

						if (distance[0] < 1610) { // meters, about one mile
							statusLabel = "@ Festival Grounds";
						}

						// Landmarks are tested after the distance check and override its label;
						// when polygons overlap, the last match in iteration order wins because
						// the loop never stops early.
						for(Map landmarkData : mapLandmarkArray) {
							Iterator landmarkNames = landmarkData.keySet().iterator();

							while(landmarkNames.hasNext()) {
								String pointName = (String) landmarkNames.next();
								Polygon pointPoly = (Polygon) landmarkData.get(pointName);

								// The point-in-polygon test runs with geodesic set to false.
								if (PolyUtil.containsLocation(latLng, pointPoly.getPoints(), false)) {
									statusLabel = "@ " + pointName;
								}
							}
						}

						mHolder.name.setTextColor(Color.parseColor("#ffffff"));
						mHolder.name.setTypeface(null, Typeface.BOLD);
						mHolder.profilePhoto.setAlpha(1f);
						mHolder.location.setTextColor(Color.LTGRAY);
						mHolder.location.setTypeface(null, Typeface.NORMAL);
						mHolder.location.setText(statusLabel);

					} else {
						mHolder.name.setTextColor(Color.LTGRAY);
						mHolder.name.setTypeface(null, Typeface.ITALIC);
						mHolder.profilePhoto.setAlpha(0.75f);
						mHolder.location.setTextColor(Color.DKGRAY);
						mHolder.location.setTypeface(null, Typeface.ITALIC);
						mHolder.location.setText("Offline");
					}
				}
			}



			// menu setting for locationSharing
			if(mPrefs.contains("locationSharing") && !mPrefs.getBoolean("locationSharing", false)) {
				// An explicit false preference disables and fades chat on every friend row, after
				// the state branches above have run.
				mHolder.chatButton.setEnabled(false);
				mHolder.chatButton.setAlpha(0.35f);
			} else {
				mHolder.chatButton.setAlpha(1.0f);
			}

        }

        return newView;
    }
}
