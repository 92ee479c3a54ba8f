/*
 * Runs the tutorial: a ViewPager of slides with a row of six dot buttons that track the current
 * page, plus a close control. If anything in onCreate throws, it clears the main activity's
 * overview images, requests garbage collection and closes. Resume logs a Google Analytics event,
 * start and stop bracket the Google Analytics and Flurry sessions, and pause clears the overview
 * images again. Closing either just finishes or also opens the main activity, depending on a
 * stored preference.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

public class TutorialActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = TutorialActivity.class.getSimpleName();
	private TextView btnCloseImage;
	private Button btnCloseTuroial;
	
	private ViewPager pager = null;
	private ViewPagerAdapter pagerAdapter;
	private ImageButton[] slideNavArray = new ImageButton[6];
	private int curPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.tutorial);
			
			LinearLayout navLayout = (LinearLayout) super.findViewById(R.id.slideNavLayout);
		    // Each dot is 18 by 18 pixels with a 5 pixel margin on every side.
		    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(18,18);
		    layoutParams.setMargins(5, 5, 5, 5);

		    for(int i=0; i < slideNavArray.length; i++) {
				ImageButton slideNavBtn = new ImageButton(this.getApplicationContext());
				slideNavBtn.setBackgroundResource(R.drawable.btn_slider);
				slideNavBtn.setLayoutParams(layoutParams);
				slideNavArray[i] = slideNavBtn;
				navLayout.addView(slideNavBtn);
			}
		    
			// The first dot starts selected to match page 0.
			slideNavArray[0].setSelected(true);
			
			// Move to image pager
			pagerAdapter = new ViewPagerAdapter(this);
			pager = (ViewPager)findViewById(R.id.viewPager);
			pager.setAdapter(pagerAdapter);
			pager.setOnPageChangeListener(new PageListener());
			
			// listener for close
			btnCloseImage = (TextView) super.findViewById(R.id.tutorial_closebtn);
			btnCloseImage.setOnClickListener(this);
		
		} catch (Exception e) {
			TorveviaCarbCounterActivity.self.clearOverviewImages();
			System.gc();
			this.finish();
		}
	}
	
	private TorveviaApp getApp() {
		return (TorveviaApp) super.getApplication();
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
        
        getApp().googleTrackEvent("Tutorial", "start", "start", 0L);
        
        return;
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		TorveviaCarbCounterActivity.self.clearOverviewImages();
	}


	@Override
    protected void onStart()
    {
        super.onStart();
        

        // Google Analytics and Flurry sessions.
        EasyTracker.getInstance().activityStart(this); // ganalytics
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
        
    }

	@Override
    protected void onStop()
    {
        super.onStop();
        

        // Google Analytics and Flurry sessions.
        EasyTracker.getInstance().activityStop(this); // ganalytics
        FlurryAgent.onEndSession(this);
        
    }
	 
	public void setCloseBtn() {
		
	}
	
	@Override
	public void onClick(View v) {
		// When the "tutorialFromSettings" flag is set, the tutorial only closes; otherwise it also
		// starts the main activity.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tutorialFromSettings", false)) {
			this.finish();
		} else {
			this.finish();
			startActivity(new Intent(this, TorveviaCarbCounterActivity.class));
		}
	}

    class PageListener extends ViewPager.SimpleOnPageChangeListener {
    	@Override
    	public void onPageScrollStateChanged(int state) {
            if (curPosition != pager.getCurrentItem()) {
            	curPosition = pager.getCurrentItem();
            }
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        
        @Override
        public void onPageSelected(int position) {
            
        	// Deselect all nav buttons, then select the current page's
        	for (int i = 0; i < slideNavArray.length; i++) {
    			if (slideNavArray[i].isSelected()) {
    				slideNavArray[i].setSelected(false);
    			}
    		}
        	
    		slideNavArray[position].setSelected(true);
        }
    }
}
