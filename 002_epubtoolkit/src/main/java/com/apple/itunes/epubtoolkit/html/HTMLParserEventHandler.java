/*
 * Extends HTMLEventHandler with a replaceable delegate handler and a close operation.
 */
package com.apple.itunes.epubtoolkit.html;

interface HTMLParserEventHandler extends HTMLEventHandler {

	public HTMLEventHandler getHtmlEventHandler();

	public void setHtmlEventHandler(HTMLEventHandler eventHandler);

	public void close();
}
