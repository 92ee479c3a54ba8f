/*
 * Screen with a splash panel and five phase buttons that switch an expandable list of food groups
 * and items. The list data is parsed once from the phasesFoodList.xml asset through
 * PhasesDataHandler when the adapter is built. A phase tap stores phaseID, picks a slide direction
 * and calls changePhase, which swaps the adapter data between a slide-out and a slide-in
 * animation. Tapping an item passes its name and numeric id to PhasesActivity.self. Back on the
 * list returns to the splash, where phaseID is reset to 0, meaning no phase is selected.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PhasesList extends Activity implements
	ExpandableListView.OnGroupCollapseListener,
	ExpandableListView.OnGroupExpandListener,
	View.OnClickListener,
	ExpandableListView.OnChildClickListener {

	private TextView headingString;
	private TextView titleString;
	/**
	 * 0 while no phase is selected, 1 to 4 for the phase buttons and 5 for the 40 button; it
	 * doubles as the index passed to the data handler's getData.
	 */
	private int phaseID = 0;
	private TextView phaseInfoBtn;
	
	private ExpandableListView phaseList;
	private MyExpandableListAdapter mAdapter;
	
	private LinearLayout splashPage;
	/**
	 * Decides whether the back key is consumed here (list shown) or not (splash shown).
	 */
	private Boolean splashVisible = true;
	private TextView introBtn;
	
	private ImageView phase1Btn;
	private ImageView phase2Btn;
	private ImageView phase3Btn;
	private ImageView phase4Btn;
	private ImageView torvevia40Btn;
	
	private Dialog dialog = null;
	
	/**
	 * Either "left" or "right"; set in onClick and read by changePhase to pick the slide
	 * animations.
	 */
	private String phaseDirection = "left";
	private Animation animationOut;
	private Animation animationIn;
	private String mode = "list";

	   /**
	    * Analytics sessions are opened here and closed in onStop, so each start is paired with a
	    * stop.
	    */
	   @Override
	    protected void onStart() {
	        super.onStart();
	        EasyTracker.getInstance().activityStart(this);
	        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	    }
	    @Override
	    protected void onStop() {
	        super.onStop();
	        EasyTracker.getInstance().activityStop(this);
	        FlurryAgent.onEndSession(this);
	    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.phases);

        titleString = (TextView)this.findViewById(R.id.sectiontitle);
        this.getApp().setTitleStyle(titleString);
        
		// splash dialog stuff
		splashPage = (LinearLayout) findViewById(R.id.splash_wrapper);
		
		TextView intro_headingString = (TextView) this.findViewById(R.id.phases_splash_heading);
		Typeface futuraFace = Typeface.createFromAsset(getAssets(),"fonts/Futura.ttc");
		intro_headingString.setTypeface(futuraFace);
		
		TextView intro_mainString = (TextView) this.findViewById(R.id.phases_splash_maintext);
		Typeface myriadFace = Typeface.createFromAsset(getAssets(),"fonts/MyriadPro-Regular.otf");
		intro_mainString.setTypeface(myriadFace);
		
		TextView intro_footerString = (TextView) this.findViewById(R.id.phases_splash_maintext);
		intro_footerString.setTypeface(myriadFace);
		
		introBtn = (TextView) this.findViewById(R.id.phases_splash_btn);
		introBtn.setOnClickListener(this);

		// other phases stuff
		headingString = (TextView) this.findViewById(R.id.phasesheading);
		headingString.setTypeface(this.getApp().mediumFace());
    	
		// activate info button
		phaseInfoBtn = (TextView) this.findViewById(R.id.phases_info_btn);
		phaseInfoBtn.setOnClickListener(this);
		
		phase1Btn = (ImageView) this.findViewById(R.id.phase1_btn);
		phase1Btn.setOnClickListener(this);

		phase2Btn = (ImageView) this.findViewById(R.id.phase2_btn);
		phase2Btn.setOnClickListener(this);

		phase3Btn = (ImageView) this.findViewById(R.id.phase3_btn);
		phase3Btn.setOnClickListener(this);
		
		phase4Btn = (ImageView) this.findViewById(R.id.phase4_btn);
		phase4Btn.setOnClickListener(this);
		
		torvevia40Btn = (ImageView) this.findViewById(R.id.torvevia40_btn);
		torvevia40Btn.setOnClickListener(this);

		//setup the item list
		phaseList = (ExpandableListView) findViewById(R.id.foodlist1);
		phaseList.setOnGroupCollapseListener(this);
		phaseList.setOnGroupExpandListener(this);
		phaseList.setOnChildClickListener(this);
		
		// Building the adapter parses the XML on the calling thread and loads phase 1, so the list
		// holds data before any phase is chosen.
		mAdapter = new MyExpandableListAdapter();
		
		phaseList.setAdapter(mAdapter);
		
		collapseAllGroups();
		
		// The arrow is set from the state before the click, since the list expands or collapses
		// only after this returns false; an expanded group therefore gets the collapsed arrow.
		phaseList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				// change the arrow image
				ImageView iv = (ImageView) v.findViewById(R.id.listgroup_image);
		    	if (phaseList.isGroupExpanded(groupPosition)) {
		    		iv.setImageResource(R.drawable.list_colapsed);
		    	} else {
		    		iv.setImageResource(R.drawable.list_expanded);
		    	};

		    	return false;
			}
		});
		
		// hide these elements
		headingString.setVisibility(View.GONE);
		phaseInfoBtn.setVisibility(View.GONE);
		
		if (savedInstanceState != null) {
			savedInstanceState.getInt("LastPhase");
		}

	}
	
	private void expandAllGroups()
	{
		for (int i = 0; i < phaseList.getExpandableListAdapter().getGroupCount(); i++){
			phaseList.expandGroup(i);
		}
	}
	
	private void collapseAllGroups(){
		for (int i = 0; i < phaseList.getExpandableListAdapter().getGroupCount(); i++){
			phaseList.collapseGroup(i);
		}
	}

    /**
     * Casts the application object, so the app must run with TorveviaApp as its application class.
     */
    private TorveviaApp getApp() {
        return (TorveviaApp) super.getApplication();
    }

	public void onGroupCollapse(int collapseIndex) {
		}

	public void onGroupExpand(int expandIndex) {
		}

	
	/**
	 * A phase button acts only if it is not already selected; re-tapping the current phase leaves
	 * selectedBtn null and changes nothing.
	 */
	public void onClick(View v) {
		
		ImageView selectedBtn = null;
		
		switch (v.getId()){
			case R.id.phase1_btn:
				if (phaseID != 1){
					
					// Slides right when moving to a lower phase. From phase 3 to phase 1, 3 > 1
					// gives "right"; from the splash, where phaseID is 0, the result is "left".
					phaseDirection = (phaseID > 0 && phaseID > 1 ? "right" : "left" );
					
					phaseID = 1;
					selectedBtn = phase1Btn;
					this.getApp().googleTrackEvent("View phase preferred foods", "view", "Phase", 1);
				}
				break;
			case R.id.phase2_btn:
				if (phaseID != 2){
					
					phaseDirection = (phaseID > 0 && phaseID > 2 ? "right" : "left" );
					
					phaseID = 2;
					selectedBtn = phase2Btn;
					this.getApp().googleTrackEvent("View phase preferred foods", "view", "Phase", 2);
				}
				break;
			case R.id.phase3_btn:
				if (phaseID != 3){
					
					phaseDirection = (phaseID > 0 && phaseID > 3 ? "right" : "left" );
					
					phaseID = 3;
					selectedBtn = phase3Btn;
					this.getApp().googleTrackEvent("View phase preferred foods", "view", "Phase", 3);
				}
				break;
			case R.id.phase4_btn:
				if (phaseID != 4){
					
					phaseDirection = (phaseID > 0 && phaseID > 4 ? "right" : "left" );
					
					phaseID = 4;
					selectedBtn = phase4Btn;
					this.getApp().googleTrackEvent("View phase preferred foods", "view", "Phase", 4);
				}
				break;
			case R.id.phases_info_btn:
				// Hands the current phase to the host activity before asking it to show dialog 88.
				PhasesActivity.self.setPhase(phaseID);
				PhasesActivity.self.showDialog(88);
				this.getApp().googleTrackEvent("View phase info", "view", "Phase", phaseID);
				break;
			case R.id.torvevia40_btn:
				if (phaseID != 5){
					
					// Always "left": every other selection is lower than 5, so the comparison used
					// for the other buttons would give the same result.
					phaseDirection = "left";
					
					phaseID = 5;
					selectedBtn = torvevia40Btn;
					this.getApp().googleTrackEvent("View phase preferred foods", "view", "Phase", 5);
				}
				break;
			case R.id.phases_splash_btn:
				hideSplashPage();
				break;
			}
		
		// Only reached with a button when the selected phase actually changed.
		if (selectedBtn != null){
			changePhase(selectedBtn, "both");
		}
		
	}
	
	/**
	 * With transType "both" the list slides out, the data is swapped when that animation ends, and
	 * then the list slides in; any other value, such as "inonly" from hideSplashPage, swaps the
	 * data at once and only slides in.
	 */
	private void changePhase(ImageView btn, String transType){
		resetPhaseButtons();
		
		// The info text is shared by phases 1 to 4; phase 5 has its own.
		if (this.phaseID != 5){
			phaseInfoBtn.setText(R.string.torvevia20info);			
		} else {
			phaseInfoBtn.setText(R.string.torvevia40info);	
		}
		
		// Get highlighted image ID
		int resID = getResources().getIdentifier("@drawable/program_phase"+this.phaseID+"_on", "id", getPackageName());
		// set it to the button
		btn.setImageResource(resID);
		
		// Both animations are reloaded on every change, so a listener set on an earlier
		// animationOut object is not reused.
		animationOut = ( phaseDirection == "left" ? AnimationUtils.loadAnimation(this, R.anim.slide_left_out) : AnimationUtils.loadAnimation(this, R.anim.slide_right_out) );
		animationIn = ( phaseDirection == "left" ? AnimationUtils.loadAnimation(this, R.anim.slide_left_in) : AnimationUtils.loadAnimation(this, R.anim.slide_right_in) );

		if (transType.equals("both")){
			// slide out list
			phaseList.startAnimation(animationOut);
			// go again after first animation
			animationOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				// The data swap waits for the slide-out to end, so the old phase stays visible
				// while it leaves.
				public void onAnimationEnd(Animation animation) {
					// update the data source
					mAdapter.updateData(phaseID);
					// slide in the list
					phaseList.startAnimation(animationIn);
				}
			});
		} else {
			mAdapter.updateData(phaseID);
			phaseList.startAnimation(animationIn);
		}
		// Scroll position returns to the first row on every phase change.
		phaseList.setSelectionFromTop(0, 0);
		
		// hide splash if needed
		if (splashVisible){
			// When a phase is picked straight from the splash, this hides it; phaseID is already
			// nonzero, so hideSplashPage does not pick phase 1.
			this.hideSplashPage();
		}

		// position this better depending on screen size
		phaseList.setIndicatorBounds(phaseList.getRight() - 40, phaseList.getWidth());
	}
	
	/**
	 * If the splash is dismissed with no phase chosen, phase 1 is selected with an in-only slide.
	 * changePhase calls back into this method once because splashVisible is still true; the
	 * phaseID check stops that inner call from going further.
	 */
	private void hideSplashPage(){
		headingString.setVisibility(View.VISIBLE);
		phaseInfoBtn.setVisibility(View.VISIBLE);
		splashPage.setVisibility(View.GONE);
		if (this.phaseID == 0){
			this.phaseID = 1;
			changePhase(phase1Btn, "inonly");
		}
		this.splashVisible = false;
	}
	
	private void showSplashPage(){
		headingString.setVisibility(View.GONE);
		// INVISIBLE here, unlike GONE in onCreate.
		phaseInfoBtn.setVisibility(View.INVISIBLE);
		splashPage.setVisibility(View.VISIBLE);
		resetPhaseButtons();
		// No phase is selected on the splash, so the next tap on any phase opens its list.
		this.phaseID = 0;
		this.splashVisible = true;		
	}
	
	/**
	 * All five buttons go to their off images before changePhase sets the chosen one on.
	 */
	private void resetPhaseButtons(){
		phase1Btn.setImageResource(R.drawable.program_phase1_off);
		phase2Btn.setImageResource(R.drawable.program_phase2_off);
		phase3Btn.setImageResource(R.drawable.program_phase3_off);
		phase4Btn.setImageResource(R.drawable.program_phase4_off);
		torvevia40Btn.setImageResource(R.drawable.program_phase5_off);
	}
	
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		Object chld = mAdapter.getChild(groupPosition, childPosition);
		// The id string comes from the XML; a missing or non-numeric id throws
		// NumberFormatException, and a group with fewer ids than names throws
		// ArrayIndexOutOfBoundsException.
		int chldID = Integer.parseInt(mAdapter.getChildFoodId(groupPosition, childPosition));
		PhasesActivity.self.showDetail(chld.toString(), chldID);
		return true;
	}	
	

	/**
	 * Back while the list is shown returns to the splash and consumes the key; back on the splash
	 * returns false without calling super, and any other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (!this.splashVisible){ // override back key if splash is hidden
				// show splash, hide other items
				this.showSplashPage();
				bReturn = true;
			} else {
				bReturn = false;
			}
		} else {
			// call super
			bReturn = super.onKeyDown(keyCode, event);
		}
		return bReturn;
	}
	
	public void onBackPressed(){
		// back navigation is handled by the hosting PhasesActivity
		PhasesActivity.self.popView();
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves 0 when the splash is showing.
		savedInstanceState.putInt("LastPhase", phaseID);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// restoreLastPhase ignores 0 and values outside 1 to 5, so a saved splash state leaves the
		// splash in place.
		int lp = savedInstanceState.getInt("LastPhase");
		this.restoreLastPhase(lp);
	}
	
    /**
     * phaseID is set before changePhase because changePhase reads it for the info text, highlight
     * image and adapter data.
     */
    public void restoreLastPhase(int lp) {
    	ImageView phaseButton = null;
    	switch (lp) {
    	case 1:
    		phaseButton = phase1Btn;
    		break;
    	case 2:
    		phaseButton = phase2Btn;
    		break;
    	case 3:
    		phaseButton = phase3Btn;
    		break;
    	case 4:
    		phaseButton = phase4Btn;
    		break;
    	case 5:
    		phaseButton = torvevia40Btn;
    		break;
    	}
    	// restore the selected phase.
    	if (phaseButton != null){
    		phaseID = lp;
        	changePhase(phaseButton, "both");
    	}
    }
    

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }    
	
	/**
	 * Holds the arrays of one PhasesFoodList at a time; children[i] and childrenIds[i] belong to
	 * groups[i], and positions serve as ids.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
	    // children[i] contains the children (String[]) for groups[i].
		private String[] groups;
	    private String[][] children;
	    private String[][] childrenIds;

	    /**
	     * Holds all five phases after parsing; updateData only swaps which phase's arrays the
	     * adapter reads.
	     */
	    private PhasesDataHandler dataHandler;
	    
	    /**
	     * If parsing fails before phase 1 is built, getData(1) returns null and this constructor
	     * throws NullPointerException.
	     */
	    public MyExpandableListAdapter() {
			// parse the xml file here
			this.parseXml();
			
			groups = dataHandler.getData(1).getGroups();    
			children = dataHandler.getData(1).getChildren();
			childrenIds = dataHandler.getData(1).getChildrenIds(); 
	    }
	    
	    /**
	     * Expects 1 to 5; index 0 of the handler's array is never filled, so 0 would throw.
	     * notifyDataSetChanged makes the list redraw from the new arrays.
	     */
	    public void updateData(int phaseid) {
			groups = dataHandler.getData(phaseid).getGroups();    
			children = dataHandler.getData(phaseid).getChildren();
			childrenIds = dataHandler.getData(phaseid).getChildrenIds();
			
			this.notifyDataSetChanged();
			
	    }
		
	    // Children
	    
	    public Object getChild(int groupPosition, int childPosition) {
	        return children[groupPosition][childPosition];
	    }

	    public String getChildFoodId(int groupPosition, int childPosition) {
	    	return childrenIds[groupPosition][childPosition];
	    }

	    /**
	     * Child ids repeat across groups; they are unique only within a group.
	     */
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }

	    public int getChildrenCount(int groupPosition) {
	        return children[groupPosition].length;
	    }
	    
		/**
		 * Builds a full-width row 64 pixels tall, with text centred vertically and inset 36 pixels
		 * from the left.
		 */
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
		       	ViewGroup.LayoutParams.MATCH_PARENT, 64);

		    	// Uses the host activity's static instance as the view context, not this activity.
		    	TextView textView = new TextView(PhasesActivity.self);
		    	textView.setLayoutParams(lp);
		    	// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		    	// Set the text starting position
		    	textView.setPadding(36, 0, 0, 0);
		    	return textView;
		}	    
	    

	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, 
	    	View convertView, ViewGroup parent) {
	        // Reuses a recycled row when given one and inflates phasesitem only otherwise.
	        if (convertView == null) {
	        	LayoutInflater inflater = (LayoutInflater) PhasesList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.phasesitem, null);
	        }
	        TextView tv = (TextView) convertView.findViewById(R.id.itemname);
	        tv.setText(getChild(groupPosition, childPosition).toString());
	        return convertView;

	    }

	    // Group
	    
	    public Object getGroup(int groupPosition) {
	        return groups[groupPosition];
	    }

	    public int getGroupCount() {
	    	return groups.length;
	    }

	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
	    
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	
	        if (convertView == null) {
	        	LayoutInflater inflater = (LayoutInflater) PhasesList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.phasesgroup, null);
	        }

	    	ImageView iv = (ImageView) convertView.findViewById(R.id.listgroup_image);
	    	// The arrow is set from isExpanded on every bind, so recycled group rows never keep a
	    	// stale arrow.
	    	if (isExpanded) {
	    		iv.setImageResource(R.drawable.list_expanded);
	    		
	    	} else {
	    		iv.setImageResource(R.drawable.list_colapsed);
	    	};
	        	        
	        TextView tv = (TextView) convertView.findViewById(R.id.groupname);
	        tv.setText(getGroup(groupPosition).toString());
	        return convertView;
	
	    }

	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }

	    /**
	     * Position-based ids count as stable, which holds only while the arrays stay unchanged
	     * between notifyDataSetChanged calls.
	     */
	    public boolean hasStableIds() {
	        return true;
	    }
	    
	    /**
	     * Parse errors are logged and swallowed. dataHandler is assigned before parsing, so phases
	     * read before a failure stay available; phase 5 is built only in endDocument, after a
	     * complete parse.
	     */
	    private void parseXml() {
	    	InputStream inputStream = null;
	    	try{
	    		SAXParserFactory spf = SAXParserFactory.newInstance();
	    		SAXParser sp = spf.newSAXParser();
	    		XMLReader xr = sp.getXMLReader();
	    		
	    		dataHandler = new PhasesDataHandler();
	    		xr.setContentHandler(dataHandler);

	    		
	    		inputStream = PhasesList.this.getAssets().open("phasesFoodList.xml");
	    		xr.parse(new InputSource(inputStream));
	    		
	    	}catch(ParserConfigurationException pce){
	    		Log.e("SAX XML", "sax parse error", pce);
	    	} catch (SAXException se) {
	    		Log.e("SAX XML", "sax error", se);
	    	} catch (IOException ioe) {
	    		Log.e("SAX XML", "sax parse io error", ioe);

	    	} finally {
	    		// The stream is closed whether or not parsing succeeded, and an error from closing
	    		// is ignored.
	    		if (inputStream != null) try { inputStream.close(); } catch (IOException ioe) {}
	    	};
		}
	}
}
