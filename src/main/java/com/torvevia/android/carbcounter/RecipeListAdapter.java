/*
 * Binds the recipe row maps to list rows and loads each row's thumbnail. Decoded bitmaps are
 * cached by image file name, so a hit is shown at once. On a miss a spinner is shown and a
 * DownloadImageTask fetches a 130-pixel thumbnail URL. The task applies its result only if the
 * image view's tag still equals its position. cleanUp recycles and clears the cache, and
 * RecipeList calls it from onPause.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecipeListAdapter extends BaseAdapter{
	/**
	 * Keyed by the row's "imagename"; filled only by successful downloads, so rows sharing a file
	 * name share one bitmap.
	 */
	private Map<String, Bitmap> imageMap;
	private Map<String, String> viewMap;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, and reassigned by every constructor call.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Both position maps are overwritten each time a row is bound at that position, so they hold
	 * the views most recently used for it.
	 */
	private Map<Integer, ProgressBar> loader = new HashMap<Integer, ProgressBar>();
	private Map<Integer, ImageView> recipeImage = new HashMap<Integer, ImageView>();
	private String IMAGE_URL;
	private Activity activity;
	private Map<Integer, Bitmap>imageResource = new HashMap<Integer, Bitmap>();
	private	Map<Integer, String> loadedImages = new HashMap<Integer, String>();

    /**
     * Keeps the given row list itself, not a copy.
     */
    public RecipeListAdapter(Activity a, ArrayList<HashMap<String, String>> d, TorveviaApp appref) {
        this.IMAGE_URL = appref.getImageUrl();
        this.activity = a;
    	this.data = d;
        this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageMap = new HashMap<String, Bitmap>();
        viewMap = new HashMap<String, String>();
    }
    
    public String getFoodId(int position){
    	HashMap<String, String> map = new HashMap<String, String>();
    	map = data.get(position);
    	return map.get("fid");
    }
    

	public int getCount() {
		return data.size();
	}

	
	/**
	 * Returns the position, not the row map; callers get row data through getFoodId.
	 */
	public Object getItem(int position) {
		return position;
	}

	
	public long getItemId(int position) {
		return position;
	}
 
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(convertView == null)
            vi = inflater.inflate(R.layout.recipe_listitem, null);
        
        TextView title = (TextView)vi.findViewById(R.id.recipelist_title);
        TextView subtitle_carbs = (TextView)vi.findViewById(R.id.recipelist_subtitle_carbs_value);
        TextView subtitle_calories = (TextView)vi.findViewById(R.id.recipelist_subtitle_calorie_value);
        ImageView image=(ImageView)vi.findViewById(R.id.recipelistimage);
        this.recipeImage.put(position, image);
        // The tag lets a late download check whether this recycled view still shows the same
        // position.
        image.setTag(position);
        ProgressBar loadingBar = (ProgressBar)vi.findViewById(R.id.imageprogressbar);
        this.loader.put(position,loadingBar);
        // The image stays hidden until a bitmap is set; the spinner covers it meanwhile.
        this.recipeImage.get(position).setVisibility(View.INVISIBLE);
        
        HashMap<String, String> map = new HashMap<String, String>();
        map = data.get(position);
        String viewId = Integer.toString(vi.getId());
        
        title.setText(map.get("title"));
        subtitle_carbs.setText(map.get("subtitle_carbs")+"g");
        subtitle_calories.setText(map.get("subtitle_calories"));
        // The calories value is set, but it and its label are hidden.
        subtitle_calories.setVisibility(View.GONE);
        ((TextView)vi.findViewById(R.id.recipelist_subtitle_calorie)).setVisibility(View.GONE);
        
        
        if(imageMap.containsKey(map.get("imagename"))){
        	image.setImageBitmap(imageMap.get(map.get("imagename")));
        	image.setVisibility(View.VISIBLE);
        	this.loader.get(position).setVisibility(View.INVISIBLE);
        }else {
        	this.imageResource.put(position, null);
        	this.loadedImages.put(position, null);
        	this.loader.get(position).setVisibility(View.VISIBLE);
        // Only names with a dot after the first character are fetched; others keep the spinner
        // visible. For "abc.jpg" the URL ends
        // "?ImageID=abc&Extension=.jpg&MaxWidth=130&MaxHeight=130&DefaultAvatar=Recipe", and only
        // the first two dot-separated pieces are used.
        if(map.get("imagename").indexOf(".") > 0){
			String[] imageInfo = map.get("imagename").split("[.]");
			String imageName = imageInfo[0];
			String imageExt = imageInfo[1];
			
			String fullURL = IMAGE_URL +
					"?ImageID=" + imageName +
					"&Extension=." + imageExt +
					"&MaxWidth=130&MaxHeight=130&DefaultAvatar=Recipe";
					 // Just launch download task
		    		new DownloadImageTask(this.recipeImage.get(position),position,map.get("imagename"), viewId).execute(fullURL);
        	}
        }
        return vi;
    }
	
	public void cleanUp(){
		// Any exception from recycling an entry is ignored so the rest are still processed.
		for (Map.Entry<String, Bitmap> entry : imageMap.entrySet()) {
		    try{
		    	entry.getValue().recycle();
		    } catch(Exception E){
		    	
		    }
		}
		// Clearing makes later binds download the images again.
		imageMap.clear();
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	    int index;
	    String imageName;
	   
		String viewID = "";
	    
	    public DownloadImageTask(ImageView bmImage, int index,String imageName, String viewID) {
	        this.bmImage = bmImage;
	        this.index = index;
	        this.imageName = imageName;
	        this.viewID = viewID;
	    }

	    /**
	     * Any failure to open or decode is logged and yields null.
	     */
	    protected Bitmap doInBackground(String... urls) {  
	    	String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            mIcon11 = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	        	Log.e("RecipeListAdapter", "BITMAP ERROR" +  e.getMessage());
	        }
	        return mIcon11;
	    }

	    protected void onPostExecute(Bitmap result) {
	        // Only a successful decode is cached, and only while the row is still bound to this
	        // position; a late one is dropped. A failed download leaves the spinner showing and is
	        // tried again the next time the row is bound.
	        if(result != null && bmImage.getTag().equals(index)){
	        	bmImage.setImageBitmap(result);
	        	bmImage.setVisibility(View.VISIBLE);
	        	imageMap.put(imageName, result);
	        	// The spinner hidden is the one most recently registered for this position.
	        	loader.get(index).setVisibility(View.INVISIBLE);
	        }
	    }
	}
}
