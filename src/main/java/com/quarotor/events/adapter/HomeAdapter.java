/*
 * Lists discovery cards, optionally preceded by a sponsorship banner at position 0, in rows whose
 * height is scaled to screen width. setData sets both sources at once, getCount adds one row when
 * a sponsorship is present, and getItem and getView subtract that row to index into the
 * discoveries. Images load asynchronously through the shared ImageLoader with a placeholder
 * drawable shown while loading, for an empty URL and on failure.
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
import com.quarotor.events.model.Discovery;
import com.quarotor.events.model.Sponsorship;

import java.util.List;

public class HomeAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;

	private List<Discovery> discoveries = null;
	/**
	 * When non-null, it shifts every discovery down by one position.
	 */
	private Sponsorship sponsorship = null;

    private ViewHolder mHolder = null;

    /**
     * Caches images in memory and on disk and decodes them as RGB_565.
     */
    DisplayImageOptions options;

    private final class ViewHolder {
        ImageView discoveryImageView;
        TextView discoveryTitle;
        TextView gradientTextView;
    }

    public HomeAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.home_load)
				.showImageForEmptyUri(R.drawable.home_load)
				.showImageOnFail(R.drawable.home_load)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true)
				.build();

    }

	public void setData(List<Discovery> details, Sponsorship sponsor) {
		discoveries = details;
		sponsorship = sponsor;
	}

	@Override
	public int getCount() {
		if(discoveries == null) {
			return 0;
		} else if(sponsorship != null) {
			// For example, 5 discoveries plus a sponsorship give 6 rows, where row 0 is the banner
			// and rows 1 to 5 are discoveries 0 to 4.
			return discoveries.size() + 1;
		} else {
			return discoveries.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// The sponsor row has no item of its own.
		int index = (sponsorship != null) ? position - 1 : position;
		// A negative index means position 0 is the sponsor row, which returns null.
		if(discoveries != null && index >= 0 && discoveries.get(index) != null) {
			if(sponsorship != null) {
				return discoveries.get(position - 1);
			} else {
				return discoveries.get(position);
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
            convertView = mInflater.inflate(R.layout.list_row_home, parent, false);

            // set the view holder
            convertView.setTag(mHolder);
        } else {
            // view already defined, retrieve view holder
            mHolder = (ViewHolder) convertView.getTag();
        }

		// Layout params are present only on a recycled row here, since a freshly inflated row
		// comes back without them, so sizing applies only in that case.
		ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
		if(layoutParams != null) {
			DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();

			final float scale = mContext.getResources().getDisplayMetrics().density;
			float dpWidth  = displayMetrics.widthPixels / scale;
			float h = 300;
			// keep a 400:300 aspect ratio
			int newHeight = (int)(h * dpWidth) / 400;
			int newHeightInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newHeight, mContext.getResources().getDisplayMetrics());

			layoutParams.height = newHeightInPixels;
            convertView.setLayoutParams(layoutParams);
		}

        // The views are looked up again on every call, recycled rows included.
        mHolder.discoveryImageView = (ImageView) convertView.findViewById(R.id.discoveryImageView);
        mHolder.discoveryTitle = (TextView) convertView.findViewById(R.id.discoveryTitle);
		mHolder.gradientTextView = (TextView) convertView.findViewById(R.id.textView);

		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Thin.ttf");
		mHolder.discoveryTitle.setTypeface(tf);

		if(position == 0 && sponsorship != null) {

			mHolder.discoveryTitle.setText("");
            // The banner image loads only when the sponsorship image string is not empty;
            // otherwise the recycled row keeps whatever image it had.
            if(!sponsorship.getImage().equals("")) {
				ImageLoader.getInstance().displayImage(sponsorship.getImage(), mHolder.discoveryImageView, options);
            }

			mHolder.gradientTextView.setVisibility(View.GONE);

		} else {

			// Maps the list position to a discovery index, so position 3 with a sponsor shown
			// reads discovery 2.
			int adjCount = position;
			if(sponsorship != null) {
				adjCount = position - 1;
			}

			Discovery discovery = discoveries.get(adjCount);

			if(discovery != null) {
				mHolder.discoveryTitle.setText(discovery.getTitle());
				// Requests the image with a fixed query appended to the discovery's image URL.
				ImageLoader.getInstance().displayImage(discovery.getImage() + "?w=1242&q=80", mHolder.discoveryImageView, options);
			}

			// The gradient overlay hidden for the sponsor row must be shown again because rows are
			// recycled between banner and discovery positions.
			mHolder.gradientTextView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
