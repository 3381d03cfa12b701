/*
 * Feeds a sticky-header list of shows, each with a remove button, grouped under date headers. When
 * the show list is null or empty it falls back to a placeholder row followed by promo rows.
 * getCount, getView, getHeaderId and getHeaderView all branch on the same show-list test. In promo
 * mode position 0 is the placeholder and position n shows promo n-1 under one shared heading.
 * Removing a show calls Show.removeFromSchedule and posts message 1 to MyScheduleFragment.handler.
 */
package com.quarotor.events.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.events.R;
import com.quarotor.events.fragment.MyScheduleFragment;
import com.quarotor.events.model.LineupPromo;
import com.quarotor.events.model.Show;
import com.quarotor.events.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MyScheduleAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<Show> shows = null;
	private List<LineupPromo> lineupPromos = null;
	private ViewHolder mHolder = null;
	private HeaderViewHolder hHolder = null;
	/**
	 * Shared by every image load: section_load is shown while loading, for an empty URI and on
	 * failure, with memory and disk caching as RGB_565.
	 */
	DisplayImageOptions options;
	
	public MyScheduleAdapter(Context aContext) {
		mContext = aContext;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.section_load)
				.showImageForEmptyUri(R.drawable.section_load)
				.showImageOnFail(R.drawable.section_load)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true).build();
	}
	
	/**
	 * Stores both references as given and does not refresh the list itself.
	 */
	public void setData(List<Show> details, List<LineupPromo> aLineupPromoList) {
		shows = details;
		lineupPromos = aLineupPromoList;
	}
	
	@Override
	public int getCount() {
		int size = 0;
		// Example: 5 shows give 5; no shows with 2 promos give 3; no shows and a null promo list
		// give 0.
		if (shows != null && (shows.size() != 0)) size = shows.size();
		if (size == 0) {
			if (lineupPromos != null) size = lineupPromos.size() + 1;
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		// In promo mode this returns null.
		if (shows != null && ( (shows.size() != 0))) o = shows.get(position);
		return o;
    }

    @Override
    public long getItemId(int position) {
		return position;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// In promo mode a fresh view is always inflated, so a recycled view of the wrong layout is
		// never reused.
		if (convertView == null || (shows == null || (shows.size() == 0))) {
			mHolder = new ViewHolder();
			if (shows != null && shows.size() > 0) {
				convertView = mInflater.inflate(R.layout.list_row_lineup_whenwhere, parent, false);
			} else {
				if (position == 0) {
					convertView = mInflater.inflate(R.layout.list_row_placeholder, parent, false);
				} else {
					convertView = mInflater.inflate(R.layout.list_row_lineup, parent, false);
				}
			}
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		ViewGroup.LayoutParams params = convertView.getLayoutParams();
		if (params != null) {
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			float logicalDensity = mContext.getResources().getDisplayMetrics().density;
			float widthDp    = dm.widthPixels / logicalDensity ;

			// Row height scales with the screen width against a 375dp reference width
			int rowHeight;
			if (shows != null && shows.size() > 0) {
				// Example: a 414dp-wide screen gives 414*176 = 72864, then 72864/375 = 194dp by
				// integer division; the placeholder gives 414*250/375 = 276dp.
				rowHeight = (int)(widthDp * 176) / 375;
			} else {
				if (position == 0) {
					rowHeight = (int)(widthDp * 250) / 375;
				} else {
					rowHeight = (int)(widthDp * 176) / 375;
				}
			}
			// Converts the dp height to pixels with the device density.
			int pixels = (int)TypedValue.applyDimension(TypedValue
					.COMPLEX_UNIT_DIP, rowHeight, mContext.getResources()
					.getDisplayMetrics());
			params.height = pixels;
			convertView.setLayoutParams(params);
		}

		if (shows != null && shows.size() > 0) {
			mHolder.bandImageView = (ImageView) convertView.findViewById(R.id.bandImageView);
			mHolder.bandTitle = (TextView) convertView.findViewById(R.id.bandTitle);
			mHolder.whenLabel = (TextView) convertView.findViewById(R.id.whenLabel);
			// Each looked-up view is null-checked here, so a layout lacking an id skips that step
			// instead of failing. The time label always uses highlight_color2.
			if (mHolder.whenLabel != null) {
				mHolder.whenLabel.setTextColor(mContext.getResources().getColor(R.color.highlight_color2));
			}
			mHolder.whereLabel = (TextView) convertView.findViewById(R.id.whereLabel);
			// The view with the addButton id always acts as a remove button: fixed icon, the text
			// REMOVE, and a left padding computed by Utility.pixelsFromDP from 49.83.
			mHolder.removeButton = (Button) convertView.findViewById(R.id.addButton);
			if (mHolder.removeButton != null) {
				mHolder.removeButton.setTextColor(mContext.getResources().getColor(R.color.highlight_color1));
			}
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Light.ttf");
			if (mHolder.bandTitle != null) {
				mHolder.bandTitle.setTypeface(tf);
			}
			tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Tungsten_Medium.otf");
			if (mHolder.removeButton != null) {
				mHolder.removeButton.setTypeface(tf);
				mHolder.removeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.remove_from_schedule, 0 , 0 , 0);
				mHolder.removeButton.setText("REMOVE");
				mHolder.removeButton.setPadding(Utility.pixelsFromDP(mContext,49.83f),0,0,0);
			}

			final Show show = shows.get(position);

			if (show != null) {
				if (mHolder.bandTitle != null) {
					mHolder.bandTitle.setText(show.getArtistTitle());
				}
				if (mHolder.whenLabel != null) {
					mHolder.whenLabel.setText(show.getFormattedTimeStart());
				}
				if (mHolder.whereLabel != null) {
					mHolder.whereLabel.setText(show.getVenueTitle());
				}
				if (mHolder.removeButton != null) {
					mHolder.removeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The adapter leaves the row unchanged after the removal; the list
							// shows the result only once it is rebound.
							Show.removeFromSchedule(show.getId(), mContext);
							Message message = Message.obtain();
							message.what = 1;
							MyScheduleFragment.handler.sendMessage(message);
						}
					});
				}
				if (show.getArtist() != null) {
					ImageLoader.getInstance().displayImage(show.getArtist().getGenericImageURL() + "?w=1242&h=583&a=t&q=80", mHolder.bandImageView, options);
				}
			}
		} else {
			if (position == 0) {
				mHolder.bandImageView = (ImageView) convertView.findViewById(R.id.placeholderImageView);
				mHolder.bandTitle = (TextView) convertView.findViewById(R.id.placeholderTitle);
			} else {
				mHolder.bandImageView = (ImageView) convertView.findViewById(R.id.bandImageView);
				mHolder.bandTitle = (TextView) convertView.findViewById(R.id.bandTitle);
			}
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Light.ttf");
			if (mHolder.bandTitle != null) {
				mHolder.bandTitle.setTypeface(tf);
			}
			// Placeholder row 0 keeps its layout's content; row n reads promo n-1.
			if (position > 0) {
				LineupPromo aLineupPromo = lineupPromos.get(position - 1);
				if (mHolder.bandImageView != null) {
					ImageLoader.getInstance().displayImage(aLineupPromo.getImage() + "?w=1242&h=583&a=t&q=80", mHolder.bandImageView, options);
				}
				if (mHolder.bandTitle != null) {
					mHolder.bandTitle.setText(aLineupPromo.getTitle());
				}
			}
		}
		return convertView;

	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			hHolder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.list_row_header, parent, false);
			hHolder.textSeparator = (TextView) convertView.findViewById(R.id.textSeparator);
			convertView.setTag(hHolder);
		} else {
			hHolder = (HeaderViewHolder) convertView.getTag();
		}

		if (shows != null && shows.size() > 0) {
			Show show = shows.get(position);
			// Parses yyyy-MM-dd and shows the weekday, a line break, then the short month and day.
			// A parse failure shows the current date.
			SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat dateFormatTo = new SimpleDateFormat("EEEE\nMMM d");
			Date fromDate = new Date();
			try {
				fromDate = dateFormatFrom.parse(show.getDateStart());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String headerText = dateFormatTo.format(fromDate);
			hHolder.textSeparator.setText(headerText);
		} else {
			if (position == 0) {
				String headerText = "";
				hHolder.textSeparator.setText(headerText);
			} else {
				// All promo rows share this heading; the placeholder row gets an empty one.
				String headerText = "Why don't you...";
				hHolder.textSeparator.setText(headerText);
			}
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		long headerId = 0;
		if (shows != null && shows.size() > 0) {
			Show show = shows.get(position);
			SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd");
			Date fromDate = new Date();
			try {
				fromDate = dateFormatFrom.parse(show.getDateStart());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Shows with the same start date share this midnight-in-millis id and so one header. A
			// date that fails to parse falls back to the current time.
			headerId = fromDate.getTime();
		} else {
			// The placeholder row gets 0 and every promo row 1, matching the two headings above.
			if (position == 0) {
				headerId = 0;
			} else {
				headerId = 1;
			}
		}
		return headerId;
	}

	private final class ViewHolder {
		ImageView bandImageView;
		TextView bandTitle;
		TextView whenLabel;
		TextView whereLabel;
		Button removeButton;
	}

	private final class HeaderViewHolder {
		TextView textSeparator;
	}

}
