/*
 * Adapts a list of string maps to list rows. Each map supplies a title, a right-hand value and an
 * optional restaurant name, and getView fills a reused or newly inflated row from the map at that
 * position and sets the row height from 33 sp.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TorveviaListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static and replaced by every constructor call; it only inflates row layouts.
	 */
	private static LayoutInflater inflater=null;

	public TorveviaListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data=d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the row's map.
		return position;
	}

	public long getItemId(int position) {		
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		if(convertView==null) {
			// Activities whose toString contains MapDetailActivity get the clickable row layout. A
			// recycled convertView keeps the layout it was first inflated with.
			if(activity.toString().indexOf("MapDetailActivity") > -1) {
				vi = inflater.inflate(R.layout.detail_row_clickable, null);
			} else {
				vi = inflater.inflate(R.layout.detail_row, null);
			}
		}

		TextView leftTextOne = (TextView)vi.findViewById(R.id.leftTextOne); 
		TextView subTitleTV = (TextView)vi.findViewById(R.id.leftTextTwo);
		TextView rightTextOne = (TextView)vi.findViewById(R.id.rightTextOne);

		HashMap<String, String> detailRow = new HashMap<String, String>();
		detailRow = data.get(position);

		// Setting all values in listview
		leftTextOne.setText(detailRow.get("titleOne"));
		rightTextOne.setText(detailRow.get("titleTwo"));
		// A missing restaurant name clears the subtitle, so a recycled row does not keep the
		// previous row's text.
		if(detailRow.get("restaurantname") != null){
			subTitleTV.setText(detailRow.get("restaurantname"));
		}else {
			subTitleTV.setText("");
		}

		//resize each row based on android screen density and font scale
		int px = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 33, activity.getResources().getDisplayMetrics() );
		vi.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px));
		return vi;
	}
}
