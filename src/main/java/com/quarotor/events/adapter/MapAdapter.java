/*
 * Lists MapLocation labels, one row per location, each in a thin Roboto typeface read from assets.
 * setData replaces the list by reference, and getCount reports 0 until a list is set.
 */
package com.quarotor.events.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarotor.events.R;
import com.quarotor.events.model.MapLocation;

import java.util.List;

public class MapAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<MapLocation> mapLocationData = null;
	private ViewHolder mHolder = null;
	
	public MapAdapter(Context aContext) {
		mContext = aContext;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setData(List<MapLocation> details) {
		mapLocationData = details;
	}
	
	@Override
	public int getCount() {
		return (mapLocationData == null) ? 0 : mapLocationData.size();
	}

	@Override
	public Object getItem(int position) {
		// A null entry gives null, the same result as having no list at all.
		return (mapLocationData == null || mapLocationData.get(position) == null) ? null : mapLocationData.get(position);
    }

    @Override
    public long getItemId(int position) {
		return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only a view's first bind inflates list_row_map; a recycled view brings its holder in its
		// tag.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_row_map, parent, false);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// The title view is looked up and the typeface loaded on every bind.
		mHolder.landmarkTitle = (TextView) convertView.findViewById(R.id.title);
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Thin.ttf");
		mHolder.landmarkTitle.setTypeface(tf);

		// getView trusts getCount to bound the position; a null entry leaves the recycled title's
		// text unchanged.
		MapLocation mapLocation = mapLocationData.get(position);
		
		if (mapLocation != null) {
			mHolder.landmarkTitle.setText(mapLocation.getLabel());
		}
		
		return convertView;

	}
	
	private final class ViewHolder {
		TextView landmarkTitle;
	}

}
