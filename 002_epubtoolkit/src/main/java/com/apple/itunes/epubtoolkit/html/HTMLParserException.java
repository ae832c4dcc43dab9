/*
 * Checked exception for HTML parsing failures, declared by HTMLTagFilter.processInput; each
 * constructor passes its arguments to Exception.
 */
package com.apple.itunes.epubtoolkit.html;

public class HTMLParserException extends Exception {

	public HTMLParserException() {
		super();
	}

	public HTMLParserException(String message, Throwable cause) {
		super(message, cause);
	}

	public HTMLParserException(String message) {
		super(message);
	}

	public HTMLParserException(Throwable cause) {
		super(cause);
	}

}
