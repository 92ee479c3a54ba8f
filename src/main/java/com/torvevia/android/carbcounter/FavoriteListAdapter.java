/*
 * Feeds a list of favorite items, each a map of strings, into rows of one of two layouts, chosen
 * once by the type passed to the constructor. Type 1 rows show a recipe with a carb value and a
 * thumbnail that DownloadImageTask fetches in the background. Other rows show a title, an optional
 * restaurant line and a carb text, with a row height computed from that text. In edit state each
 * row shows a delete button whose tag carries its position, and onClick passes that position to
 * the activity's confirmDelete.
 */
package com.torvevia.android.carbcounter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteListAdapter extends BaseAdapter implements View.OnClickListener {

	private static final String TAG = EditableFoodListAdapter.class.getSimpleName();
	private FavoritesActivity activity;
	/**
	 * Static, so each new adapter replaces the inflater used by every instance.
	 */
	private static LayoutInflater inflater = null;
	public ArrayList<HashMap<String, String>> data;
	private int type = 0;
	/**
	 * Keyed by list position and filled only for type 1 rows; the download task looks up its
	 * progress bar here by position when it finishes.
	 */
	private HashMap<Integer, ProgressBar> loader = new HashMap<Integer, ProgressBar>();
	private HashMap<Integer, ImageView> recipeImage = new HashMap<Integer, ImageView>();
	/**
	 * Filled by DownloadImageTask when a download for a position succeeds.
	 */
	private HashMap<Integer, Bitmap> imageResource = new HashMap<Integer, Bitmap>();
	private String IMAGE_URL;
	
	public FavoriteListAdapter(FavoritesActivity favoritesActivity,
			ArrayList<HashMap<String, String>> items, int type, TorveviaApp appref) {
		this.IMAGE_URL = appref.getImageUrl();
		activity = favoritesActivity;
		data = items;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.type = type;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		// Every row reports the constructor's type as its view type, so that type must be below
		// this count (0 to 3) for the list's view recycling to accept it.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		return type;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Builds or refills one row. A passed-in convertView keeps whatever an earlier position set,
	 * so each call sets every view, visibility and listener again.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		View parentView = null;
		TextView titleTV;
		TextView subTitleTV;
		TextView carbTV;
		if (this.type == 1) {
			if (convertView == null)
				convertView = inflater.inflate(
						R.layout.edit_recipe_row, null);

			titleTV = (TextView) convertView
					.findViewById(R.id.recipelist_title);
			TextView subtitle_carbsTV = (TextView) convertView
					.findViewById(R.id.recipelist_subtitle_carbs_value);
			TextView subtitle_caloriesTV = (TextView) convertView
					.findViewById(R.id.recipelist_subtitle_calorie_value);

			Button btnDelete = (Button) convertView
					.findViewById(R.id.row_btn_delete);
			btnDelete.setFocusable(false);
			
			//recipe image listitem
			ImageView image = (ImageView) convertView.findViewById(R.id.recipelistimage);
			
			this.recipeImage.put(position, image);
			// The tag records which position this image view now shows; DownloadImageTask compares
			// it when it finishes so that a recycled view is not given another row's bitmap.
			image.setTag(position);
			loader.put(position,
					(ProgressBar) convertView.findViewById(R.id.imageprogressbar));
			
			//start out with RecipeImage not visible
			this.recipeImage.get(position).setVisibility(View.INVISIBLE);
			
			// The delete button is wired only in edit state, and its tag map is what onClick reads
			// back.
			if (activity.isStateEdit()) {
				btnDelete.setVisibility(View.VISIBLE);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", "delete");
				map.put("childPosition", String.valueOf(position));
				btnDelete.setTag(map);
				btnDelete.setOnClickListener(this);
			} else {
				btnDelete.setVisibility(View.GONE);
			}

			HashMap<String, String> song = new HashMap<String, String>();
			song = data.get(position);
			String shortStr;

			// Titles over 50 characters are cut to 50 and get "...", so at most 53 characters are
			// shown; the map must hold a non-null "title".
			if (song.get("title").length() > 50) {
				shortStr = song.get("title").substring(0,
						50);
				shortStr += "...";
			} else {
				shortStr = song.get("title");
			}

			// Setting all values in listview
			titleTV.setText(shortStr.trim());
			subtitle_carbsTV.setText(song.get("carbs")); //value
			subtitle_caloriesTV.setText(song.get("calories")); //value
			
			subtitle_caloriesTV.setVisibility(View.GONE);
			
			//hide the calorie label as well
			TextView subtitle_calories_title = (TextView) convertView
					.findViewById(R.id.recipelist_subtitle_calorie);
			subtitle_calories_title.setVisibility(View.GONE);
			
			imageResource.put(position, null);
			
			//try to get the image
			if (this.imageResource.get(position) != null) {
				image.setImageBitmap(this.imageResource.get(position));
				
				recipeImage.get(position).setVisibility(View.VISIBLE);
				loader.get(position).setVisibility(View.INVISIBLE);
			}
			else {
				loader.get(position).setVisibility(View.VISIBLE);

				//imagename is "<id>.<extension>"
				if (song.get("imagename").indexOf(".") > 0) {
					String[] imageInfo = song.get("imagename").split("[.]");
					String imageName = imageInfo[0];
					String imageExt = imageInfo[1];
					String fullURL =this.IMAGE_URL+"?ImageID="+imageName+"&Extension=."+imageExt+"&MaxWidth=130&MaxHeight=130&DefaultAvatar=Recipe";
					new DownloadImageTask(this.recipeImage.get(position), position).execute(fullURL);
				}
			}

		} else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.edit_detail_row,
						null);
			}

			titleTV = (TextView) convertView.findViewById(R.id.leftTextOne);
			subTitleTV = (TextView) convertView.findViewById(R.id.leftTextTwo);
			carbTV = (TextView) convertView.findViewById(R.id.rightTextOne);

			Button btnDelete = (Button) convertView
					.findViewById(R.id.row_btn_delete);
			btnDelete.setFocusable(false);
			
			if (activity.isStateEdit()) {
				btnDelete.setVisibility(View.VISIBLE);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", "delete");
				map.put("childPosition", String.valueOf(position));
				btnDelete.setTag(map);
				btnDelete.setOnClickListener(this);
			} else {
				btnDelete.setVisibility(View.GONE);
			}

			HashMap<String, String> song = new HashMap<String, String>();
			song = data.get(position);
			String shortStr;

			if (song.get("title").length() > 50) {
				shortStr = song.get("title").substring(0,
						50);
				shortStr += "...";
			} else {
				shortStr = song.get("title");
			}

			// Setting all values in listview
			titleTV.setText(shortStr);
			carbTV.setText(song.get("subtitle"));
			
			// For example, a 35-character title with a restaurant gives 90 + (35 / 15) * 20 + 20 =
			// 150 pixels of row height.
			int height = 90;
			if (song.get("RestaurantName") != null)
			{
				subTitleTV.setVisibility(View.VISIBLE);
				subTitleTV.setText(song.get("RestaurantName"));
			}
			else
			{
				subTitleTV.setText("");
				subTitleTV.setVisibility(View.GONE);
			}

			//row height grows with the title length and the restaurant line
			height += (shortStr.length() / 15) * 20;
			if (song.get("RestaurantName") != null)
			{
				height += 20;
			}
			convertView
					.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, height));
		}

		parentView = convertView;
		
		return parentView;
	}

	/**
	 * Only rows built in edit state get this listener, so the tag is the map with "childPosition",
	 * which is parsed back from its string form.
	 */
	public void onClick(View view) {
		//tag holds type and childPosition
		HashMap tagMap = (HashMap) view.getTag();
		int pos = Integer.valueOf(tagMap.get("childPosition").toString());
		activity.confirmDelete(pos);
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	    int index;

	    public DownloadImageTask(ImageView bmImage, int index) {
	        this.bmImage = bmImage;
	        this.index = index;
	    }

	    /**
	     * Any failure while opening or decoding the stream is swallowed and yields null.
	     * onPostExecute ignores null, so the row keeps its progress bar.
	     */
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            mIcon11 = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            
	        }
	        return mIcon11;
	    }

	    protected void onPostExecute(Bitmap result) {
	    	// getTag holds the Integer position that getView set, and index is boxed for equals,
	    	// so the bitmap is applied only if the view still shows the position this task started
	    	// for. On a match the bitmap is cached under that position and its progress bar is
	    	// hidden.
	    	if (result != null && bmImage.getTag().equals(index)) {
	        bmImage.setImageBitmap(result);
	        bmImage.setVisibility(View.VISIBLE);
	        imageResource.put(index, result);
	        loader.get(index).setVisibility(View.INVISIBLE);
	    	}
	    }
	}
}
