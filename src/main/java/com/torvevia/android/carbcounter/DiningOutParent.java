/*
 * Hosts the dining-out screens as a stack of views inside one ActivityGroup. Every resume empties
 * the stack and pushes a fresh map, so any open detail is dropped. showDetail and showItemDetail
 * push views with the forward slide, and Back pops them with the reverse slide, stopping at the
 * map.
 */
package com.torvevia.android.carbcounter;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

public class DiningOutParent extends ActivityGroup {

	/**
	 * Set in onCreate to the latest instance; onBackPressed acts through it.
	 */
	public static DiningOutParent self;
	private String mode = "map";
	/**
	 * The last element is the view on screen, and index 0 is the map.
	 */
	private ArrayList<View> myActivityHistory;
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
		// Clears the history first, so the map pushed next becomes the only level.
		clearHistory();
		showMap();
	}
	
	private void clearHistory() {
		if (myActivityHistory.size() > 0) {
			while (myActivityHistory.size() > 0) {
				myActivityHistory.remove(0);
			}
		} else return;
	}
	
	private TorveviaApp getApp() {
		return (TorveviaApp)super.getApplication();
	}

	/**
	 * Never removes the map; for example, a size of 2 becomes 1, and a size of 1 does nothing.
	 */
	protected void popView() {
		if (myActivityHistory.size() > 1) {
			myActivityHistory.remove(myActivityHistory.size() - 1);
			View view = myActivityHistory.get(myActivityHistory.size() - 1);
			Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
					R.anim.slide_right_in);
			view.startAnimation(hyperspaceJump);
			setContentView(view);
		}
	}
	
	private void showMap() {
		Intent theIntent = new Intent(this, DiningOutActivity.class);
		View view = getLocalActivityManager()
				.startActivity("DiningOutParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
				.getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		addNewLevel(view);

		mode = "map";
	}
	
	public void addNewLevel(View withView) {
		myActivityHistory.add(withView);
		setContentView(withView);
	}

	/**
	 * Adds CLEAR_TOP to the caller's own intent, because addFlags changes and returns that same
	 * object.
	 */
	public void showDetail(Intent i) {
		View view = getLocalActivityManager()
				.startActivity(
						"DiningOutParent",
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);

		mode = "details";
	}

	/**
	 * Opens the shared item detail screen with parent "diningout" and the given name and id.
	 */
	public void showItemDetail(String name, int id) {
		Intent theIntent = new Intent(this, PhasesDetail.class);
		theIntent.putExtra("itemname", name);
		theIntent.putExtra("parent", "diningout");
		theIntent.putExtra("id", id);
		View view = getLocalActivityManager()
				.startActivity("DiningOutParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);

		mode = "itemdetails";
	}
	
	@Override
	public void onBackPressed() {
		self.popView();
	}
}
