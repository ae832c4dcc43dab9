/*
 * Callback contract for HTML parse events: start tags with SAX attributes and an empty-element
 * flag, end tags, text, DTDs, document declarations and comments, each with its event context,
 * plus an element-name setter.
 */
package com.apple.itunes.epubtoolkit.html;

import org.xml.sax.Attributes;

public interface HTMLEventHandler {

	public void handleStartElement(String tag, Attributes attrs, boolean isEmpty, HTMLEventContext eventContext);

	public void handleEndElement(String tag, HTMLEventContext eventContext);

	public void handleText(String text, HTMLEventContext eventContext);

	public void handleDTD(String dtd, HTMLEventContext eventContext);

	public void handleDocumentDeclaration(String declaration, HTMLEventContext eventContext);

	public void handleComment(String comment, HTMLEventContext eventContext);

	public void setTextParentElement(String element);

}
