/*
 * Feeds a list of shows to a ListView, one row per show, where the first row doubles as a header
 * that shows a featured image behind its date and time. setData supplies the shows and the image
 * URL; with no shows, a single placeholder row is produced instead. Each row formats the show's
 * start date and end time. When there is more than one show, each row also has schedule and alert
 * buttons; their clicks update the Show and then post a what = 1 message to BandScheduleFragment's
 * static handler. Because views are recycled between positions, getView undoes the header-only
 * styling on every other row.
 */
package com.quarotor.events.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.events.R;
import com.quarotor.events.fragment.BandScheduleFragment;
import com.quarotor.events.model.Show;
import com.quarotor.events.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BandScheduleAdapter extends BaseAdapter {
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private List<Show> shows = null;
	private ViewHolder mHolder = null;
	/**
	 * Image options: the section_load drawable stands in while loading, for an empty URI and on
	 * failure, and decoded bitmaps use RGB_565 at exact scale and are cached in memory and on
	 * disk.
	 */
	private DisplayImageOptions options;                                         
	/**
	 * Base URL of the header image; width and quality query parameters are appended to it when it
	 * is displayed on row 0.
	 */
	private String imageURL;
	
	public BandScheduleAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		
	    options = new DisplayImageOptions.Builder()
		    .showImageOnLoading(R.drawable.section_load)
		    .showImageForEmptyUri(R.drawable.section_load)
		    .showImageOnFail(R.drawable.section_load)
		    .cacheInMemory(true)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .imageScaleType(ImageScaleType.EXACTLY)
		    .cacheOnDisk(true)
		    .build();
	}

	/**
	 * Stores both references as given and does not notify the ListView, so the new data appears on
	 * the list's next redraw.
	 */
	public void setData(List<Show> details, String url){
		shows = details;
		imageURL = url;
	}
	
	@Override
	public int getCount() {
		// Reports one row when the list is null or empty so that getView can draw the no-shows
		// placeholder; an empty list gives a count of 1, and position 0 then takes the placeholder
		// branch.
		return (shows == null || shows.size() == 0) ? 1 : shows.size();
	}

	@Override
	public Object getItem(int position) {
		return (shows == null || shows.get(position) == null) ? null : shows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
		if (convertView == null) {
			// mHolder is a shared field reassigned on each call to the holder of the row being
			// drawn; the click listeners below capture show rather than mHolder, so later
			// reassignment does not affect them.
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_row_band_schedule, parent, false);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Look up the row's child views
		mHolder.bandScheduleView = (RelativeLayout) convertView.findViewById(R.id.bandScheduleView);
		mHolder.topBorder = convertView.findViewById(R.id.topBorder);
		mHolder.dateLabel = (TextView) convertView.findViewById(R.id.dateLabel);
		mHolder.timeLabel = (TextView) convertView.findViewById(R.id.timeLabel);
		mHolder.alertButton = (Button) convertView.findViewById(R.id.alertButton);
		mHolder.scheduleButton = (Button) convertView.findViewById(R.id.scheduleButton);
		mHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
		mHolder.textViewRowBg = (TextView) convertView.findViewById(R.id.textViewRowBg);
		
		// Both typefaces are loaded from the app's assets on every call, for every row.
		Typeface tf1 = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Thin.ttf");
		Typeface tf2 = Typeface.createFromAsset(mContext.getAssets(), "fonts/Tungsten_Book.otf");
		mHolder.dateLabel.setTypeface(tf1);
		mHolder.alertButton.setTypeface(tf2);
		mHolder.scheduleButton.setTypeface(tf2);
		
		// Load featured image for band page
		if (position == 0){
			// Only row 0 loads the featured image; every other row cancels and clears its image
			// further down.
			ImageLoader.getInstance().displayImage(imageURL + "?w=1242&q=80", mHolder.imageView, options);
		}
		
		if (shows!= null && shows.size() > 0) {
			// The position maps straight to the list index, because getCount equals shows.size()
			// whenever the list is non-empty.
			final Show show = shows.get(position);	
			
			// Parse and format date
			SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd");				
			SimpleDateFormat dateFormatTo = new SimpleDateFormat("EEEE,\nMMMM d");	
			Date fromDate = new Date();
			// If the start date does not parse as yyyy-MM-dd, fromDate keeps the current time, so
			// the label shows today's weekday and date, split over two lines by the newline in the
			// output pattern.
			try {
				fromDate = dateFormatFrom.parse(show.getDateStart());
			} catch (ParseException e) {
				e.printStackTrace();
			}	
			String day = dateFormatTo.format(fromDate);
			
			// Parse and format times			
			SimpleDateFormat dateFormatFrom1 = new SimpleDateFormat("HH:mm:ss");				
			SimpleDateFormat dateFormatTo1 = new SimpleDateFormat("h:mm a");	
			Date fromDate1 = new Date();
			// The end time is parsed as 24-hour HH:mm:ss and shown in 12-hour form, so 21:30:00
			// becomes 9:30 PM; on a parse failure the current time is shown instead.
			try {
				fromDate1 = dateFormatFrom1.parse(show.getTimeEnd());
			} catch (ParseException e) {
				e.printStackTrace();
			}	
			String timeEnd = dateFormatTo1.format(fromDate1);
			
			// populate View fields
			mHolder.dateLabel.setText(day);
			// The start time comes preformatted from Show, so only the end time is converted here;
			// the line reads start - end | venue.
			mHolder.timeLabel.setText(show.getFormattedTimeStart() + " - " + timeEnd + " | " + show.getVenueTitle());
			
			// Set schedule and alert button labels
			if (shows.size() > 1){
				mHolder.alertButton.setVisibility(View.VISIBLE);
				mHolder.scheduleButton.setVisibility(View.VISIBLE);
				
				if (show.isAddedToSchedule()){
					mHolder.scheduleButton.setText("ADDED TO SCHEDULE");
					mHolder.scheduleButton.setTextColor(Color.rgb(137, 137, 137)); 
					mHolder.scheduleButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.add_to_schedule_multiple_selected), null, null, null);
					// Each listener captures this row's final show, and a new listener replaces
					// the old one whenever the row is rebound, so a click always acts on the show
					// currently drawn.
					mHolder.scheduleButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {							
							show.removeFromSchedule(show.getId(), mContext);
							
							// Message.obtain takes a message from the global pool; what = 1 is the
							// only code this adapter sends, after every schedule or alert change.
							Message msg = Message.obtain();
				    		msg.what = 1;
				            BandScheduleFragment.handler.sendMessage(msg);		
						}
					});
				} else {
					mHolder.scheduleButton.setText("ADD TO SCHEDULE");
					mHolder.scheduleButton.setTextColor(mContext.getResources().getColor(R.color.highlight_color2));
					mHolder.scheduleButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.add_to_schedule_multiple), null, null, null);	
					mHolder.scheduleButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {							
							show.addToSchedule(show.getId(), mContext);
							
							Message msg = Message.obtain();
				    		msg.what = 1;
				            BandScheduleFragment.handler.sendMessage(msg);		
						}
					});
				}
				
				if (show.isAlertSet()){
					mHolder.alertButton.setText("ALERT SET");
					mHolder.alertButton.setTextColor(Color.rgb(137, 137, 137)); 
					mHolder.alertButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.set_alert_multiple_selected), null, null, null);	
					mHolder.alertButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {							
							show.removeAlert(show.getId(), mContext);
							
							Message msg = Message.obtain();
				    		msg.what = 1;
				            BandScheduleFragment.handler.sendMessage(msg);
						}
					});
				} else {	
					mHolder.alertButton.setText("SET ALERT");
					mHolder.alertButton.setTextColor(mContext.getResources().getColor(R.color.highlight_color1));
					mHolder.alertButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.set_alert_multiple), null, null, null);	
					mHolder.alertButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							
							// Setting an alert goes through a chooser dialog of lead times, while
							// removing one, above, happens on a single tap.
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle(R.string.set_alert);			
		
							CharSequence[] items = new CharSequence[]{"5 minutes", "10 minutes", "15 minutes", "30 minutes", "60 minutes"};		
		
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									// Maps the tapped index to a lead time in the order of the
									// items array, so index 3 gives 30 minutes; with five items
									// only indices 0 to 4 can arrive.
									int minutes = 0;
									switch (item){
									case 0:
										minutes = 5;
										break;
									case 1:
										minutes = 10;
										break;
									case 2:
										minutes = 15;
										break;
									case 3:
										minutes = 30;
										break;
									case 4:
										minutes = 60;
										break;
									default:
										break;
									}
									show.setAlert(show.getId(), minutes, mContext);
									
									Message msg = Message.obtain();
						    		msg.what = 1;
						            BandScheduleFragment.handler.sendMessage(msg);
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
					       
						}
					});
				}
			} else {
				mHolder.alertButton.setVisibility(View.GONE);
				mHolder.scheduleButton.setVisibility(View.GONE);
			}
		} else {
			// populate View fields
			mHolder.dateLabel.setText("No shows\nscheduled yet.");
			mHolder.timeLabel.setText("Please check back soon.");
			mHolder.alertButton.setVisibility(View.GONE);
			mHolder.scheduleButton.setVisibility(View.GONE);
		}
		
		// Header styling: no top border, the header background, height and date padding. Other rows
		// reverse all of these and drop the image, because recycled views may have been the header.
		if (position == 0){
			// Header row: the top border is hidden and the background text view is shown.
			mHolder.topBorder.setVisibility(View.GONE);
			mHolder.textViewRowBg.setVisibility(View.VISIBLE);
			
			// Set first row height in dp
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			if (params != null){
				// The header height is fixed at 349.83 dp converted to pixels; if the view has no
				// layout params yet, this step is skipped.
				params.height = Utility.pixelsFromDP(mContext, 349.83f);
				convertView.setLayoutParams(params);
			}
			// A top padding of 126.5 dp pushes the date label down into the header.
			mHolder.dateLabel.setPadding(0, Utility.pixelsFromDP(mContext, 126.5f), 0, 0);
			
		} else {
			mHolder.topBorder.setVisibility(View.VISIBLE);
			mHolder.textViewRowBg.setVisibility(View.GONE);

			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			if (params != null){
				// Restores the wrap-content height and zero padding in case this recycled view was
				// previously the header.
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				convertView.setLayoutParams(params);
			}
			mHolder.dateLabel.setPadding(0, 0, 0, 0);
			// Cancels any pending header image load, so it cannot land on this view after it has
			// become a normal row.
			ImageLoader.getInstance().cancelDisplayTask(mHolder.imageView);
			mHolder.imageView.setImageDrawable(null);
		}
		
		// Stripe rows
		if (position > 0){
			// Rows from 1 onward alternate colours: position 2 gets #1c1c1c and position 3 gets
			// #252525. Row 0 is not given a stripe colour.
			if (position % 2 == 0)
				mHolder.bandScheduleView.setBackgroundColor(Color.parseColor("#1c1c1c"));
			else
				mHolder.bandScheduleView.setBackgroundColor(Color.parseColor("#252525"));
		}

		return convertView;
	}

	// storage for the row's views
	private final class ViewHolder {
		RelativeLayout bandScheduleView;
		View topBorder;
		TextView dateLabel;
		TextView timeLabel;
		Button alertButton;
		Button scheduleButton;
		ImageView imageView;
		TextView textViewRowBg;
	}
}
