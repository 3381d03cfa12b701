/*
 * Binds a list of iCalendar events (biweekly VEvent objects) to list rows showing a title, a
 * location and a start–end date range. setData supplies the list, and getCount reports zero while
 * the list is null, so getView is only asked for positions inside it. Each optional field is
 * hidden when it is absent or empty. An arrow marks events that carry a URL.
 */
package com.quarotor.events.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import biweekly.component.VEvent;

import com.quarotor.events.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private List<VEvent> events = null;
	private ViewHolder mHolder = null;
	
	public CalendarAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		
	}

	public void setData(List<VEvent> details){
		events = details;
	}
	
	@Override
	public int getCount() {
		return events == null ? 0 : events.size();
	}

	@Override
	public Object getItem(int position) {
		return (events != null ? events.get(position) == null : false) ? null : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
		if (convertView == null) {
			// A new holder is tagged onto each inflated view and read back when that view is
			// recycled; mHolder only points at the holder of the row being drawn.
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_row_calendar, parent, false);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Look up the row's child views
		mHolder.title = (TextView) convertView.findViewById(R.id.title);
		mHolder.location = (TextView) convertView.findViewById(R.id.location);
		mHolder.date = (TextView) convertView.findViewById(R.id.date);
		mHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
		
		// The typeface is loaded from assets on every call; only the title uses it.
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Thin.ttf");
		mHolder.title.setTypeface(tf);
		
		if (events.get(position) != null){
			VEvent   event = events.get(position);
			
			// The arrow is shown only for events that have a URL property.
			if (event.getUrl() != null){
				mHolder.arrow.setVisibility(View.VISIBLE);
			} else {
				mHolder.arrow.setVisibility(View.GONE);
			}
			
			// The summary is shown only when the property exists and its value is not the empty
			// string; otherwise the title view is hidden.
			if (event.getSummary() != null && !event.getSummary().getValue().equals("")){
				mHolder.title.setVisibility(View.VISIBLE);				
				mHolder.title.setText(event.getSummary().getValue());				
			} else {
				mHolder.title.setVisibility(View.GONE);
			}
			
			if (event.getLocation() != null && !event.getLocation().getValue().equals("")){
				mHolder.location.setVisibility(View.VISIBLE);					
				mHolder.location.setText(event.getLocation().getValue());			
			} else {
				mHolder.location.setVisibility(View.GONE);
			}
			
			// The range is shown only when both the start and the end exist. Each is copied into a
			// Date through its millisecond time and formatted as month abbreviation, day, year and
			// 12-hour time, and the two are joined by " - ".
			if (event.getDateStart() != null && event.getDateEnd() != null){
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, y, h:mm a");
				
				Date fromDate = new Date();
				fromDate.setTime(event.getDateStart().getValue().getTime());
				String fromDateString = dateFormat.format(fromDate);
				
				Date toDate = new Date();
				toDate.setTime(event.getDateEnd().getValue().getTime());
				String toDateString = dateFormat.format(toDate);
				
				mHolder.date.setVisibility(View.VISIBLE);	
				mHolder.date.setText(fromDateString + " - " + toDateString);
			} else {
				mHolder.date.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	// storage for the icon and text labels
	private final class ViewHolder {
		ImageView arrow;
		TextView title;
		TextView location;
		TextView date;
	}
}
