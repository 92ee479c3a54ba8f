/*
 * Hosts the favorites screens inside one tab as a stack of views. `myActivityHistory` holds the
 * decor views of child activities; `addNewLevel` pushes and shows one, and `popView` pops back to
 * the one beneath. When only the root is left, `popView` instead switches the app to another tab
 * chosen by the return section. `onResume` rebuilds the stack with the favorites list as its root.
 * `showItemDetail` records the chosen food id and pushes a recipe or phases detail screen, picked
 * by the current list id. The static `self` gives other code a handle on the live group.
 */
package com.torvevia.android.carbcounter;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

public class FavoritesParent extends ActivityGroup  {
	
	/**
	 * Assigned in `onCreate`, so it points at the most recently created group; `onBackPressed`
	 * goes through it.
	 */
	public static FavoritesParent self;
	private static final String TAG = FavoritesParent.class.getSimpleName();
	
	/**
	 * Which screen was last pushed: "list" from `showMainList` or "itemdetails" from
	 * `showItemDetail`.
	 */
	private String mode = "list";
	
	/**
	 * Stack of hosted views with the root at index 0; the last entry is the one currently on
	 * screen.
	 */
	private ArrayList<View> myActivityHistory;
	private Dialog dialog = null;

	private Boolean actionDelete = false;
	
    /** Currently selected favorites list id */
    private int currentListId = 1;
    /** Favorites list ids, indexed by selection */
    public static int[] listIds = { 0, 1, 2, 3 };
	
    /**
     * Food id of the item last opened through `showItemDetail`, exposed by `getFoodId`.
     */
    private int curFoodId;
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        self = this;
        // Created empty here, so the first `onResume` finds size 0 and builds the list screen.
        myActivityHistory = new ArrayList<View>();
    }
    
    private TorveviaApp getApp() {
		return (TorveviaApp) super.getApplication();
	}
    
    
    public Boolean getActionDelete() {
    	return this.actionDelete;
    }
    
    public void setActionDelete(Boolean val) {
    	this.actionDelete = val;
    }
    
    public int getFoodId() {
    	return this.curFoodId;
    }
    
    /**
 	 * @desc Set the current list id from the given selection index.
 	 * @param index - int - index into listIds
 	 */
 	public void setCurrentListId(int index)
 	{
 		// Precondition: index must be 0..3, otherwise the array access throws
 		// `ArrayIndexOutOfBoundsException`.
 		this.currentListId = listIds[index];
 	}
 	
 	/**
 	 * @desc Get current list id
 	 * @returns current list id - int 
 	 */
 	public int getCurrentListId()
 	{
 		return this.currentListId;
 	}
    
    /**
     * Pops the top view and shows the previous one sliding in from the right. At the root it
     * leaves the stack alone: "dailyPlan" switches to tab 2, "progress" to tab 1 (both reset the
     * section to "app"), and any other section does nothing.
     */
    protected void popView() {
        if(this.myActivityHistory.size() > 1){
        	
        	this.myActivityHistory.remove(this.myActivityHistory.size()-1);
        	// After the removal, the new last element is the screen that was under the popped one.
        	View currentView = this.myActivityHistory.get(this.myActivityHistory.size()-1);
        	
        	Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        	currentView.startAnimation(hyperspaceJump);
        	
            setContentView(currentView);
        } else {
        	if(getApp().getReturnSection().equals("dailyPlan")){
        		getApp().setReturnSection("app");
        		getApp().setCurrentTab(2);
        	} else if(getApp().getReturnSection().equals("progress")){
        		getApp().setReturnSection("app");
        		getApp().setCurrentTab(1);
        	} 
        	
        }     
    }
    
    /**
     * Every pushed view goes through here, so the history order matches what `popView` unwinds.
     */
    public void addNewLevel(View v) {
    	this.myActivityHistory.add(v);
        setContentView(v);
	}
    
    private void showMainList() {
    	
	    // Drops every hosted child activity so the list is started from an empty manager.
	    this.getLocalActivityManager().removeAllActivities();
	   
	    Intent i = new Intent(this, FavoritesActivity.class);
	    // Both this and `showItemDetail` start their child under the same id "FavoritesParent".
	    final Window w = this.getLocalActivityManager().startActivity("FavoritesParent", 
	                              i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	    final View v = w.getDecorView();
	    
	    Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
	    
	    addNewLevel(v);
	    this.mode = "list";
	    
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        getApp().googleTrackEvent("Favorites", "view", "View Favorites", 0);
        // Rebuilds when the stack is empty (first resume) or deeper than one level (a detail was
        // open), so the tab reopens at the list. With exactly one entry the existing list view is
        // kept.
        if ((this.myActivityHistory.size() == 0) || (this.myActivityHistory.size() > 1)) {
        	clearHistory();
        	showMainList();
        }
        
        //if not logged in, show login dialog
   		if(!getApp().isLoggedIn()){
   			getApp().showLoginDialog(this);	
   		}
        
    }
    

	/**
	 * Empties the history by removing from the front until the size reaches 0.
	 */
	private void clearHistory() {
    	while(this.myActivityHistory.size() > 0){
    		this.myActivityHistory.remove(0);
    	}
    }
    
    public void showItemDetail(int fid, String name) {
    	
    	this.curFoodId = fid;
    	Intent i;
    	
    	// List id 1 opens `RecipeDetail`; every other id (0, 2, 3) opens `PhasesDetail`.
    	if(this.currentListId == 1){
    		i = new Intent(this, RecipeDetail.class);
    	} else {
    		i = new Intent(this, PhasesDetail.class);
    	}
    	
    	i.putExtra("itemname", name);
    	i.putExtra("parent", "favorites");
    	i.putExtra("id", fid);
    	
    		
	    final Window wa = this.getLocalActivityManager().startActivity("FavoritesParent",i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	    final View v = wa.getDecorView();
	    
	   
    	// Forward navigation slides in from the left, mirroring the slide-right animation in
    	// `popView`.
    	Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
	    v.startAnimation(hyperspaceJump); 
	    
        addNewLevel(v);
	    this.mode = "itemdetails";
    }
    
    
    @Override
    public void onBackPressed(){
    	self.popView();
    }
    
    
    @Override
    protected void onPause() {
       super.onPause();
       // Any dialog the app has open is closed whenever this tab pauses.
       getApp().closeDialog();
    }
    
   
}
