/*
 * Checked exception for malformed HTML, with an optional message.
 */
package com.zentetec.servlet.tools.util;

public class MalformedHTMLException extends Exception {

	public String Reason;

	/**
	 * Package-private constructors, so only classes in this package create it.
	 */
	MalformedHTMLException () {
	}

	MalformedHTMLException (String reason) {
		super(reason);
	}
}
