/*
 * Hosts the recipe screens as embedded activities and keeps their decor views on a history stack.
 * showHome, showResults and showItemDetail each start a child activity under the same id,
 * "RecipesActivity", push its view and make it the content. popView drops the top view and shows
 * the one below it. Child activities reach this group through the static self field. onResume
 * rebuilds the stack with only the home view unless exactly one view is on it.
 */
package com.torvevia.android.carbcounter;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

public class RecipesActivity extends ActivityGroup {
	/**
	 * Last entry is the view on screen.
	 */
	private ArrayList<View> myActivityHistory;
	/**
	 * Set in onCreate; child screens call popView, showItemDetail and the dialog context through
	 * it.
	 */
	public static RecipesActivity self;
	/**
	 * Set by each show method; popView leaves it unchanged.
	 */
	private String mode = "search";
	public Boolean homeSingleClick = false;
	
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    self = this;
	    myActivityHistory = new ArrayList<View>();
	}
	
	@Override
	protected void onResume(){
	    super.onResume();
	    // An empty stack (first start) or one deeper than home is reset to a single home view;
	    // exactly one view is kept as it is.
	    if(myActivityHistory.size() == 0 || myActivityHistory.size() > 1){
	    	this.clearHistory();
	    	showHome();
	   }
	}
	
	private void clearHistory()
    {
		if(myActivityHistory.size() > 0){
	    	 myActivityHistory.clear();
	     }else{
	    	 return;
	     }
    }
		
    private void showHome() {
    
        final Intent theIntent = new Intent(this, RecipeHome.class);
        
        final View view = getLocalActivityManager().
                startActivity("RecipesActivity",
                    theIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK)).
                getDecorView();
                
        
        Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        // The home view becomes the only entry, because clearHistory runs before this in onResume.
        addNewLevel(view);
        
    	homeSingleClick = false;
    	mode = "home";
    	
    }
    
    protected void showResults(Intent intent) {
    	
        final View view = getLocalActivityManager().
                startActivity("RecipesActivity",
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP)).
                getDecorView();
        
        Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
    	view.startAnimation(hyperspaceJump);
    	addNewLevel(view);
    	mode = "list";
    	
    }
    
    protected void showItemDetail(String foodID) {
    	
    	Intent theIntent = new Intent(this, RecipeDetail.class);
    	// foodID must be a numeric string; it is sent as an int extra named "id".
    	theIntent.putExtra("id", Integer.parseInt(foodID));
        
    	View view = getLocalActivityManager().
                startActivity("RecipesActivity",
                    theIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP)).
                getDecorView();
        
        Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
    	view.startAnimation(hyperspaceJump);
    	addNewLevel(view);
    	mode = "detail";
    	
    }
    
    protected void popView() {
    	  // The bottom entry is never removed, so back on the first screen does nothing here.
    	  if(myActivityHistory.size() > 1) {
	    	  myActivityHistory.remove(myActivityHistory.size()-1);
	    	  View view = myActivityHistory.get(myActivityHistory.size()-1);
	    	  Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
	    	  view.startAnimation(hyperspaceJump);
	    	  setContentView(view);
	    	  this.homeSingleClick = false;
    	  }
    }

    
   
    /**
     * Pushes the view and shows it, so the top of the stack and the content always match.
     */
    public void addNewLevel(View withView) {
	    myActivityHistory.add(withView);
	    setContentView(withView);     
	}
       
    @Override 
    public void onBackPressed()
    {
    	// Back from the group and from RecipeList both end in popView.
    	RecipesActivity.self.popView();
    }
        
    private TorveviaApp getApp() {
		return (TorveviaApp) super.getApplication();
	}
    
    
}
