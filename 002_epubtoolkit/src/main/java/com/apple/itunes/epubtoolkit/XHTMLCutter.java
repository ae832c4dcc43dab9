package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.util.DocumentInputSource;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.SAXParser;

/**
 * XHTMLCutter is responsible for truncating the document at a given character length.
 */
final class XHTMLCutter {

	/**
	 * Stays -1 when the two-argument constructor is used; that constructor serves cutAtEnd, which
	 * does not read the limit.
	 */
	private long charLimit = -1;
	private File spineItemFile;
	private List<String> endAnchors;

	/**
	 * Constructor for XHTMLCutter.
	 * 
	 * @param charLimit
	 *            - Character length at which the document should be cut.
	 * @param spineItemFile
	 *            - Contains the spine item document whose cutting needs to be done.
	 * @param endAnchors
	 *            - to be appended at the end of the document.
	 */
	XHTMLCutter(long charLimit, File spineItemFile, List<String> endAnchors) {

		this.charLimit = charLimit;
		this.spineItemFile = spineItemFile;
		this.endAnchors = endAnchors;

	}

	/**
	 * Constructor for XHTMLCutter.
	 * 
	 * @param spineItemFile
	 *            - Contains the spine item document whose cutting needs to be done.
	 * @param endAnchors
	 *            - to be appended at the end of the document.
	 */
	XHTMLCutter(File spineItemFile, List<String> endAnchors) {

		this.spineItemFile = spineItemFile;
		this.endAnchors = endAnchors;

	}

	/**
	 * Cuts off the XHTMLDocument at the given character length specified in constructor.
	 * 
	 * @return A list of anchor names that were cut from the document.
	 * 
	 * @throws EPUBException
	 *             if unable to cut XHTML file.
	 */
	public List<String> cut() throws EPUBException {
		XHTMLCutterSAXHandler sh = new XHTMLCutterSAXHandler(charLimit, this.endAnchors);
		cutContent(sh);
		String output = sh.getOutput();

		try {
			// The file is overwritten with the encoding taken from the parsed document, or UTF-8
			// when the parser did not report one.
			FileUtilities.write(this.spineItemFile, output, sh.getEncoding());
		} catch (IOException e) {
			// The whole generated output is put in the message so the unwritten content is not
			// lost.
			throw new EPUBException("Unable to write cut " + spineItemFile.getName() + " to disk:\n" + output, e);
		}
		return sh.getDeletedAnchorNames();
	}

	/**
	 * Cuts XHTMLDocument at the end.
	 * 
	 * @throws EPUBException
	 *             if unable to cut XHTML file.
	 */
	public void cutAtEnd() throws EPUBException {
		XHTMLFileEndCutterSAXHandler sh = new XHTMLFileEndCutterSAXHandler(this.endAnchors);
		cutContent(sh);
		String output = sh.getOutput();

		try {
			FileUtilities.write(this.spineItemFile, output, sh.getEncoding());
		} catch (IOException e) {
			throw new EPUBException("Unable to write cut " + spineItemFile.getName() + " to disk:\n" + output, e);
		}
	}

	private void cutContent(XHTMLSAXHandler sh) throws EPUBException, RuntimeException {

		SAXParser parser;

		try {
			parser = sh.createParser();
		} catch (Exception e) {
			// A parser that cannot be created is an unchecked internal error, unlike parse
			// failures, which become EPUBException.
			throw new RuntimeException(
					"Internal error while trying to create parser to cut: " + this.spineItemFile.getName(), e);
		}

		try {
			DocumentInputSource dis = new DocumentInputSource(this.spineItemFile);
			try {
				parser.parse(dis, sh);
			} finally {
				if (dis != null)
					dis.cleanup();
			}
		} catch (Exception e) {
			throw new EPUBException("Unable to cut: " + this.spineItemFile.getName(), e);
		}

	}

}
