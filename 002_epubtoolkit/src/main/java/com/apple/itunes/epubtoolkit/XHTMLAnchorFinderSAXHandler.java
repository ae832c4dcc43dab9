package com.apple.itunes.epubtoolkit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX Handler for checking if a link target exists
 */
public class XHTMLAnchorFinderSAXHandler extends XHTMLSAXHandler {

	private String searchValue;
	private boolean isSearchValuePresent;

	/**
	 * Constructor to initialize the searchValue whose existence has to be checked in
	 * destination elements in that Spine Item.
	 * 
	 * @param searchValue
	 *            A String to check the existence of value as a reference target
	 * 
	 **/

	public XHTMLAnchorFinderSAXHandler(String searchValue) {
		this.searchValue = searchValue;
		this.isSearchValuePresent = false;
	}

	public boolean isSearchValuePresent() {
		return isSearchValuePresent;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		
		// Only reference destination elements can be link targets
		if (!isReferenceDestinationElement(localName) && !isReferenceDestinationElement(qName)) {
			return;
		}

		for (int i = 0; i < attributes.getLength(); i++) {

			String attributeName = attributes.getQName(i);
			String attributeValue = attributes.getValue(i);
			boolean isReference = isReferenceDestinationAttribute(attributeName, attributeValue);

			if (isReference) {
				boolean equals = attributeValue.equals(this.searchValue);
				// Ors the result in, so a later non-matching attribute never clears an earlier
				// match.
				isSearchValuePresent |= equals;
			}
		}

	}
	
}
