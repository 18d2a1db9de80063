/*
 * Turns XML property-list text into plain Java objects. objectFromXml parses the text into a DOM
 * and checks that the root is a plist element with exactly one element child. It hands that child
 * to parse, which recurses through dict and array children and converts each leaf by its tag. Any
 * failure on the way comes out as one XmlParseException: from the XML parser, a number or date
 * parse, a Base64 decode or the shape checks.
 */
package com.ixbedor.aisparser.plistparser;

import android.util.Base64;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads an XML property list: dict as HashMap, array as ArrayList, string as String, integer as
 * Integer (Long when it does not fit), real as Double, true and false as Boolean, date as Date and
 * data as byte[].
 */
public class Plist {

	public static Object objectFromXml(String xml) throws XmlParseException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// The plist DTD is never fetched.
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Any external entity resolves to empty input, so a DOCTYPE that names the
					// plist DTD parses without a network or file read.
					return new InputSource(new StringReader(""));
				}
			});
			Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			List<Element> values = children(root);
			if (!root.getTagName().equals("plist") || values.size() != 1)
				throw new IllegalArgumentException("not a plist");
			return parse(values.get(0));
		} catch (Exception e) {
			throw new XmlParseException("Invalid plist: " + e.getMessage(), e);
		}
	}

	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<Element>();
		// Only element nodes are kept, so whitespace text, comments and processing instructions
		// between values are skipped.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) node);
		}
		return list;
	}

	private static Object parse(Element element) throws Exception {
		String tag = element.getTagName();
		// The trimmed text serves numbers, dates and data; strings read the untrimmed content, so
		// their leading and trailing spaces survive.
		String text = element.getTextContent().trim();
		if (tag.equals("dict")) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			List<Element> entries = children(element);
			if (entries.size() % 2 != 0)
				throw new IllegalArgumentException("key without value");
			for (int i = 0; i < entries.size(); i += 2) {
				if (!entries.get(i).getTagName().equals("key"))
					throw new IllegalArgumentException("dict entry without key");
				// The key text is used as it is, and a repeated key keeps the value that came
				// last.
				dict.put(entries.get(i).getTextContent(), parse(entries.get(i + 1)));
			}
			return dict;
		} else if (tag.equals("array")) {
			ArrayList<Object> array = new ArrayList<Object>();
			for (Element child : children(element))
				array.add(parse(child));
			return array;
		} else if (tag.equals("string")) {
			return element.getTextContent();
		} else if (tag.equals("integer")) {
			long value = Long.parseLong(text);
			// An Integer is returned when the cast loses nothing: 3 gives Integer 3, while
			// 4294967296 does not fit and comes back as Long.
			if (value == (int) value)
				return (int) value;
			return value;
		} else if (tag.equals("real")) {
			return Double.parseDouble(text);
		} else if (tag.equals("true") || tag.equals("false")) {
			return tag.equals("true");
		} else if (tag.equals("date")) {
			// Only the UTC form with a literal Z is accepted; a value ending in an offset such as
			// +01:00 fails the parse.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(text);
		} else if (tag.equals("data")) {
			return Base64.decode(text, Base64.DEFAULT);
		}
		throw new IllegalArgumentException("unknown element " + tag);
	}
}
