/*
 * Shows a list of plan rows, each a map of "title", "subtitle" and a "checked" flag held as "1" or
 * "0", and keeps each row's check button in step with that flag. getView binds a row and tags its
 * button with the row position. onClick toggles the button, stores the new state in that row's map
 * and reports the position, with this adapter's name, to the activity. setAllChecked and
 * setAllUnChecked rewrite every flag and refresh the list.
 */
package com.torvevia.android.carbcounter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PlanListAdapter extends BaseAdapter implements View.OnClickListener{
	
	private DailyPlanActivityBAK activity;
	/**
	 * The list is the caller's own object, not a copy, so flags written here are seen by whoever
	 * passed it in.
	 */
	public ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so each new adapter replaces the one inflater that all instances share.
	 */
	private static LayoutInflater inflater = null;
	private String name;
	private LayoutInflater.Filter newFilter;
	
	public PlanListAdapter(DailyPlanActivityBAK activity, ArrayList<HashMap<String, String>> d, String name) {
		this.activity = activity;
		data = d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.name = name;
	}
	
	public void setAllChecked() {
		// Writes every map first and notifies once, so visible rows rebind and show the new flags
		// in one pass.
		for (int i = 0; i < getCount(); i++) {
			data.get(i).put("checked", "1");
		}
		notifyDataSetChanged();
	}
	
	public void setAllUnChecked() {
		for (int i = 0; i < getCount(); i++) {
			data.get(i).put("checked", "0");
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
        if (convertView == null) {
        	vi = inflater.inflate(R.layout.plan_row, null);
        }
        TextView titleTV = (TextView)vi.findViewById(R.id.leftTextOne);
        TextView carbTV = (TextView)vi.findViewById(R.id.rightTextOne);
        Button checkBTN = (Button)vi.findViewById(R.id.row_checkBox);
        
        HashMap<String, String> item = new HashMap<String, String>();
        item = data.get(position);
        
        titleTV.setText(item.get("title"));
        carbTV.setText(item.get("subtitle"));
        
        checkBTN.setOnClickListener(this);
        // The tag carries the position to onClick, since one listener serves every row's button.
        checkBTN.setTag(position);
        // Each item keeps its own check in its map, so a recycled row shows this item's, not the
        // last one it showed.
        checkBTN.setSelected("1".equals(item.get("checked")));
        
		return vi;
	}
	
	private void itemChecked(int pos) {
		activity.itemChecked(name, pos);
	}
	
	@Override
	public void onClick(View v) {
		if (v.isSelected()) {
			v.setSelected(false);
		}else {
			v.setSelected(true);
		}
		// The tag set in getView names the row; the flag is stored before the activity is told, so
		// a later rebind shows the toggled state.
		data.get(Integer.valueOf(v.getTag().toString())).put("checked", v.isSelected() ? "1" : "0");
		itemChecked(Integer.valueOf(v.getTag().toString()));
	}
	
}
