/*
 * SAX handler that reads plist-style XML into a barcode-to-net-carbs map. A key element sets the
 * current key, the string element after it is kept as the barcode or the netcarbs value depending
 * on that key, and the end of each dict stores the pair. checkKey and getData look values up once
 * parsing is done.
 */
package com.torvevia.android.carbcounter;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TorveviaProductDataHandler extends DefaultHandler 
{
	/**
	 * A later dict with the same barcode overwrites the earlier one; getData returns null for an
	 * unknown barcode.
	 */
	private HashMap<String, String> productList = new HashMap<String, String>();
	private Boolean inStringNode = false;
	private Boolean inKeyNode = false;
	private String tempValue;
	private String tempCode;
	private String currentKey = "";
	
	private StringBuilder buf = new StringBuilder();
	
	private ArrayList<ArrayList<String>> recipeList = new ArrayList<ArrayList<String>>();
	private ArrayList<String> tempList;

	
	
    // =========================================================== 
    // Public Methods
    // =========================================================== 
    public Boolean checkKey(String barcode)
    {
    	return productList.containsKey(barcode);
    }
    
    public String getData(String barcode)
    {
    	return productList.get(barcode);
    }
    
    
    // =========================================================== 
    // Overridden Methods
    // ===========================================================
    @Override
    public void startDocument() throws SAXException 
	{
	}

    @Override
	public void endDocument() throws SAXException 
	{
	}

    @Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
        if (localName.equals("dict")) {
        	// Each dict starts with an empty code and value, so a dict without a barcode string is
        	// stored under the empty key.
        	tempValue ="";
        	tempCode = "";
        } else if (localName.equals("string")) {
        	inStringNode = true;
        	buf = new StringBuilder();
        } else if (localName.equals("key")) {
        	inKeyNode = true;
        	buf = new StringBuilder();
        }
	}
    
    @Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		if (localName.equals("dict")) // Adds the product to the list
		{
			productList.put(tempCode, tempValue);
		} else if (localName.equals("string")) {
			// Strings under any other key are read and then discarded.
			if (currentKey.equals("barcode"))
			{
				tempCode = buf.toString();
				
			} else if (currentKey.equals("netcarbs")) {
				tempValue = buf.toString();
				
			}
			buf = new StringBuilder();
			inStringNode = false;
			
         } else if (localName.equals("key")) {
        	 currentKey = buf.toString();
        	 inKeyNode = false;
         }
    }
   
    @Override
	public void characters(char[] ch, int start, int length) 
	{
		String chars = new String(ch, start, length);
		// Each character chunk is trimmed and appended only inside a string or key element. SAX
		// may split one text node into several chunks, so the text is gathered in buf until the
		// end tag.
		chars = chars.trim();
		if (inStringNode || inKeyNode)
		{
			buf.append(chars);
		}
	}

   
}
