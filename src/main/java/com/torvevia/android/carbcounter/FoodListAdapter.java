/*
 * Turns a list of string maps into list rows showing a title, an optional restaurant name and a
 * carb amount in grams. Keys read are "title", "subtitle" (a numeric carb string),
 * "restaurantname" and "fid". Each row's height is set by hand from an estimate of how many lines
 * the title wraps to.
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
import java.util.Locale;

public class FoodListAdapter extends BaseAdapter {
   
	private Activity activity;
    
    /**
     * Row data; `getCount` reports its size, so the list tracks changes to it.
     */
    public ArrayList<HashMap<String, String>> data;
    /**
     * Static, so each new adapter replaces the inflater used by all instances.
     */
    private static LayoutInflater inflater=null;
	
    public FoodListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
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
        // Returns the position itself rather than the row map, and `getItemId` always returns 0.
        return position;
    }

    @Override
	public long getItemId(int position) {
        return 0;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates a new one only when it is null.
        View vi=convertView;
        if(convertView == null){
            vi = inflater.inflate(R.layout.detail_row, null);
        }
        
        TextView titleTV = (TextView)vi.findViewById(R.id.leftTextOne);
        TextView subTitleTV = (TextView)vi.findViewById(R.id.leftTextTwo);
        TextView carbTV = (TextView)vi.findViewById(R.id.rightTextOne);
        
        HashMap<String, String> item = new HashMap<String, String>();
        item = data.get(position);
       
        String shortStr = item.get("title");
        int extraHeight = 0;
        
        // Titles over 75 characters are cut to 75 and get "..." appended, giving 78.
        if(item.get("title").length() > 75){
        	shortStr = item.get("title").substring(0, 75);
        	shortStr = shortStr + "...";
        }
        
        titleTV.setText(shortStr);
        
       
        // Carb value formatted and suffixed, e.g. "12.0" becomes "12g".
        String carvVal = formatListNumber(item.get("subtitle")) + "g";
        carbTV.setText(carvVal);  
        
        if(item.get("restaurantname") != null){
        	subTitleTV.setText(item.get("restaurantname"));
        	subTitleTV.setVisibility(View.VISIBLE);
        	// Reserves 40 extra pixels for the visible subtitle line.
        	extraHeight = 40;
        } else {
        	subTitleTV.setText("");
        	subTitleTV.setVisibility(View.GONE);
        }
        
        float characterHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                16, activity.getResources().getDisplayMetrics());
        int lineHeightInPixels = (int) (characterHeight * 1.25f);
	    int lineApprox = shortStr.length();

	    // rough estimate of wrapped lines, assuming about 12 characters per line
	    lineApprox = lineApprox/12;

        // Height = 70 + (title length / 12) × line height + extra. At density 2 with font scale 1,
        // 16sp is 32px, so a line is 40px. A 30-character title then gives 70 + 2×40 = 150, or 190
        // with a restaurant name.
        int tvHeight = 70 +  lineApprox * lineHeightInPixels + extraHeight;
        vi.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, tvHeight));
        
        return vi;
    }
    
    
    /**
     * Returns the row's "fid" string, or null if that key is absent.
     */
    public String getFoodId(int position){
    	HashMap<String, String> item = new HashMap<String, String>();
        item = data.get(position);
        return item.get("fid");
    }
    
    /**
     * One decimal in US locale, then a trailing ".0" is dropped: "7" gives "7", "7.26" gives
     * "7.3". A non-numeric string throws `NumberFormatException`.
     */
    public String formatListNumber(String num){
    	
    	String returnString = String.format(Locale.US, "%.1f", Double.parseDouble(num));
		if(returnString.substring(returnString.indexOf(".")).equals(".0")){
			returnString = returnString.substring(0,returnString.indexOf("."));
		}
		
		return returnString;
    }
    
    /**
     * Formats with the default locale and returns the input unchanged if parsing fails for any
     * reason.
     */
    public String __formatListNumber(String num){
    	String returnVal = num;
    	try {
    		returnVal =  String.format("%.1f",Double.parseDouble(num));
    	} catch (Exception e) {
    		returnVal = num;
    	}
    	return returnVal;
    }
}
