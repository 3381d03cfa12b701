/*
 * Fills a search result list with one row per artist, showing the artist's title and image and a
 * line listing that artist's shows. For each row, getView opens the default Realm and queries the
 * shows in two groups: those whose start time begins with 00 through 05, and all others. It merges
 * the groups, sorts them by start date, builds the text and closes the Realm. Row views are
 * recycled through a holder stored as the view's tag.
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
import com.quarotor.events.model.Artist;
import com.quarotor.events.model.Show;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SearchAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater=null;
	DisplayImageOptions options;
	private List<Artist> artists = null;

	private ViewHolder mHolder = null;

	public SearchAdapter(Context c) {
		super();

		this.mContext = c;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The same placeholder drawable is used while loading, for an empty URI and on failure;
		// bitmaps are RGB_565, scaled exactly and cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.section_load) // resource or drawable
		.showImageForEmptyUri(R.drawable.section_load) // resource or drawable
		.showImageOnFail(R.drawable.section_load) // resource or drawable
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
	public void setData(List<Artist> details){

		this.artists = details;
	}



	/*
	 * METHOD getCount
	 * Function : will return size of source data
	 */
	public int getCount() {
		return artists==null?0:artists.size();
	}

	/*
	 * METHOD getItem
	 * Function : will return single data(artist object) related to 'position'
	 */
	public Object getItem(int position) {

		return artists==null||artists.get(position)==null?null:artists.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/*
	 * METHOD getView
	 * Function : list row cell view
	 */	
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view gets a new holder as its tag, while a recycled view reuses its holder; the
		// three child views are looked up again below on every call.
		if (convertView == null) { 
				
				mHolder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.list_row_search, parent, false);
				convertView.setTag(mHolder);
				
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
		mHolder.bandImageView = (ImageView) convertView.findViewById(R.id.bandImageView);
		mHolder.bandTitle = (TextView) convertView.findViewById(R.id.bandTitle);
		mHolder.whenWhereTitle = (TextView) convertView.findViewById(R.id.whenAndWhereLabel);

		Typeface tf;
		tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Regular.ttf");
		mHolder.bandTitle.setTypeface(tf);
		
		Artist artist = artists.get(position);
		

		if(artists!=null){
			mHolder.bandTitle.setText(artist.getTitle());
			
			// The image URL is the artist's generic URL with a fixed query string appended; the
			// loader shows the placeholder until the image arrives.
			ImageLoader.getInstance().displayImage(artist.getGenericImageURL()+"?w=1242&h=583&a=t&q=80", mHolder.bandImageView,options);
		}
		
		
		String whenAndWhereString = "";
		
		// SHOWS
		Realm realm = Realm.getDefaultInstance();
		// Realm's not() negates only the next condition, and the conditions are joined by AND. So
		// this keeps the artist's shows whose timeStart begins with none of 00 to 05, sorted
		// ascending by dateStart and then timeStart.
		RealmResults<Show> shows = realm.where(Show.class)
		.equalTo("artistId", artist.getId())
		.not().beginsWith("timeStart", "00").not()
		.beginsWith("timeStart", "01").not()
		.beginsWith("timeStart", "02").not()
		.beginsWith("timeStart", "03").not()
		.beginsWith("timeStart", "04").not()
		.beginsWith("timeStart", "05")
		.findAll();
		String[] sortFields = {"dateStart","timeStart"};
		boolean[] sortOrder = {true,true};
		shows.sort(sortFields, sortOrder);
	
	
	// MIDNIGHT SHOWS
		RealmQuery<Show> exceptionShows = realm.where(Show.class);
		exceptionShows.equalTo("artistId",artist.getId());
		// The complementary group holds the same artist's shows starting at 00 through 05. These
		// are OR-ed inside one group so that the artistId condition applies to all of them.
		exceptionShows.beginGroup()
		.beginsWith("timeStart","00").or()
		.beginsWith("timeStart","01").or()
		.beginsWith("timeStart","02").or()
		.beginsWith("timeStart","03").or()
		.beginsWith("timeStart","04").or()
		.beginsWith("timeStart","05")
		.endGroup();
		RealmResults<Show> result = exceptionShows.findAll();
		result.sort(sortFields, sortOrder);
	
	
	// MERGE
	
		ArrayList<Show> allShowsByDateArray = new ArrayList<Show>();
		for (Show show : shows) {
			allShowsByDateArray.add(show);
		}
	
		for (Show exceptionShow : result) {
			allShowsByDateArray.add(exceptionShow);
		}
	
		// Collections.sort is stable and compares dateStart only, so within one date the daytime
		// shows stay ahead of the early-morning ones. For example, a 22:00 show and a 01:00 show
		// with the same dateStart stay in that order.
		Collections.sort(allShowsByDateArray,new CustomComparator());
		// allShowsByDateArray now contains all shows sorted according to their dateStart value
	
	
		SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd");
		// EEEE formats the full weekday name in the default locale, so each entry reads weekday,
		// formatted start time, then venue title.
		SimpleDateFormat dateFormatTo = new SimpleDateFormat("EEEE");
		
		for (int i = 0 ; i < allShowsByDateArray.size() ; i++) {
			Show show = allShowsByDateArray.get(i);
			Date fromDate = new Date();
			
			try {
				// If dateStart does not parse, fromDate keeps the current time and the entry shows
				// today's weekday.
				fromDate = dateFormatFrom.parse(show.getDateStart());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String newDate = dateFormatTo.format(fromDate);
			
			whenAndWhereString += newDate + " " + show.getFormattedTimeStart() + " " + show.getVenueTitle();
			
			// A separator follows every entry but the last: three shows give two commas, and one
			// show gives none.
			if (allShowsByDateArray.size() > 1 && i != allShowsByDateArray.size() - 1) {
				whenAndWhereString += ", ";
			}
		}
	
	
		mHolder.whenWhereTitle.setText(whenAndWhereString);
		
		realm.close();

		return convertView;
	}

	public class CustomComparator implements Comparator<Show> {
		@Override
		public int compare(Show o1, Show o2) {
			return o1.getDateStart().compareTo(o2.getDateStart());
		}
	}

	

	
	private final class ViewHolder 
	{
		ImageView bandImageView;
		TextView bandTitle;
		TextView whenWhereTitle;
	}

}
