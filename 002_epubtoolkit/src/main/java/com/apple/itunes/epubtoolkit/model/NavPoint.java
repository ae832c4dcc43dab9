/*
 * Common view of a navigation entry: target URI, label and element.
 */
package com.apple.itunes.epubtoolkit.model;

import org.jdom2.Element;

public interface NavPoint {

	public String getURI();

	void setURI(final String src);

	public String getLabel();

	public Element getDOMElement();

}
