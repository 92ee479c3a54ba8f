// Stand-in for the longevitysoft Android plist library: runs a SAX parse into a PListXMLHandler.
package com.longevitysoft.android.xml.plist;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PListXMLParser {

	private PListXMLHandler handler;

	public void setHandler(PListXMLHandler handler) {
		this.handler = handler;
	}

	public PListXMLHandler getHandler() {
		return handler;
	}

	/**
	 * Parses the plist in the stream into the handler. Throws IllegalStateException when no
	 * handler is set or no parser can be made, and IOException when the stream cannot be read or
	 * is not a well-formed plist.
	 */
	public void parse(InputStream in) throws IllegalStateException, IOException {
		if (handler == null) {
			throw new IllegalStateException("no PListXMLHandler set");
		}
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			// The plist DOCTYPE names Apple's DTD by URL; it is answered empty, never fetched.
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			reader.parse(new InputSource(in));
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IOException("malformed plist: " + e.getMessage(), e);
		}
	}
}
