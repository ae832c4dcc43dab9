package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.OPFManifestItem;

import java.io.File;

import javax.xml.parsers.SAXParser;

/**
 * This object searches for a reference string that exists as
 * an attribute value in at least 1 element in the specified file
 *
 */
public class XHTMLReferenceFinder {

	private File file;
	private String referenceString;
	private boolean decode = false;
	private OPFManifestItem item;
	
	/**
	 * Create an XHTMLReferenceFinder for finding "xyz.xhtml#abc" in data.xhtml 
	 * by passing in (data.xhtml, "xyz.xhtml#abc")
	 * @param file the file to search.
	 * @param referenceString the fragment to search for in each attribute value
	 * @param item the manifest item that CFI references are resolved against
	 * @param decode attribute values are first run through {@link FileUtilities#decodeURIPath(String)} before compared to referenceString if this flag is true
	 */
	public XHTMLReferenceFinder(File file, String referenceString, OPFManifestItem item, boolean decode) {
		this.file = file;
		this.referenceString = referenceString;
		this.decode = decode;
		this.item = item;
	}

	/**
	 * Returns true if the reference string is found in at least 1 attribute value in the specified file
	 * @throws EPUBException	if unable to parse
	 */
	public boolean contains() throws EPUBException {
		// A new handler is created on each call, so every contains() call parses the file again.
		XHTMLReferenceFinderSAXHandler refFinderHandler = new XHTMLReferenceFinderSAXHandler(referenceString, item, decode);
		SAXParser parser;
		try {
			parser = refFinderHandler.createParser();
		} catch (Exception e) {
			throw new EPUBException("Unable to create parser for " + file.getName(), e);
		}
		
		try {
			// Failures in creating the parser and in parsing are both wrapped in EPUBException
			// with the file name.
			parser.parse(file, refFinderHandler);
		} catch (Exception e) {
			throw new EPUBException("Unable to parse " + file.getName(), e);
		}
		// True if any reference attribute anywhere in the file matched.
		return refFinderHandler.isSearchValuePresent();
	}

}
