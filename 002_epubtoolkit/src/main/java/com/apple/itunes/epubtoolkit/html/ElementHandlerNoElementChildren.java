/*
 * Marks an element that accepts children in general but refuses every child element.
 */
package com.apple.itunes.epubtoolkit.html;

class ElementHandlerNoElementChildren extends ElementHandler {
	@Override
	public boolean acceptsChildren() {
		return true;
	}

	@Override
	public boolean acceptsChildElement( String elementName ) {
		return false;
	}
}
