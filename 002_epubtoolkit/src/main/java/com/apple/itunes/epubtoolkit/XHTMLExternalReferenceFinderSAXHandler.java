package com.apple.itunes.epubtoolkit;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Finds references to resources outside the EPUB container: a reference attribute holding an
 * http, https or ftp URL on any element but a hyperlink (a, area), which leads elsewhere rather
 * than loading a resource.
 */
public class XHTMLExternalReferenceFinderSAXHandler extends XHTMLSAXHandler {
	/**
	 * Allows leading whitespace and any letter case. DOTALL lets a value with a line break after
	 * the scheme still match.
	 */
	private static final Pattern REMOTE_URL_PATTERN = Pattern.compile("\\s*(https?|ftp)://.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private boolean hasExternalReference;

	public XHTMLExternalReferenceFinderSAXHandler() {
		super();
	}

	public boolean hasExternalReference() {
		return hasExternalReference;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Stops looking once one reference is found. a and area are skipped because they lead
		// elsewhere rather than load a resource.
		if (hasExternalReference || isTag(localName, qName, "a") || isTag(localName, qName, "area")) {
			return;
		}
		for (int i = 0; i < atts.getLength(); i++) {
			String value = atts.getValue(i);
			// Every attribute is checked, and one remote reference on any element is enough.
			if (isReferenceAttribute(atts.getQName(i), value) && REMOTE_URL_PATTERN.matcher(value).matches()) {
				hasExternalReference = true;
			}
		}
	}
}
