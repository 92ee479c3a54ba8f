/*
 * SAX handler for XML made of dict elements holding key and string pairs. Each closed dict adds a
 * list of its string values, in document order, to restaurantList. A string's meaning comes from
 * the key element before it. Values under "title" collect into places, and values under
 * "factualid" other than "-1" are quoted into allIDs. The getters expose these after parsing.
 */
package com.torvevia.android.carbcounter;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RestaurantListDataHandler extends DefaultHandler {


    // ===========================================================
    // Fields
    // ===========================================================
 
    private String IDNAME = "stagingFoodID";
    /**
     * These flags gate characters(), so only text inside string or key elements is buffered.
     */
    private Boolean inStringNode = false;
    private Boolean inKeyNode = false;
    /**
     * Text of the latest key element; it applies to every string that follows until the next key.
     */
    private String currentKey = "";
    /**
     * Values of the dict being read; strings must appear inside a dict, since this is only created
     * on a dict start tag.
     */
    private ArrayList<String> tempList;
    private StringBuilder buf = new StringBuilder();
    private ArrayList<ArrayList<String>> restaurantList = new ArrayList<ArrayList<String>>();
    private ArrayList<String> places = new ArrayList<String>();
    private ArrayList<String> allIDs = new ArrayList<String>();
    // ===========================================================
    // Getter & Setter
    // ===========================================================
    
    public RestaurantListDataHandler(){

    }
    
    /**
     * A raw list of per-dict value lists, in document order.
     */
    public ArrayList getData() {
    	return this.restaurantList;
    }
    
    public String[] getRestaurantList(){
    	return this.places.toArray(new String[0]);
    }
    
    public String getAllIds(){
    	// ArrayList.toString joins the quoted ids, so ids a and b give ["a", "b"].
    	return this.allIDs.toString();
    }
    
    
    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public void startDocument() throws SAXException {}

    @Override
    public void endDocument() throws SAXException {
         // Nothing to do
    }

    /** Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">*/
    @Override
    public void startElement(String namespaceURI, String localName,
              String qName, Attributes atts) throws SAXException {
    	 // Element names are matched on localName, so the parser must report local names.
    	 if (localName.equals("dict")) {
    		 tempList = new ArrayList<String>();
    	 } else if (localName.equals("string")) {
             inStringNode = true;
             buf = new StringBuilder();
         }  else if (localName.equals("key")) {
             inKeyNode = true;
             buf = new StringBuilder();
         }
    }
    /** Gets be called on closing tags like:
     * </tag> */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
              throws SAXException {
    	 if (localName.equals("dict")) {
    		 // The dict's list is stored only when the dict closes.
    		 restaurantList.add(tempList);
    	 }else if (localName.equals("string")) {
             // Every string value is kept whatever its key; keys themselves are not stored.
             tempList.add(buf.toString());
             
             if(currentKey.equals("title")){
            	 places.add(buf.toString());
             } else if(currentKey.equals("factualid")) {
            	 // An id of "-1" is skipped; others are wrapped in double quotes.
            	 if(buf.toString().equals("-1") == false){
	            	 allIDs.add("\"" + buf.toString() + "\"");
            	 }
            	 
             }
             
             
             buf = new StringBuilder();
             inStringNode = false;
         } else if (localName.equals("key")) {
        	currentKey = buf.toString();
            inKeyNode = false;
        }
    }
    
    /** Gets be called on the following structure:
     * <tag>characters</tag> */
    @Override
    public void characters(char[] ch, int start, int length) {
    	// Each text chunk is trimmed before being appended.
    	String chars = new String(ch, start, length);
    	chars = chars.trim();
         if(inStringNode || inKeyNode) {
        	 buf.append(chars);
         }
    }
}
