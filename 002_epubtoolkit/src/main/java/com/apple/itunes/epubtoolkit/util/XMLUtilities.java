package com.apple.itunes.epubtoolkit.util;

import java.io.File;
import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * XML helpers shared by the model classes.
 */
public class XMLUtilities {

	/**
	 * Makes a value safe inside a single-quoted XPath literal: a quote cannot end the literal (such
	 * a value then matches nothing), and null becomes the empty string.
	 */
	public static String xpathEscape(String s) {
		// O'Brien becomes O&apos;Brien.
		return s == null ? "" : s.replace("'", "&apos;");
	}

	/**
	 * Parses the file without validating and without fetching the external DTD, keeping the
	 * DOCTYPE.
	 */
	public static Document createDocument(File f) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
		// A Xerces feature name. Without it the non-validating parser would still load the DTD
		// named in the DOCTYPE.
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder.build(f);
	}

	public static String documentToString(Document d) {
		// Raw format writes whitespace as parsed, so text and mixed content are not reflowed.
		return new XMLOutputter(Format.getRawFormat()).outputString(d);
	}

	/**
	 * Reports where a parse of an XHTML file failed.
	 */
	public static class XMLUtilitiesErrorHandler {

		public static String getBadCharacterErrorMessage(File file, int line, int column) {
			// Line and column are reported exactly as passed in.
			return "invalid XML character in " + file.getName() + " at line " + line + ", column " + column;
		}
	}
}
