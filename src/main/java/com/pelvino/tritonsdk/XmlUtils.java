/*
 * Builds and reads simple XML text by string concatenation and index search, with no escaping or
 * parsing.
 */
package com.pelvino.tritonsdk;

final class XmlUtils {
	
	/**
	 * Null is returned as is. A value containing "CDATA" anywhere is left unwrapped.
	 */
	protected static String cdata(String value) {
		String cdata = value;
		
		if (null != value && 
				!value.contains("CDATA"))
			cdata = "<![CDATA[" + value + "]]>";
		
		return cdata;
	}
	
	protected static String element(String name, String content) {
		return (name.length() > 0) ? "<" + name + ">" + content + "</" + name + ">" : "";
	}
	
	/**
	 * Arguments are name, content pairs. An odd trailing name throws on data[i+1], which is
	 * caught, so the pairs built so far are kept. A null name is replaced in the caller's array
	 * and yields no element.
	 */
	protected static String elements(String... data) {
		StringBuilder out = new StringBuilder();
		
		try {
			for (int i = 0; i < data.length; i += 2) {
				if (null == data[i])
					data[i] = "";
				out.append(element(data[i], data[i + 1]));
			}			
		} catch (Exception e) {
			
		}
		
		return out.toString();
	}
	
	/**
	 * Uses the first opening and first closing tag. Example: "<a>x</a>" with "a" gives o=0, s=3,
	 * e=4, so "x". A missing closing tag makes substring throw, and "" is returned.
	 */
	protected static String getElementText(String xml, String name) {
		String value = "";
		
		try {
			int o = xml.indexOf("<" + name + ">"),
					s = o + name.length() + 2,
					e = xml.indexOf("</" + name + ">");
		
			if (o >= 0)
				value = xml.substring(s, e);
		} catch (Exception e) {

		}
		
		return value;
	}
}
