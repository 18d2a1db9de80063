package com.ixbedor.aisparser.xmlparser;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML text to a DOM document, and the text of an element's children.
 */
public class XMLParser {

	/**
	 * Null when the text is not well-formed XML.
	 */
	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e("Error: ", e.getMessage());
			return null;
		}
	}

	/**
	 * The text of the first element named key inside item, or "" when there is none.
	 */
	public String getValue(Element item, String key) {
		Node node = item.getElementsByTagName(key).item(0);
		return node == null ? "" : node.getTextContent();
	}
}
