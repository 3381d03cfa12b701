/*
 * Binds a JSON array of menu entries to list rows, each showing the entry's title and, when the
 * entry holds a nested nav array, an arrow. setData supplies the array, and getCount reports zero
 * while it is null. The constructor also builds package-visible image display options.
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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.events.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FestivalInfoAdapter extends BaseAdapter {
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private JSONArray menuJSON = null;
	private ViewHolder mHolder = null;
	
    /**
     * Display options: home_load stands in while loading, for an empty URI and on failure, and
     * bitmaps are RGB_565, scaled exactly and cached in memory and on disk.
     */
    DisplayImageOptions options;                                         
	
	public FestivalInfoAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		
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

	public void setData(JSONArray details){
		menuJSON = details;
	}
	
	@Override
	public int getCount() {
		return menuJSON == null ? 0 : menuJSON.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			return (menuJSON == null ? false : menuJSON.get(position) == null) ? null : null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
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
			// recycled.
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_row_festival_info, parent, false);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Look up the row's child views
		mHolder.title = (TextView) convertView.findViewById(R.id.title);
		mHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
		
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Thin.ttf");
		mHolder.title.setTypeface(tf);
		
		try {
			// getJSONObject throws rather than returning null when the entry is missing or is not
			// an object; in that case the outer catch skips all binding for the row.
			if (menuJSON.getJSONObject(position) != null){
				JSONObject   jsonObject = menuJSON.getJSONObject(position);
				
				try {
					// getJSONArray throws when nav is absent or is not an array, so for plain
					// entries it is the catch block, not the else branch, that hides the arrow.
					if (jsonObject.getJSONArray("nav") != null){
						mHolder.arrow.setVisibility(View.VISIBLE);
					} else {
						mHolder.arrow.setVisibility(View.GONE);
					}
				} catch (JSONException e){
					mHolder.arrow.setVisibility(View.GONE);
				}
				
				// getString throws when the title key is missing, and the outer catch absorbs that
				// exception as well.
				if (jsonObject.getString("title") != null){					
					mHolder.title.setText(jsonObject.getString("title"));
				}
			}
		} catch (JSONException e){}

		return convertView;
	}

	// storage for the labels
	private final class ViewHolder {
		ImageView arrow;
		TextView title;
	}
}
