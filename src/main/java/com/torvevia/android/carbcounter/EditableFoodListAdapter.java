/*
 * Lists custom food items from a list of string maps, using "title", "subtitle" and
 * "restaurantname" for each row. A delete button appears on every row only while the activity
 * reports edit state. The button's tag holds the row position, and clicks reach onClick, which
 * passes that position to the activity's deleteItem.
 */
package com.torvevia.android.carbcounter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class EditableFoodListAdapter extends BaseAdapter implements
	View.OnClickListener {
	private static final String TAG = EditableFoodListAdapter.class.getSimpleName();
	/**
	 * Static, so each new adapter replaces the inflater for all instances.
	 */
	private static LayoutInflater inflater = null;
	private CustomItemsActivity activity;
	public ArrayList<HashMap<String, String>> data;
		
	public EditableFoodListAdapter(CustomItemsActivity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
	    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, and getItemId below always returns 0.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		if(convertView == null) {
			vi = inflater.inflate(R.layout.edit_detail_row, null);
		}
		TextView titleTV = (TextView)vi.findViewById(R.id.leftTextOne);
		TextView subTitleTV = (TextView)vi.findViewById(R.id.leftTextTwo);
		TextView carbTV = (TextView)vi.findViewById(R.id.rightTextOne);
		Button btnDelete = (Button) vi.findViewById(R.id.row_btn_delete);
		// Non-focusable so the button does not take focus from the list row.
		btnDelete.setFocusable(false);
		if (activity.isStateEdit()) {
			btnDelete.setVisibility(View.VISIBLE);
			HashMap<String, String> tagInfo = new HashMap<String, String>();
			tagInfo.put("type", "delete");
			// The position is stored as a string and parsed back in onClick; it reflects the
			// position at the last bind of this row.
			tagInfo.put("childPosition", String.valueOf(position));
			btnDelete.setTag(tagInfo);
			btnDelete.setOnClickListener(this);

		} else {
			btnDelete.setVisibility(View.GONE);
		}
		HashMap<String, String> item = new HashMap<String, String>(); 
		item = data.get(position);

		String newItem = "";
		// Titles longer than 50 characters are cut to 50 and given "...", so they display as 53
		// characters.
		if(item.get("title").length() > 50) {
			newItem = item.get("title").substring(0, 50);
			newItem = newItem + "...";
		} else {
			newItem = item.get("title");
		}
		titleTV.setText(newItem);

		carbTV.setText(item.get("subtitle"));
		
		if(item.get("restaurantname")!=null) {
			subTitleTV.setText(item.get("restaurantname"));
			subTitleTV.setVisibility(View.VISIBLE);
		} else {
			subTitleTV.setText("");
			subTitleTV.setVisibility(View.GONE);
		}
		
		//estimate the row height from the title length
		int numLines = newItem.length() / 12;
		int listHeight = numLines * 20;
		listHeight += 90;
		
		vi.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,listHeight));
		
		return vi;
	}

	@Override
	public void onClick(View v) {
		HashMap<String, String> tagInfo = (HashMap<String, String>) v.getTag();
		int childposition = Integer.valueOf(tagInfo.get("childPosition")
				.toString());
		activity.deleteItem(childposition);
	}

}
