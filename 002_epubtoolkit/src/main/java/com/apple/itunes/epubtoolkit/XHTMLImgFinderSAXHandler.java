package com.apple.itunes.epubtoolkit;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The SAX handler for {@link XHTMLImageFinder}. Tracks all image SRC attribute values.
 *
 */
public class XHTMLImgFinderSAXHandler extends XHTMLSAXHandler {
	
	private List<String> images = new ArrayList<String>();
	
	public XHTMLImgFinderSAXHandler() {
		super();
	}
	
	/**
	 * Returns the discovered image (src) values.
	 * 
	 * @return a <code>List</code> of <code>String</code> values of the discovered image (src) values.
	 */
	public List<String> getImages() {
		return images;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		
		if (!isTag(localName, qName, "img")) return;
		// The lookup is by the qualified name "src"; an img without this attribute adds nothing to
		// the list.
		int imgSrcIndex = atts.getIndex("src");
		if (imgSrcIndex < 0) return; 
		images.add(atts.getValue(imgSrcIndex));
		
	}
	
	

}
