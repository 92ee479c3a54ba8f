// Stand-in for the longevitysoft Android plist library: the SAX handler that builds a PList.
package com.longevitysoft.android.xml.plist;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

/**
 * Builds a PList from <plist> XML. Elements are matched on qName, so it works whether or not the
 * SAX parser is namespace-aware.
 */
public class PListXMLHandler extends DefaultHandler {

	private PList plist;
	/** The open arrays and dicts, innermost last. */
	private final ArrayList<PListObject> open = new ArrayList<PListObject>();
	/** For each open array or dict, the key it will be stored under in its parent dict. */
	private final ArrayList<String> openKeys = new ArrayList<String>();
	private String pendingKey;
	private StringBuilder text;

	public PList getPlist() {
		return plist;
	}

	@Override
	public void startDocument() throws SAXException {
		plist = new PList();
		open.clear();
		openKeys.clear();
		pendingKey = null;
		text = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		String name = elementName(localName, qName);
		if (name.equals("array") || name.equals("dict")) {
			open.add(name.equals("array") ? new Array() : new Dict());
			openKeys.add(pendingKey);
			pendingKey = null;
		} else if (name.equals("key") || name.equals("string") || name.equals("integer")
				|| name.equals("real") || name.equals("date") || name.equals("data")) {
			text = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = elementName(localName, qName);
		if (name.equals("array") || name.equals("dict")) {
			PListObject done = open.remove(open.size() - 1);
			pendingKey = openKeys.remove(openKeys.size() - 1);
			addValue(done);
		} else if (name.equals("key")) {
			pendingKey = text.toString();
			text = null;
		} else if (name.equals("string")) {
			addValue(new com.longevitysoft.android.xml.plist.domain.String(text.toString()));
			text = null;
		} else if (name.equals("integer") || name.equals("real") || name.equals("date")
				|| name.equals("data")) {
			addValue(new PListObject(name, text.toString().trim()));
			text = null;
		} else if (name.equals("true") || name.equals("false")) {
			addValue(new PListObject(name, name));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	private static String elementName(String localName, String qName) {
		return (qName != null && qName.length() > 0) ? qName : localName;
	}

	/** Puts a finished value into the innermost open array or dict, or makes it the root. */
	private void addValue(PListObject value) throws SAXException {
		if (open.isEmpty()) {
			plist.setRootElement(value);
			return;
		}
		PListObject parent = open.get(open.size() - 1);
		if (parent instanceof Array) {
			((Array) parent).add(value);
		} else {
			if (pendingKey == null) {
				throw new SAXException("plist dict value without a <key>");
			}
			((Dict) parent).put(pendingKey, value);
			pendingKey = null;
		}
	}
}
