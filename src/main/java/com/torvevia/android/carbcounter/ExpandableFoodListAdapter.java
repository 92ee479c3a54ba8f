/*
 * Feeds an expandable list whose group names come from one array and whose child counts come from
 * a parallel two-dimensional array. The content of each child row is read from a matching list of
 * string maps. Group rows show an expanded or collapsed icon and the group name. Child rows show a
 * truncated title and a carb value formatted with "g". Child row heights are computed from the
 * title length and the screen's text scaling.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ExpandableFoodListAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	/**
	 * Must line up with children: getChildrenCount uses children's lengths, but getChildView reads
	 * these maps at the same indices.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> childInfo;
	/**
	 * Static, so every new adapter overwrites the inflater shared by all instances.
	 */
	private static LayoutInflater inflater = null;
	private String[] groups;
	private String[][] children;
	private String[][] childrenIds;

	public ExpandableFoodListAdapter(
			Activity a,
			String[] groupArr,
			String[][] chArr,
			ArrayList<ArrayList<HashMap<String, String>>> info
			) {
		activity = a;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		groups = groupArr;
		children = chArr;
		childInfo = info;
	}
	

	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}
	
	public String getChildFoodId(int groupPosition, int childPosition) {
		return childInfo.get(groupPosition).get(childPosition).get("FoodId");
	}
	
	public HashMap<String,String> getChildInfo(int groupPosition, int childPosition) {
		return childInfo.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Ids are child positions, so they are unique only within one group.
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return children[groupPosition].length;
	}
	
	public TextView getGenericView() {
		android.widget.AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 64);
		// Built on PhasesActivity.self rather than the adapter's activity, so that static field
		// must be set before this is called.
		TextView textView = new TextView(PhasesActivity.self);
		textView.setLayoutParams(lp);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setPadding(36, 0, 0, 0);
		return textView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View vi = convertView;
		
		if(convertView == null) {
			vi = inflater.inflate(R.layout.detail_row, null);
		}
		TextView titleTV = (TextView)vi.findViewById(R.id.leftTextOne);
		TextView subTitleTV = (TextView)vi.findViewById(R.id.leftTextTwo);
		TextView carbTV = (TextView)vi.findViewById(R.id.rightTextOne);
		
		HashMap<String, String> item = new HashMap<String, String>(); 
		item = getChildInfo(groupPosition, childPosition);
		String newItem = "";
		// Titles over 75 characters are cut to 75 and given "...", 78 characters in all.
		if(item.get("title").length() > 75) {
			newItem = item.get("title").substring(0, 75);
			newItem = newItem + "...";
		} else {
			newItem = item.get("title");
		}
		
		titleTV.setText(newItem);
		// The subtitle must parse as a number; for example "12.0" shows as "12g" and "12.34" as
		// "12.3g".
		String carvVal = formatListNumber(item.get("subtitle"))+"g";
		carbTV.setText(carvVal);
		
		if(item.get("restaurantname")!=null) {
			subTitleTV.setText(item.get("restaurantname"));
		} else {
			subTitleTV.setText(""); 
		}
		
		// The subtitle text is set but the view is always hidden.
		subTitleTV.setVisibility(View.GONE);
		
		//set the height based on the text length here.
		float characterHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				activity.getResources().getDisplayMetrics());
		int lineHeightInPixels = (int) (characterHeight * 1.25f);
		int numLines = newItem.length() / 12;
		int listHeight = 70 + (numLines * lineHeightInPixels);
		vi.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,listHeight));
		
		return vi;
	}

	public String formatListNumber(String num) {
		// Locale.US guarantees a "." separator, which indexOf relies on. "3.04" rounds to "3.0"
		// and becomes "3", while "3.06" gives "3.1". A non-numeric string throws
		// NumberFormatException.
		String rString = String.format(Locale.US, "%.1f", Double.parseDouble(num));
		if (rString.substring(rString.indexOf(".")).equals(".0")) {
			rString = rString.substring(0, rString.indexOf("."));
		}
		return rString;
	}
	
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	public int getGroupCount() {
		return groups.length;
	}
	
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.phasesgroup, null);
		}

		ImageView iv = (ImageView) convertView
				.findViewById(R.id.listgroup_image);
		// The icon is set on every bind because recycled group views may carry the other state.
		if (isExpanded) {
			iv.setImageResource(R.drawable.list_expanded);
		} else {
			iv.setImageResource(R.drawable.list_colapsed);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.groupname);
		tv.setText(getGroup(groupPosition).toString());

		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

}
