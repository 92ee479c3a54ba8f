/*
 * Host glue, not part of the app: the JVM's default SAX parser fills localName only when it is
 * namespace-aware, while Android's default parser always does. Named by the
 * javax.xml.parsers.SAXParserFactory system property in the test runs, so that the app's handlers,
 * which match on localName, see what they see on a phone.
 */
package com.torvevia.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends javax.xml.parsers.SAXParserFactory {

	private final javax.xml.parsers.SAXParserFactory jdk = javax.xml.parsers.SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		jdk.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		// This ignores the settings made on this factory itself, such as setNamespaceAware or
		// setValidating, and always builds from the wrapped factory; the JDK's own factory applies
		// them to each parser it makes.
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
