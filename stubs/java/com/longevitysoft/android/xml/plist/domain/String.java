// Stand-in for the longevitysoft Android plist library: a <string> value.
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {

	public String(java.lang.String value) {
		super("string", value);
	}

	public java.lang.String getValue() {
		return getText();
	}
}
