package com.torvevia.android.carbcounter;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the phases XML. Nested dict elements set the level: 1 is the file, 2 a phase and
 * 3 a food item. String text at level 2 becomes a group title. At level 3, the string after a
 * "title" key becomes the item name and the string after an IDNAME key becomes the item id.
 */
public class PhasesDataHandler extends DefaultHandler {
	
	// XML node keys
	// NB this is the key of the child item's id node
	private String IDNAME = "stagingFoodID"; // the XML node keys
    
    public PhasesDataHandler(){
    }

  public PhasesFoodList getData(int phase){
                return phasesData[phase];
        }

    // Used to mark which level we're working on
    private int currentLevel = 0;    
   // Used to mark which phase we're working on
    private int currentPhase = 0;
    // index 0 is unused; phases from the XML start at 1, index 5 holds the 40 phase
    private PhasesFoodList[] phasesData = new PhasesFoodList[6];     
    
    // boolean to determine if we're inside a specific node
    private Boolean inStringNode = false;
    private Boolean inKeyNode = false;
    private String currentKey = "";
    // These hold individual node data    
    private StringBuilder buf = new StringBuilder();    
    private StringBuilder idBuf = new StringBuilder();
    private StringBuilder keyBuf = new StringBuilder();

    /*
    ::::::::::::::::::::::::::::::::::::::::::::::
    ::::::::::::: PARSER EVENT HANDLERS ::::::::::
    ::::::::::::::::::::::::::::::::::::::::::::::
    */
    
    public void startDocument() throws SAXException {        
        // set up vars
        currentLevel = 0;
        currentPhase = 0;
    }
    
    
    public void endDocument() throws SAXException {

    	// The last phase's final group is still pending, because only the next phase key flushes a
    	// phase (see startElement).
    	phasesData[currentPhase].addChildList();
    	
    	// fill the 40 phase with data from all phases
        TreeMap<String, TreeMap<String, String>> fortyList = new TreeMap<String, TreeMap<String, String>>();
    	
        // Requires phases 1 to 4 to be parsed, since a missing one throws here. The TreeMaps sort
        // groups and items by name and keep the first id seen. An item listed with id 12 in phase
        // 1 and id 40 in phase 3 keeps 12.
        for (int pd = 1; pd < 5; pd++){
        	// grab the food item groups and arrays here
			String[] phaseGroups = phasesData[pd].getGroups();
			String[][] phaseChildren = phasesData[pd].getChildren();
			String[][] phaseChildrenIds = phasesData[pd].getChildrenIds();
	    	for (int m = 0; m < phaseGroups.length; m++) {
	    		if (!fortyList.containsKey(phaseGroups[m])){
	    			fortyList.put(phaseGroups[m], new TreeMap<String, String>());
	    		}  
                // Names and ids are paired by index, so every item needs both a title and an id or
                // later pairs shift.
                for (int e = 0; e < phaseChildren[m].length; e++) {
                    if (!fortyList.get(phaseGroups[m]).containsKey(phaseChildren[m][e])){
                            fortyList.get(phaseGroups[m]).put(phaseChildren[m][e], phaseChildrenIds[m][e]); 
                    }    
                }
            }
        }
		
		phasesData[5] = new PhasesFoodList();
		phasesData[5].setPhase(5);
		
        // populate 40 phase with items from other phases
        for (Map.Entry<String, TreeMap<String, String>> group : fortyList.entrySet()) {

            phasesData[5].addGroup(group.getKey());
            for (Map.Entry<String, String> childitem : group.getValue().entrySet()) {
            		phasesData[5].addChild(childitem.getKey());
            		phasesData[5].addChildId(childitem.getValue());
            }            
        }
        // Flushes the children of the last merged group.
        phasesData[5].addChildList();
        
    };

    
    
    public void startElement(String namespaceURI, String localName,
		String qName, Attributes atts) throws SAXException {
    	
    	if (localName.equals("dict")) { // ===== TOP LEVEL NODE
    		currentLevel++;
    	}
		else if (localName.equals("key")) {   // ==== PHASE/GROUP/ITEM KEY NODE			
			// A key directly inside the top dict names a phase, and keys at level 3 name item
			// fields. Keys at level 2 are ignored.
			switch(currentLevel) {
			case 1:
				// store the previous phase's last child list, then start a new phase
				if (currentPhase > 0){
					phasesData[currentPhase].addChildList();
				}
				currentPhase++;
				phasesData[currentPhase] = new PhasesFoodList();
				phasesData[currentPhase].setPhase(currentPhase);
				break;
			case 3:
				// set flag
				inKeyNode = true;
				break;
			};
		}
		else if (localName.equals("string")) {
			inStringNode = true;
		};

    };
    
    public void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {

    	if (localName.equals("dict")) {
    		// end of data dictionary or group or item
    		currentLevel--;
        }
        else if (localName.equals("area")) {
        }
        else if (localName.equals("string")) {
    		switch(currentLevel) {
    		case 2:
    			// this is the category title, add it to the list
    			phasesData[currentPhase].addGroup(buf.toString().trim());
    			buf = new StringBuilder();
    			break;
    		case 3:
	        	if (currentKey.equals("title")){
	        		phasesData[currentPhase].addChild(buf.toString().trim());
	        		buf = new StringBuilder();
	        	} else if (currentKey.equals(IDNAME)){
	        		phasesData[currentPhase].addChildId(idBuf.toString().trim());
	        		idBuf = new StringBuilder();
	        	};
	        	break;
        	};
        	inStringNode = false;
        }
        else if (localName.equals("key")) {
        	// remember the key name for the following string node
        	inKeyNode = false;
        	// currentKey stays set until the next key closes, so it decides where the following
        	// string text goes.
        	currentKey =  keyBuf.toString().trim();
        	keyBuf = new StringBuilder();
        };        
        
    };
    
    
    public void characters(char ch[], int start, int length)
    {
		// grab the values in separate buffers, to be handled separately
    	// (ie append as items, or make first item as category depending on context)

    	String chars = new String(ch, start, length);
    	// A node's text may come in several chunks, so whitespace is trimmed off the whole text
    	// when its node ends (see endElement), not off each chunk.

    	if (this.inStringNode){
    		// ensure we're where we should be
    		switch(currentLevel) {
    		case 2:
    			// this is the category title, added to the list when its node ends
    			buf.append(chars);
    			break;
    		case 3:
    			// if the node is 'title', we know it is a child item name.
    			// if the key matches IDNAME, it is the child item's id.
	        	if (currentKey.equals("title")){
	            	buf.append(chars);
	        	} else if (currentKey.equals(IDNAME)){
	        		idBuf.append(chars);
	        	};
    			break;
    		};
	    }
    	if (this.inKeyNode){
    		// ensure we're where we should be
    		switch(currentLevel) {
    		case 3:
    			keyBuf.append(chars);
    			break;
    		};
	    }            		
    };
    
}
