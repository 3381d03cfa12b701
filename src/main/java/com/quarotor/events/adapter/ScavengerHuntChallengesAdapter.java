/*
 * Backs a list that shows one header row followed by one row per scavenger hunt challenge.
 * Position 0 maps to the header and position n to list entry n-1. The header's info button posts a
 * message to the challenges fragment's static handler. The header title depends on the count
 * passed to setData, not on the list size. Every getView call inflates a fresh view, choosing an
 * active or a disabled layout from the challenge's isActive flag.
 */
package com.quarotor.events.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.events.R;
import com.quarotor.events.fragment.ScavengerHuntChallengesFragment;
import com.quarotor.events.model.ScavengerHuntChallenge;

import java.util.List;

public class ScavengerHuntChallengesAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater=null;
	/**
	 * The loading drawable is shown while an image loads, for an empty URI and on failure. Bitmaps
	 * are decoded as RGB_565 (two bytes per pixel), scaled exactly to the target and cached in
	 * memory and on disk.
	 */
	DisplayImageOptions options;
	private List<ScavengerHuntChallenge> challenges = null;
	private int challengesCount = 0;

	private ViewHolder mHolder = null;

	public ScavengerHuntChallengesAdapter(Context c) {
		super();

		this.mContext = c;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.home_load) // resource or drawable
		.showImageForEmptyUri(R.drawable.home_load) // resource or drawable
		.showImageOnFail(R.drawable.home_load) // resource or drawable
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true)
		.build();
	}

	/*
	 * METHOD setData
	 * Function : set source data
	 */
	public void setData(List<ScavengerHuntChallenge> details,int count){

		this.challenges = details;
		// The count sets only the header title: Events when it is above zero, No Events otherwise.
		// The number of rows still comes from the list size.
		this.challengesCount = count;
	}

	/*
	 * METHOD getCount
	 * Function : will return size of source data plus the header row
	 */
	public int getCount() {
		// A null list gives zero rows, so the header does not appear either; a list of three gives
		// four rows, positions 0 to 3.
		return challenges==null?0:challenges.size()+1;
	}

	/*
	 * METHOD getItem
	 * Function : always returns null, rows are not exposed as items
	 */
	public Object getItem(int position) {

		// Both branches of the conditional yield null, so every call returns null; when the list
		// is not null, the list lookup still runs first.
		return challenges==null||challenges.get(position)==null?null:null;
	}

	public long getItemId(int position) {
		return position;
	}

	/*
	 * METHOD getView
	 * Function : list row cell view
	 */	
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each branch overwrites convertView with a fresh inflation, so a recycled view of the
		// other layout type is never reused for a row.
		mHolder = new ViewHolder();
		Typeface tf;
		Typeface tfPoints;

		// Header
		if(position==0){
				convertView = mInflater.inflate(R.layout.list_row_challenge_header, parent, false);
				mHolder.infoButton = (Button)convertView.findViewById(R.id.infoButton);
				mHolder.infoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Message msg = Message.obtain();
						msg.what = 1;
						// Sent with what = 1 through the fragment's static handler, so that
						// handler must already exist by the time the header is tapped.
						ScavengerHuntChallengesFragment.handler.sendMessage(msg);
					}
				});
				mHolder.titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
				tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Thin.ttf");
				mHolder.titleTextView.setTypeface(tf);
							
				if(challengesCount>0){
					mHolder.titleTextView.setText("Events");
				}else{
					mHolder.titleTextView.setText("No Events");	
				}
				
			}
			// Normal row
			else{

				// Get challenge for current position index
				ScavengerHuntChallenge challenge =null;

				// Position 1 maps to list index 0. When that entry is null, neither branch
				// inflates, and the passed convertView is tagged and returned unchanged.
				if(challenges.get(position-1)!=null){

					challenge = challenges.get(position-1);

					// Active list row
					if(challenge.isActive()){

						convertView = mInflater.inflate(R.layout.list_row_challenge, parent, false);
						mHolder.titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
						mHolder.titleTextView.setText(challenge.getChallengeTitle());
						mHolder.pointsTextView = (TextView)convertView.findViewById(R.id.pointsTextView);
						mHolder.pointsTextView.setText(String.valueOf(challenge.getPoints()));
						tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Regular.ttf");
						tfPoints = Typeface.createFromAsset(mContext.getAssets(), "fonts/Tungsten_Semibold.otf");
						mHolder.titleTextView.setTypeface(tf);
						mHolder.pointsTextView.setTypeface(tfPoints);

					}else { // Disabled list row

						// The disabled layout has a subtitle view as well; it is looked up and
						// kept in the holder but is given no text here.
						convertView = mInflater.inflate(R.layout.list_row_challenge_disabled, parent, false);

						mHolder.titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
						mHolder.titleTextView.setText(challenge.getChallengeTitle());
						mHolder.subTitleTextView = (TextView)convertView.findViewById(R.id.subTitleTextView);
						mHolder.pointsTextView = (TextView)convertView.findViewById(R.id.pointsTextView);
						mHolder.pointsTextView.setText(String.valueOf(challenge.getPoints()));
						tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Regular.ttf");
						tfPoints = Typeface.createFromAsset(mContext.getAssets(), "fonts/Tungsten_Semibold.otf");
						mHolder.titleTextView.setTypeface(tf);
						mHolder.pointsTextView.setTypeface(tfPoints);
					}
				}
			}

			convertView.setTag(mHolder);

			return convertView;
	}

	private final class ViewHolder 
	{

		TextView titleTextView;
		TextView subTitleTextView;
		TextView pointsTextView;
		Button infoButton;
		ImageView arrow;

	}

}
