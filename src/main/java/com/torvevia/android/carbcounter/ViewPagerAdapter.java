package com.torvevia.android.carbcounter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

/**
 * Pager of tutorial pages, one full-screen image per page, reusing scaled images the activity has
 * already cached.
 */
public class ViewPagerAdapter extends PagerAdapter {
	
	private final Context context;
	
	private final static String TAG = ViewPagerAdapter.class.getSimpleName();
	
	private static String[] titles = new String[] { "Page 1", "Page 2", "Page 3"};
	
	private static int[] idArray = new int[] {R.drawable.tutorial1 , R.drawable.tutorial2, R.drawable.tutorial3, R.drawable.tutorial4, R.drawable.tutorial5, R.drawable.tutorial6};
	
	Bitmap bitmap;
	
	public ViewPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Must not exceed the length of idArray, because instantiateItem indexes idArray by
		// position.
		return 6;
	}

	@Override
	public void startUpdate(View view) {
		
	}

	/**
	 * Create the page for the given position. The adapter is responsible
	 * for adding the view to the container given here, although it only
	 * must ensure this is done by the time it returns from
	 * {@link #finishUpdate(View)}.
	 *
	 * @param collection The containing View in which the page will be shown.
	 * @param position The page position to be instantiated.
	 * @return Returns an Object representing the new page.  This does not
	 * need to be a View, but can be some other container of the page.
	 */
	@Override
	public Object instantiateItem(View collection, int position) {
		LayoutInflater inflater = (LayoutInflater) collection.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int resId = R.layout.tutorial_template;
		// Inflated without a parent because the view is added to the pager by hand on the next
		// line.
		View view = inflater.inflate(resId, null);
		
		((ViewPager) collection).addView(view, 0);
		ImageView im = (ImageView) view.findViewById(R.id.tutorial_image);
		
		//Use the cached image if it already exists
		if(TorveviaCarbCounterActivity.self.checkOverviewImage(Integer.toString(idArray[position]))){
			im.setImageBitmap(TorveviaCarbCounterActivity.self.getOverviewImage(Integer.toString(idArray[position])));
		}else{
			Bitmap original = null;
			// Cleared per page, so a page whose image fails shows no other page's image.
			bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// Decodes at full resolution; sample size 1 means no downscaling while decoding.
			options.inSampleSize=1;
			try {
				original = BitmapFactory.decodeResource(context.getResources(), idArray[position], options);
			} catch (Error e) {
				// If decoding throws an Error, original stays null and the scaling step below is
				// skipped.
				System.gc();
			}

			try {
				if(original!=null) {
					float ratio = TorveviaCarbCounterActivity.self.getScreenRatio();
					// Target size is 640x920 scaled by the screen ratio, so a ratio of 1.5 gives
					// 960x1380.
					int imgWidth = Math.round(640 * ratio);
					int imgHeight = Math.round(920 * ratio);
					bitmap = Bitmap.createScaledBitmap(original, imgWidth, imgHeight, false);
					original.recycle();
				}
			} catch (Error e) {
				System.gc();
			}

			try {
				if(bitmap != null)im.setImageBitmap(bitmap);
			} catch (Error e) {
				// Context must be a TutorialActivity here, or the cast throws.
				System.gc();
				((TutorialActivity)context).finish();
			}
		}
		return view;
	}
	
	
	/**
	 * Remove a page for the given position.  The adapter is responsible
	 * for removing the view from its container, although it only must ensure
	 * this is done by the time it returns from {@link #finishUpdate(View)}.
	 *
	 * @param pager The containing View from which the page will be removed.
	 * @param position The page position to be removed.
	 * @param view The same object that was returned by
	 * {@link #instantiateItem(View, int)}.
	 */
	@Override
	public void destroyItem(View pager, int position, Object view) {	
		View Theview = (View) view;
		ImageView im = (ImageView) Theview.findViewById(R.id.tutorial_image);
		// Drops the image from the view before it leaves the pager, so the view no longer holds
		// the bitmap.
		im.setImageBitmap(null);
		((ViewPager) pager).removeView(Theview);
		System.gc();
	}

	
	/**
	 * Check whether the given View is associated with the data
	 * object object.  This may be any object, as long as you can determine
	 * from this method that the view is associated with it.
	 *
	 * @param view Page View to check for association with object
	 * @param object Object to check for association with view
	 * @return true if <var>view</var> is associated with the page
	 * <var>object</var>
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		 // instantiateItem returns the page view itself, so a page matches only its own view.
		 return view.equals(object);
	}

	
	/**
	 * Called when the a change in the shown pages has been completed.  At this
	 * point you must ensure that all of the pages have actually been added or
	 * removed from the container as appropriate.
	 *
	 * @param view The containing View which is displaying this adapter's
	 * page views.
	 */
	@Override
	public void finishUpdate(View view) {

	}


	/**
	 * Restore any instance state associated with this adapter and its pages
	 * that was previously saved by {@link #saveState()}.
	 *
	 * @param state State previously saved by a call to {@link #saveState()}.
	 * @param loader A ClassLoader that should be used to instantiate any restored objects.
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}


	/**
	 * Save any instance state associated with this adapter and its pages that should be
	 * restored if the current UI state needs to be reconstructed.
	 *
	 * @return Saved state for this adapter
	 */
	@Override
	public Parcelable saveState() {
		// Nothing is saved; restoreState ignores whatever it receives.
		return null;

	}
}
