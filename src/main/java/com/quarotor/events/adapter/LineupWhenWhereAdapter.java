/*
 * Feeds a sticky-header list of shows grouped by start date or by venue. When there are no shows
 * it shows a placeholder row followed by promo rows instead. getCount, getView, getHeaderId and
 * getHeaderView all branch on the same test, whether the show list is non-empty, so the two modes
 * never mix within one pass over the list. In promo mode position 0 is the placeholder and
 * position n shows promo n-1. The row button adds or removes the show through Show, then posts
 * message 1 to LineupFragment.handler.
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
import com.quarotor.events.fragment.LineupFragment;
import com.quarotor.events.model.LineupPromo;
import com.quarotor.events.model.Show;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LineupWhenWhereAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<Show> shows = null;
	private List<LineupPromo> lineupPromos = null;
	private ViewHolder mHolder = null;
	private HeaderViewHolder hHolder = null;
	/**
	 * WHEN groups rows by the show's start date and colours the time label with highlight_color1;
	 * WHERE groups rows by venue title and uses highlight_color2.
	 */
	public enum dataType {WHEN, WHERE}
	private dataType whenWhere = dataType.WHEN;
	/**
	 * Shared by every image load: section_load is shown while loading, for an empty URI and on
	 * failure, and bitmaps are cached in memory and on disk as RGB_565.
	 */
	DisplayImageOptions options;

	public LineupWhenWhereAdapter(Context aContext, dataType sortParam) {
		mContext = aContext;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		whenWhere = sortParam;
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
	 * Keeps the given references without copying them and does not refresh the list itself.
	 */
	public void setData(List<Show> details, List<LineupPromo> aLineupPromoList) {
		shows = details;
		lineupPromos = aLineupPromoList;
	}

	@Override
	public int getCount() {
		int size = 0;
		// Example: 12 shows give 12; no shows with 3 promos give 4 (placeholder plus promos); no
		// shows and a null promo list give 0.
		if (shows != null && (shows.size() != 0)) size = shows.size();
		if (size == 0) {
			if (lineupPromos != null) size = lineupPromos.size() + 1;
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		// In promo mode this returns null, so promos are never reachable through getItem.
		if (shows != null && ( (shows.size() != 0))) o = shows.get(position);
		return o;
    }

    @Override
    public long getItemId(int position) {
		return position;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// In promo mode a fresh view is always inflated, so a recycled placeholder layout is never
		// reused for a promo row or the reverse.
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
			// The holder travels in the view's tag so a recycled show row can pick it up again.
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
				// Example: a 360dp-wide screen gives (int)(360*176) = 63360, then 63360/375 =
				// 168dp by integer division; the placeholder branch gives 360*250/375 = 240dp.
				rowHeight = (int)(widthDp * 176) / 375;
			} else {
				if (position == 0) {
					rowHeight = (int)(widthDp * 250) / 375;
				} else {
					rowHeight = (int)(widthDp * 176) / 375;
				}
			}
			// Converts the dp height to pixels with the device density, e.g. 168dp at density 2
			// becomes 336px.
			int pixels = (int)TypedValue.applyDimension(TypedValue
					.COMPLEX_UNIT_DIP, rowHeight, mContext.getResources()
					.getDisplayMetrics());
			params.height = pixels;
			convertView.setLayoutParams(params);
		}

		if (shows != null && shows.size() > 0) {
			// The holder's views are looked up again on every bind, recycled or not.
			mHolder.bandImageView = (ImageView) convertView.findViewById(R.id.bandImageView);
			mHolder.bandTitle = (TextView) convertView.findViewById(R.id.bandTitle);
			mHolder.whenLabel = (TextView) convertView.findViewById(R.id.whenLabel);
			if (whenWhere == dataType.WHEN) {
				if (mContext.getResources() != null) {
					mHolder.whenLabel.setTextColor(mContext.getResources().getColor(R.color.highlight_color1));
				}
			} else {
				if (mContext.getResources() != null) {
					mHolder.whenLabel.setTextColor(mContext.getResources().getColor(R.color.highlight_color2));
				}
			}
			mHolder.whereLabel = (TextView) convertView.findViewById(R.id.whereLabel);
			mHolder.addButton = (Button) convertView.findViewById(R.id.addButton);
			mHolder.addButton.setTextColor(mContext.getResources().getColor(R.color.highlight_color1));
			// Both typefaces are loaded from assets on each bind.
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Light.ttf");
			mHolder.bandTitle.setTypeface(tf);
			tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Tungsten_Medium.otf");
			mHolder.addButton.setTypeface(tf);

			final Show show = shows.get(position);

			if (show != null) {
				mHolder.bandTitle.setText(show.getArtistTitle());
				// A start time whose text is the literal "null" is shown as an empty label.
				if (show.getFormattedTimeStart().equals("null")) {
					mHolder.whenLabel.setText("");
				} else {
					mHolder.whenLabel.setText(show.getFormattedTimeStart());
				}
				mHolder.whereLabel.setText(show.getVenueTitle());
				// Text, icon and listener are all reset on each bind, so a recycled row never
				// keeps the previous show's button action.
				if (show.isAddedToSchedule()) {
					mHolder.addButton.setText("REMOVE FROM SCHEDULE");
					mHolder.addButton.setCompoundDrawablesWithIntrinsicBounds( mContext.getResources().getDrawable(R.drawable.remove_from_schedule) , null, null, null);
					mHolder.addButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// After changing the schedule the adapter leaves the button as it is;
							// the row shows the new state only after it is bound again.
							Show.removeFromSchedule(show.getId(), mContext);
							Message message = Message.obtain();
							message.what = 1;
							LineupFragment.handler.sendMessage(message);
						}
					});
				} else {
					mHolder.addButton.setText("ADD TO SCHEDULE");
					mHolder.addButton.setCompoundDrawablesWithIntrinsicBounds( mContext.getResources().getDrawable(R.drawable.add_to_schedule) , null, null, null);
					mHolder.addButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Show.addToSchedule(show.getId(), mContext);
							Message message = Message.obtain();
							message.what = 1;
							LineupFragment.handler.sendMessage(message);
						}
					});
				}
				// An image request is made only when the show has an artist.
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
			mHolder.bandTitle.setTypeface(tf);
			// The placeholder row keeps its layout's own image and title. Later rows read
			// lineupPromos at position - 1, so row 1 shows promo 0.
			if (position > 0) {
				LineupPromo aLineupPromo = lineupPromos.get(position - 1);
				ImageLoader.getInstance().displayImage(aLineupPromo.getImage() + "?w=1242&h=583&a=t&q=80", mHolder.bandImageView, options);
				mHolder.bandTitle.setText(aLineupPromo.getTitle());
			}
		}
		return convertView;

	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		// Any convertView is reused, because a single header layout serves both modes.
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
			String headerText = "";
			if (whenWhere == dataType.WHEN) {
				// Start dates are parsed as yyyy-MM-dd and shown as the full weekday name, a line
				// break, then the short month and day. If parsing fails, the current date is shown
				// instead.
				SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat dateFormatTo = new SimpleDateFormat("EEEE\nMMM d");
				Date fromDate = new Date();
				try {
					fromDate = dateFormatFrom.parse(show.getDateStart());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				headerText = dateFormatTo.format(fromDate);
			} else if (whenWhere == dataType.WHERE) {
				headerText = show.getVenueTitle();
			}
			hHolder.textSeparator.setText(headerText);
		} else {
			if (position == 0) {
				String headerText = "";
				hHolder.textSeparator.setText(headerText);
			} else {
				// Every promo row gets this heading; the placeholder row gets an empty one.
				String headerText = "Why don't you...";
				hHolder.textSeparator.setText(headerText);
			}
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows with equal ids share one sticky header.
		long headerId = 0;
		if (shows != null && shows.size() > 0) {
			Show show = shows.get(position);
			if (whenWhere == dataType.WHEN) {
				SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd");
				Date fromDate = new Date();
				try {
					fromDate = dateFormatFrom.parse(show.getDateStart());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Shows on the same date parse to the same midnight in the default time zone, so
				// they share an id. A date that fails to parse gets the current time instead.
				headerId = fromDate.getTime();
			} else {
				if (show.getVenueTitle().length() > 0) {
					// The id is the venue title's hash code. An empty title keeps the id at 0.
					headerId = show.getVenueTitle().hashCode();
				}
			}
		} else {
			// Promo mode uses 0 for the placeholder and 1 for all promo rows, matching the two
			// headings in getHeaderView.
			if (position == 0) {
				headerId = 0;
			} else {
				headerId = 1;
			}
		}
		return headerId;
	}

	/**
	 * Holds a row's views; its fields are filled again on every getView call.
	 */
	private final class ViewHolder {
        ImageView bandImageView;
        TextView bandTitle;
        TextView whenLabel;
        TextView whereLabel;
        Button addButton;
	}

	private final class HeaderViewHolder {
		TextView textSeparator;
	}

}
