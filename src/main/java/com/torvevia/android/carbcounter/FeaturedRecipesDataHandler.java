/*
 * Collects, from a SAX parse of a plist, the text of every string element, grouped by the dict
 * around it. startElement opens a new list at each dict and a fresh buffer at each string.
 * characters fills the buffer only inside a string, and endElement stores the trimmed text and,
 * when the dict closes, appends the list to recipeList. For
 * <dict><key>name</key><string>Soup</string><string> 12 </string></dict> the result gains ["Soup",
 * "12"]; the key text is dropped because it lies outside any string.
 */
package com.torvevia.android.carbcounter;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the featured recipes plist. Each dict becomes the list of its string values in
 * document order; keys are not stored, so a value's position identifies its field.
 */
public class FeaturedRecipesDataHandler extends DefaultHandler {


    // ===========================================================
    // Fields
    // ===========================================================
 
    private Boolean inStringNode = false;
    /**
     * The dict being filled; null until the first dict opens.
     */
    private ArrayList<String> tempList;
    /**
     * Text of the current string element; SAX may deliver it over several characters calls.
     */
    private StringBuilder buf = new StringBuilder();
    private ArrayList<ArrayList<String>> recipeList = new ArrayList<ArrayList<String>>();
    // ===========================================================
    // Getter & Setter
    // ===========================================================
    
    public FeaturedRecipesDataHandler(){

    }
    
    /**
     * Each element is the ArrayList<String> of one dict's values.
     */
    public ArrayList<ArrayList<String>> getData() {
    	// Returns the live list, complete only once the parse has finished.
    	return this.recipeList;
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
    	 // Matches on localName, which SAX fills only when the parser is namespace-aware.
    	 if (localName.equals("dict")) {
    		 // Each dict gets its own list; the previous one is already in recipeList.
    		 tempList = new ArrayList<String>();
    	 } else if (localName.equals("string")) {
             inStringNode = true;
             buf = new StringBuilder();
         }
    }
    /** Gets be called on closing tags like:
     * </tag> */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
              throws SAXException {
    	 if (localName.equals("dict")) {
    		 recipeList.add(tempList);
    	 }else if (localName.equals("string")) {
             // Surrounding whitespace is trimmed, so " 12 " is stored as "12".
             tempList.add(buf.toString().trim());
             buf = new StringBuilder();
             inStringNode = false;
         }
    }
    
    /** Gets be called on the following structure:
     * <tag>characters</tag> */
    @Override
    public void characters(char[] ch, int start, int length) {
         if(inStringNode) {
        	 // Appends rather than replaces, because one text node can arrive in pieces.
        	 buf.append(ch, start, length);
         }
    }
}
