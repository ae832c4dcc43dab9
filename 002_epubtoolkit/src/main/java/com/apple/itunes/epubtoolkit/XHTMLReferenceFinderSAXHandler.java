package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.cfi.CFI;
import com.apple.itunes.epubtoolkit.cfi.CFISyntaxException;
import com.apple.itunes.epubtoolkit.model.OPFManifestItem;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The SAX handler for {@link XHTMLReferenceFinder}. Checks attribute values for the searchValue only.
 *
 */
class XHTMLReferenceFinderSAXHandler extends XHTMLSAXHandler {
	
	private boolean isSearchValuePresent;
	private String searchValue;
	private boolean decode;
	private OPFManifestItem searchItem;
	
	/**
	 * Creates an XHTMLReferenceFinderSAXHandler. This will search for the specified search value in attr values
	 * @param searchValue The fragment to search for within each attribute value
	 * @param searchItem the manifest item that CFI references are compared with
	 * @param decode attribute values are first run through {@link FileUtilities#decodeURIPath(String)} before compared to referenceString if this flag is true
	 */
	public XHTMLReferenceFinderSAXHandler(String searchValue, OPFManifestItem searchItem, boolean decode) {
		super();
		this.searchValue = searchValue;
		this.isSearchValuePresent = false;
		this.decode = decode;
		this.searchItem = searchItem;
	}
	
	public boolean isSearchValuePresent() {
		return isSearchValuePresent;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {		
		// Only attributes accepted by isReferenceAttribute are tested. The flag is OR-ed, so once
		// it is true it stays true for the rest of the parse.
		for(int i=0; i<atts.getLength(); i++) {
			String attrQName = atts.getQName(i);
			String attrValue = atts.getValue(i);
			boolean isRef = isReferenceAttribute(attrQName, attrValue);
			if (isRef) {
				boolean containsRef = false;
				// A CFI is matched by the manifest item it resolves to, not by its text. A
				// malformed CFI counts as no match, and searchItem must be non-null here.
				if (CFI.isCFI(attrValue)) {
					try {
						CFI cfi = new CFI(attrValue);
						OPFManifestItem item = searchItem.getOPF().getManifestItem(cfi);
						containsRef = (item != null && item.getId().equals(searchItem.getId()));
					}catch(CFISyntaxException e) {					
					}
				} else {
					// Decoding applies only to plain references. The test is a substring test,
					// e.g. "xyz.xhtml#abc" matches "../xyz.xhtml#abc".
					if (decode) {
						attrValue = FileUtilities.decodeURIPath(attrValue);
					}
					containsRef = attrValue.contains(searchValue);
	
				}
				isSearchValuePresent |= containsRef;
			}
		}
	}
	
}
