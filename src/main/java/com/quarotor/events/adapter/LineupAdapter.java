/*
 * Lists artists under sticky alphabet headers, with an optional sponsorship banner at position 0
 * whose header is inflated blank and hidden. Every position lookup in getView, getHeaderView and
 * getHeaderId subtracts one when a sponsorship is set, matching the extra row that getCount adds.
 * getHeaderId returns the first character of each artist's alphabet string, so consecutive artists
 * with the same letter share one header. Row heights are rescaled to keep the banner proportions
 * on any screen width.
 */
package com.quarotor.events.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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
import com.quarotor.events.model.Sponsorship;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Supplies both row views and header views to the sticky-header list, which groups rows by the
 * value getHeaderId returns.
 */
public class LineupAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;

	private List<Artist> artists = null;
	private Sponsorship sponsorship = null;

    private ViewHolder mHolder = null;
	/**
	 * Reassigned with a new instance on every getHeaderView call.
	 */
	private HeaderViewHolder hHolder = null;

    DisplayImageOptions options;

    private final class ViewHolder {
        ImageView bandImageView;
        TextView bandTitle;
		TextView gradientTextView;
    }

	private final class HeaderViewHolder {
		TextView textSeparator;
	}

    public LineupAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	 * Artists are expected in alphabet order, since the header grouping relies on equal header ids
	 * being next to each other.
	 */
	public void setData(List<Artist> details, Sponsorship sponsor) {
		artists = details;
		sponsorship = sponsor;
	}

	@Override
	public int getCount() {
		if(artists == null) {
			return 0;
		} else if(sponsorship != null) {
			// With a sponsorship, row 0 is the banner and artist i sits at position i + 1.
			return artists.size() + 1;
		} else {
			return artists.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// The sponsor row has no item of its own.
		int index = (sponsorship != null) ? position - 1 : position;
		// A negative index means position 0 is the sponsor row, which returns null.
		if(artists != null && index >= 0 && artists.get(index) != null) {
			if(sponsorship != null) {
				return artists.get(position - 1);
			} else {
				return artists.get(position);
			}
		} else {
			return null;
		}
	}

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // check if it is a new view being passed in
        if (convertView == null) {
            // new view being passed in --- inflate it
            mHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_row_lineup, parent, false);

            // set the view holder
            convertView.setTag(mHolder);

			// The views are looked up only when a row is inflated, and recycled rows reuse the
			// references held in their tag.
			mHolder.bandImageView = (ImageView) convertView.findViewById(R.id.bandImageView);
			mHolder.bandTitle = (TextView) convertView.findViewById(R.id.bandTitle);
			mHolder.gradientTextView = (TextView) convertView.findViewById(R.id.textView);

        } else {
            // view already defined, retrieve view holder
            mHolder = (ViewHolder) convertView.getTag();
        }

		ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
		// Layout params are present only on a recycled row, since a freshly inflated row comes
		// back without them, so sizing applies only to reused rows.
		if(layoutParams != null) {
			DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();

			final float scale = mContext.getResources().getDisplayMetrics().density;
			float dpWidth  = displayMetrics.widthPixels / scale;
			float h = 176;
			// keep a 375:176 aspect ratio
			int newHeight = (int)(h * dpWidth) / 375;
			int newHeightInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newHeight, mContext.getResources().getDisplayMetrics());

			layoutParams.height = newHeightInPixels;
			convertView.setLayoutParams(layoutParams);
		}

		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Light.ttf");
		mHolder.bandTitle.setTypeface(tf);

		// check for sponsorship ad
		if(position == 0 && sponsorship != null) {

			mHolder.bandTitle.setText("");
            // The banner image loads only for a non-empty sponsorship image string.
            if(!sponsorship.getImage().equals("")) {
                ImageLoader.getInstance().displayImage(sponsorship.getImage(), mHolder.bandImageView, options);
            }

			mHolder.gradientTextView.setVisibility(View.GONE);

		} else {

			int adjCount = position;
			if(sponsorship != null) {
				adjCount = position - 1;
			}

			Artist artist = artists.get(adjCount);

			if(artist != null) {
				String title = artist.getTitle();
				mHolder.bandTitle.setText(title);
				// Requests the artist's generic image with a fixed query string appended.
				ImageLoader.getInstance().displayImage(artist.getGenericImageURL() + "?w=1242&h=583&a=t&q=80", mHolder.bandImageView, options);
			}

			// It is shown again because a recycled row may last have served as the sponsor banner,
			// which hides it.
			mHolder.gradientTextView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Header views are inflated anew on every call, and any passed-in convertView is not used.
		hHolder = new HeaderViewHolder();

		View hdrView;

		if(position == 0 && sponsorship != null) {
			hdrView = mInflater.inflate(R.layout.list_row_header_blank, parent, false);
		} else {
			hdrView = mInflater.inflate(R.layout.list_row_header, parent, false);
		}

		hHolder.textSeparator = (TextView) hdrView.findViewById(R.id.textSeparator);

		// set the view holder
		hdrView.setTag(hHolder);

		if(position == 0 && sponsorship != null) {

			// The sponsor header uses the blank layout and is also set to GONE, so no letter
			// appears above the banner.
			hdrView.setVisibility(View.GONE);

		} else {
			int adjCount = position;
			if(sponsorship != null) {
				adjCount = position - 1;
			}

			Artist artist = artists.get(adjCount);
			// The header shows the artist's whole alphabet string, while getHeaderId uses only its
			// first character.
			String headerText = artist.getAlphabet();
			hHolder.textSeparator.setText(headerText);
		}

		return hdrView;
	}

	@Override
	public long getHeaderId(int position) {
		// the sponsor row is at the top, so its header id is 0
		if(position == 0 && sponsorship != null) {
			return 0;
		} else {
			int adjCount = position;
			if(sponsorship != null) {
				adjCount = position - 1;
			}

			Artist artist = artists.get(adjCount);
			if(artist.getAlphabet().length() > 0) {
				// The char is widened to a long, so "B" gives header id 66 and every following
				// artist starting with "B" falls under the same header.
				return artist.getAlphabet().charAt(0);
			} else {
				// An empty alphabet string gets id 0, the same id as the sponsor row.
				return 0;
			}
		}
	}
}
