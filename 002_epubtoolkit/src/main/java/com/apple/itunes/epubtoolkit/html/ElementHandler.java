package com.apple.itunes.epubtoolkit.html;

/**
 * The nesting rule for elements that have no rule of their own: they hold text and any element.
 * Subclasses narrow it.
 */
class ElementHandler {
	protected ElementHandlerFactory factory;

	public boolean acceptsChildren() {
		return true;
	}

	public boolean acceptsChildElement( String elementName ) {
		return true;
	}

	/**
	 * The field has no initializer and no constructor sets it, so it stays null until this method
	 * runs.
	 */
	void setFactory( ElementHandlerFactory factory ) {
		this.factory = factory;
	}
}
