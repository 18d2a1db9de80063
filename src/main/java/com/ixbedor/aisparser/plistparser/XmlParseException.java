package com.ixbedor.aisparser.plistparser;

/**
 * A plist that is not well formed, or holds an element that is not a plist value.
 */
public class XmlParseException extends Exception {

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
