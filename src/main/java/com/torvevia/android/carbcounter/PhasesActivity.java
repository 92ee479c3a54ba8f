/*
 * Hosts the phases list and phase detail screens inside one window. It keeps each started
 * activity's decor view on a stack and shows the top one. Resume resets the stack to just the
 * list, showDetail pushes a detail view, and back pops to the previous view. A phase id set
 * through setPhase, and saved across instance state, picks the image in the info dialog.
 */
package com.torvevia.android.carbcounter;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;

public class PhasesActivity extends ActivityGroup { 
    
	/**
	 * Set in onCreate; back handling and the dialog builder go through it.
	 */
	public static PhasesActivity self;
	/**
	 * Stack of shown views, with the last element on screen. Its size decides what resume does and
	 * whether back does anything.
	 */
	private ArrayList<View> myActivityHistory;
   
 	private int phaseID = 0;
 	private String mode = "list";
	private Dialog dialog = null;
	 
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
        myActivityHistory = new ArrayList<View>();

  }

		
	@Override
	protected void onResume() {
  	super.onResume();
  	getApp().googleTrackEvent("Phases", "view", "View phases section", 0);
 		// A stack of exactly one view, the list, is left as it is. An empty stack on first resume,
 		// or a detail left open, is reset so the list shows. For example, size 2 after showDetail
 		// becomes the list alone.
 		if (myActivityHistory.size() == 0 || myActivityHistory.size()>1) {	
        	clearHistory();
        	showList();
        }
	}
	
	@Override
	protected void onPause() { 
  		super.onPause();
	}
	  
 	private void clearHistory() {
        if (myActivityHistory.size() > 0) {
				myActivityHistory.clear();
		}
 	}
 	
 	private TorveviaApp getApp() {
      return ((TorveviaApp)super.getApplication());
  }
	  
	protected void popView() {
		// With one view left, back does nothing, so the list is never popped.
		if  (myActivityHistory.size() > 1)
        	{
            	myActivityHistory.remove(myActivityHistory.size() - 1);
            	View view = myActivityHistory.get(myActivityHistory.size() - 1);
            	Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);                 
            	view.startAnimation(hyperspaceJump);
            	setContentView(view);
            	
        	}
	}
	 		
	private void showList() {
		
        Intent theIntent = new Intent(this, PhasesList.class);
        
        // Start the list activity inside this group and show its window
        View view = getLocalActivityManager().startActivity("PhasesActivity", theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).getDecorView();
        
        AnimationUtils.loadAnimation(this, R.anim.slide_left_in);                 
               
        // The list becomes the only entry, because onResume clears the stack before calling
        // showList.
        addNewLevel(view);
        mode = "list";
       
	}
	
	public void addNewLevel(View withView)
    {
        myActivityHistory.add(withView);      
        setContentView(withView);

     }
	
	/**
	 * dtl and fid reach PhasesDetail as the itemname and id extras, with parent set to phases. The
	 * new view slides in from the left and goes on top of the stack.
	 */
	public void showDetail(String dtl, int fid) {


		Intent theIntent = new Intent(this, PhasesDetail.class);
		theIntent.putExtra("itemname", dtl);
		theIntent.putExtra("id", fid);
		theIntent.putExtra("parent", "phases");
        
        View view = getLocalActivityManager().startActivity("PhasesActivity", theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        
        Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);                 
        view.startAnimation(hyperspaceJump);
        addNewLevel(view);
        mode = "details";
	}
	 
	
    
    
    /**
     * Selects the dialog image: phase 5 shows torvevia40_mobi, and any other value shows
     * torvevia20_mobi.
     */
    public void setPhase(int id) {
    	phaseID = id;
    }
    
    public void onBackPressed() {
    	self.popView();
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// Stored under LastPhase so a recreated group shows the same dialog image. A missing key
    	// restores 0, which selects the torvevia20_mobi image.
    	savedInstanceState.putInt("LastPhase", phaseID);
    }
      
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
     	super.onRestoreInstanceState(savedInstanceState);
     	phaseID = savedInstanceState.getInt("LastPhase");
    }
    
    /*
	 * DIALOG
	 */
	@Override 
	protected Dialog onCreateDialog(int id) {
	  	// Any id builds the same dialog: a translucent, untitled window with a dim of 0.70 behind
	  	// it.
	  	dialog = new Dialog(self, android.R.style.Theme_Translucent_NoTitleBar);
	  	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  	dialog.setCancelable(false);        
	  	dialog.setContentView(R.layout.phases_info_dialog); 
	  	dialog.setCancelable(true);

	  	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	  	lp.dimAmount = 0.70f;
	  	dialog.getWindow().setAttributes(lp);
	  	dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
       
	  	ImageView imageView = (ImageView)dialog.findViewById(R.id.image_view);
	  	if (phaseID == 5) {
	  		imageView.setImageResource(R.drawable.torvevia40_mobi);
	  	}
	  	else {
	  		imageView.setImageResource(R.drawable.torvevia20_mobi);
	  	}
	  	
	  	ImageView dialogCloseBtn = (ImageView)dialog.findViewById(R.id.close_btn);
	  	dialogCloseBtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// removeDialog drops the dialog cached under 88, so the next showDialog with that
        		// id rebuilds it and reads the current phaseID again.
        		removeDialog(88);
        	}
    	});
       
	  	return dialog;
	}
	
	
    
}
