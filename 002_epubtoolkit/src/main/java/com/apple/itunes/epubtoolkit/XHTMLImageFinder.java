package com.apple.itunes.epubtoolkit;

import java.io.File;
import java.util.List;

import javax.xml.parsers.SAXParser;

/**
 * Collects the img src values by parsing the whole file on each images() call.
 */
public class XHTMLImageFinder {

	private File file;

	/**
	 * Creates an XHTMLImageFinder with the specified XHTML file. Navigates the
	 * XHTML file and makes available the (src) values of all IMG elements.
	 * 
	 * @param file
	 *            The XHTML file to search
	 */
	public XHTMLImageFinder(File file) {
		this.file = file;
	}

	/**
	 * Returns a <code>List</code> of strings with values enumerated from the
	 * strings of all IMG src attributes.
	 * 
	 * @return a List<String> of image src values, in the order of their
	 *         appearance
	 * @throws EPUBException
	 *             if there is an error parsing the file
	 */
	public List<String> images() throws EPUBException {
		XHTMLImgFinderSAXHandler imgFinderHandler = new XHTMLImgFinderSAXHandler();
		SAXParser parser;
		try {
			// Failures in creating the parser and in parsing are both wrapped in EPUBException
			// with the file name.
			parser = imgFinderHandler.createParser();
		} catch (Exception e) {
			throw new EPUBException("Unable to create parser for "
					+ file.getName(), e);
		}

		try {
			parser.parse(file, imgFinderHandler);
		} catch (Exception e) {
			throw new EPUBException("Unable to parse " + file.getName(), e);
		}
		// The values are returned in document order, and duplicates are kept.
		return imgFinderHandler.getImages();
	}

}
