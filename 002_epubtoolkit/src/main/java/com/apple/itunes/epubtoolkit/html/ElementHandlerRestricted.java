package com.apple.itunes.epubtoolkit.html;

import java.util.HashSet;
import java.util.Set;

/**
 * For elements that hold text and only the listed child elements, compared ignoring case.
 */
class ElementHandlerRestricted extends ElementHandler {
	private final Set<String> allowedChildren = new HashSet<String>();

	ElementHandlerRestricted( String[] allowedChildren ) {
		for ( String child : allowedChildren ) {
			// Stored lowercased in the default locale; the lookup below folds the same way, so
			// matches ignore case.
			this.allowedChildren.add( child.toLowerCase() );
		}
	}

	@Override
	public boolean acceptsChildElement( String elementName ) {
		return allowedChildren.contains( elementName.toLowerCase() );
	}
}
