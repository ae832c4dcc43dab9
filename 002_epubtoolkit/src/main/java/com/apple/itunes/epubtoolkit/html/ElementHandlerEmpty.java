/*
 * Marks an element that accepts no children and no child elements.
 */
package com.apple.itunes.epubtoolkit.html;

class ElementHandlerEmpty extends ElementHandler {
	@Override
	public boolean acceptsChildren() {
		return false;
	}

	@Override
	public boolean acceptsChildElement( String elementName ) {
		return false;
	}
}
