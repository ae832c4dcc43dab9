/*
 * Records whether any parsed element matches one of the given tag names, compared in lower case.
 * Read the result with hasTag after parsing.
 */
package com.apple.itunes.epubtoolkit;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The SAX handler for {@link XHTMLTagFinder}. Given the tag name or namespace:tagname (or localName of namespace:tagName)
 * return if there is a match
 *
 */
public class XHTMLTagFinderSAXHandler extends XHTMLSAXHandler {
	
	private List<String> tagList;
	private boolean exists=false;
	
	public XHTMLTagFinderSAXHandler(String ... tagName) {
		super();
		this.tagList = new ArrayList<String>();
		for(String s : tagName) {
			tagList.add(s.toLowerCase());
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Once a match is found, later elements are ignored, and the flag is never reset.
		if (exists) return;
		localName = localName==null ? "" : localName.toLowerCase();
		qName = qName==null ? "" : qName.toLowerCase();
		// lastIndexOf gives -1 when there is no colon, so "svg:image" becomes "image" and "img"
		// stays "img".
		String localNameNoNS = localName.substring(localName.lastIndexOf(":")+1);
		String qNameNoNS = qName.substring(qName.lastIndexOf(":")+1);
		
		for(String tag : tagList) {
			if (tag==null) continue;
			// A tag with a colon must equal the full local or qualified name: "svg:image" matches
			// "svg:image" but not "image". A tag without one, such as "image", also matches
			// "svg:image".
			if (tag.indexOf(":") >= 0) {
				if (tag.equals(localName) || (tag.equals(qName))) {
					exists=true;
				}else {
					continue;
				}
			}else {
				if (tag.equals(localNameNoNS) || (tag.equals(qNameNoNS))) {
					exists=true;
				}else {
					continue;
				}
			}
			break;
		}
	}
	
	public boolean hasTag() {
		return exists;
	}
	

}
