/*
 * Feeds a list with one row per received beacon alert, showing its title, message, date and an
 * image. The image is the first Realm sponsorship with location "alerts" whose name equals the
 * alert's category, loaded by URL. Without such a sponsorship, a drawable named after the category
 * is used. An empty or unset list yields one placeholder row. setData must supply an open Realm
 * before rows are drawn for a non-empty list.
 */
package com.quarotor.events.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.events.R;
import com.quarotor.events.model.BeaconAlertReceived;
import com.quarotor.events.model.Sponsorship;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * This is the adapter used to display the alerts received.
 * 
 */
public class AlertAdapter extends BaseAdapter {
	
	private Context	mContext;
	private LayoutInflater mInflater = null;
	private List<BeaconAlertReceived> alerts = null;
	private List<Sponsorship> sponsorship = null;
	/**
	 * Abbreviated month, day of month and 12-hour time with an AM/PM marker.
	 */
	private static final String dateFormat = "MMM d, h:mma";
	private Realm realm;
	
	/**
	 * Reassigned on every getView call to the holder of the row being filled.
	 */
	private ViewHolder mHolder = null;

	/* Categories
	 * Announcement
	 * Contest
	 * Deals
	 * Drink
	 * Food
	 * News
	 * Performance
	 */
	public AlertAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true)
		.build();
	}
	
	// Populate adapter with details
	public void setData(List<BeaconAlertReceived> details, Realm realm) {
		alerts = details;
		// getView queries this Realm for each row, so it must stay open while the list is shown.
		this.realm = realm;
	}
	
	@Override
	public int getCount() {
		// Never fewer than one row, so the placeholder can appear. For example, 0 alerts give 1
		// row and 3 alerts give 3.
		return alerts != null && alerts.size() != 0 ? alerts.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		return alerts!=null && alerts.get(position)!=null ? alerts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		// A new row is inflated only when no recycled view is offered. Recycled rows carry their
		// holder in the tag.
		if ( vi == null ) {
			mHolder = new ViewHolder();
			vi = mInflater.inflate(R.layout.list_row_alert, parent, false);
			vi.setTag(mHolder);
		} else {
			mHolder = (ViewHolder)vi.getTag();
		}
		
		mHolder.alertImage = (ImageView)vi.findViewById(R.id.alertImage);
		mHolder.alertTitle = (TextView)vi.findViewById(R.id.alertTitle);
		mHolder.alertMessage = (TextView)vi.findViewById(R.id.alertMessage);
		mHolder.alertDate = (TextView)vi.findViewById(R.id.alertDate);
		
		// The typeface is loaded from assets each time a row is filled.
		Typeface tf = Typeface.createFromAsset( mContext.getAssets(), "fonts/Roboto_Thin.ttf" );
		mHolder.alertTitle.setTypeface(tf);
		mHolder.alertMessage.setTypeface(tf);
		mHolder.alertDate.setTypeface(tf);
		
		if(alerts != null && alerts.size() > 0) {
			BeaconAlertReceived alert = alerts.get(position);
	
			if(alert != null) {
				mHolder.alertTitle.setText(alert.getTitle());
				mHolder.alertMessage.setText(alert.getMessage());
				
				
				// Uses the default locale. The millisecond timestamp goes through a Calendar, and
				// the result is shown in parentheses.
				SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);  
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(alert.getDate());
				String formattedDate = formatter.format(calendar.getTime());
				mHolder.alertDate.setText("(" + formattedDate + ")");
				
				// Exact match on the category name, repeated for every row drawn.
				RealmResults<Sponsorship> sponsorship = realm.where(Sponsorship.class).equalTo("location", "alerts").equalTo("name", alert.getCategory()).findAll();
				if(sponsorship.size() > 0) {
					Sponsorship sponsor = sponsorship.first();

					// Add image
					if(!sponsor.getImage().equals("")) {
						ImageLoader.getInstance().displayImage(sponsor.getImage(), mHolder.alertImage, options);
					} else {
						// Cleared so a recycled row doesn't keep the previous alert's image.
						mHolder.alertImage.setImageDrawable(null);
					}
				}
				else {
					String alertImage = determineAlertImage(alert.getCategory());
					// Turns the drawable name into a resource id at runtime. For example, category
					// "Food" maps to "food_alert". getIdentifier returns 0 if no such drawable
					// exists.
					int resId = mContext.getResources().getIdentifier(alertImage, "drawable", mContext.getPackageName());
					mHolder.alertImage.setImageResource(resId);	
					
				}
			}
		}
		else { // No alerts so place holder image & text
			mHolder.alertTitle.setText(mContext.getResources().getString(R.string.location_alerts_placeholder_title));
			mHolder.alertMessage.setText(mContext.getResources().getString(R.string.location_alerts_placeholder_message));
			mHolder.alertDate.setText("");
			
			// An empty category falls through to "general_alert".
			String alertImage = determineAlertImage("");
			int resId = mContext.getResources().getIdentifier(alertImage, "drawable", mContext.getPackageName());
			mHolder.alertImage.setImageResource(resId);
		}
		
		
		
		return vi;
	}
	
	
private String determineAlertImage(String category) {
		
		// Compares in lower case, so "NEWS" gives "news_alert". Any category not listed, such as
		// "Music", gives "general_alert".
		return (category.toLowerCase().equals("news") ? "news_alert" : (
				category.toLowerCase().equals("deals") ? "deals_alert" : (
				category.toLowerCase().equals("food") ? "food_alert" : (
				category.toLowerCase().equals("drink") ? "drink_alert" : (
				category.toLowerCase().equals("contest") ? "contest_alert" : (
				category.toLowerCase().equals("announcement") ? "announcement_alert" : (
				category.toLowerCase().equals("performance") ? "performance_alert" : "general_alert")))))));
	}
	
	/**
	 * Stored as the row's tag, so a recycled row gets its holder back.
	 */
	private final class ViewHolder {
		ImageView alertImage;
		TextView alertTitle;
		TextView alertMessage;
		TextView alertDate;
	}
	
	/**
	 * Built in the constructor, with caching in memory and on disk and RGB_565 decoding, for
	 * sponsor images.
	 */
	DisplayImageOptions options;
	
}
