/*
 * Collects one phase's food groups and, for each group, the item names and item ids, for display
 * in an expandable list. Items are staged in temporary lists and moved into the per-group lists
 * only by addChildList. addGroup calls addChildList before it increments groupCount, so the items
 * staged so far go to the previous group. For example, addGroup("A"), addChild("x"),
 * addGroup("B"), addChild("y") and a final addChildList() give groups [A, B] and children [[x],
 * [y]].
 */
package com.torvevia.android.carbcounter;

import java.util.ArrayList;
import java.util.List;

public class PhasesFoodList {
	
	private int phaseID;
	private ArrayList<String> groups;
	private ArrayList<ArrayList<String>> children;
    private ArrayList<ArrayList<String>> childrenIds;
    /**
     * Names for the group being filled, not yet in children; replaced rather than cleared once
     * committed.
     */
    private ArrayList<String> tempChildList;
    private ArrayList<String> tempChildIds;
    
	/**
	 * Groups added so far; while it is 0, addChildList drops staged items instead of committing
	 * them.
	 */
	private int groupCount = 0;
	
    public PhasesFoodList() {
        this.groups = new ArrayList<String>();
        this.children = new ArrayList<ArrayList<String>>();
        this.childrenIds = new ArrayList<ArrayList<String>>();
        this.tempChildList = new ArrayList<String>();
        this.tempChildIds = new ArrayList<String>();
    }
    
    public void setPhase(int i){
    	this.phaseID = i;
    }
    
    /**
     * A call per group header: it commits the staged items to the previous group and then counts
     * the new one.
     */
    public void addGroup(String groupName){
    	this.groups.add(groupName);
    	// ok to call here, creates blank array for empty groups
    	this.addChildList();
    	this.groupCount++;
    }
    
    public String[] getGroups(){
    	String[] sgroups = new String[this.groups.size()];
    	return this.groups.toArray(sgroups);
    }
    
    public void addChild(String childName){
    	this.tempChildList.add(childName);
    }

    public void addChildId(String childId){
            this.tempChildIds.add(childId);
        }
    
    /**
     * One row per committed group. Row i matches groups[i] only after the final addChildList;
     * until then the last group has no row.
     */
    public String[][] getChildren() {
        String[][] childArray = new String[this.children.size()][];
                for(int i = 0; i < this.children.size(); i++) {
                	List favList = this.children.get(i);
                	childArray[i] = (String[]) favList.toArray(new String[favList.size()]);
                }
        return childArray;
    }	

    /**
     * Same shape as getChildren; each id pairs with the name at the same position only if callers
     * add exactly one id per name.
     */
    public String[][] getChildrenIds() {
        String[][] childArray = new String[this.childrenIds.size()][];
                for(int i = 0; i < this.childrenIds.size(); i++) {
                        List favList = this.childrenIds.get(i);
                        childArray[i] = (String[]) favList.toArray(new String[favList.size()]);
                }
        return childArray;
    }

    /**
     * New lists are created instead of clearing the old ones, because the old ones are now stored
     * in children and childrenIds.
     */
    public void addChildList(){
    	// copy the child array to the main array and reset temp array
    	if (this.groupCount > 0){
    		this.children.add(tempChildList);
    	}
    	this.tempChildList = new ArrayList();
    	if (this.groupCount > 0){
    		this.childrenIds.add(tempChildIds);
    	}
    	this.tempChildIds = new ArrayList();
    }


}
