package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.SAXParser;

/**
 * This object replaces resource references with the scrub value
 * (typically, the idref of an appropriate scrub XHTML resource)
 *
 */
public class XHTMLReferenceScrubber {

	private File root;
	private File file;
	private String scrubValue;
	private EPUBPreviewCutterThreshold threshold;
	private final EPUBModel model;
	private String scrubId;

	/**
	 * Create an XHTMLReferenceScrubber for scrubbing content.xhtml, replacing resource references with the scrub resource
	 * @param root the root directory that absolute references are resolved against
	 * @param file the file to search.
	 * @param scrubValue the filename (usually) of the resource to scrub resource references with (scrub-page.xhtml)
	 * @param scrubId the id of the resource to scrub resource references with (abc)
	 * @param threshold the cut threshold used to decide whether anchors are still available
	 * @param model the EPUB model used to resolve CFI references
	 */
	public XHTMLReferenceScrubber(File root, File file, String scrubValue, String scrubId, EPUBPreviewCutterThreshold threshold, EPUBModel model) {
		this.root = root;
		this.file = file;
		this.scrubValue = scrubValue;
		this.scrubId = scrubId;
		this.threshold = threshold;
		this.model = model;
	}
	
	/**
	 * Scrubs the file
	 * @throws EPUBException	if an error occurs parsing or writing
	 */
	public void scrub() throws EPUBException {
		// All settings must be applied before parsing, because the threshold, model and scrub
		// values are read while attributes are written.
		XHTMLReferenceScrubberSAXHandler refScrubberHandler = new XHTMLReferenceScrubberSAXHandler();
		refScrubberHandler.setRoot(root);
		refScrubberHandler.setFile(file);
		refScrubberHandler.setScrubValue(scrubValue);
		refScrubberHandler.setScrubId(scrubId);
		refScrubberHandler.setThreshold(threshold);
		refScrubberHandler.setEpubModel(model);
		scrub(refScrubberHandler);
		String output = refScrubberHandler.getOutput();
		try {
			// The file is overwritten in place, using the encoding the handler reported while
			// parsing.
			FileUtilities.write(file, output, refScrubberHandler.getEncoding());
		} catch (IOException e) {
			// The error message carries the entire generated output.
			throw new EPUBException("Unable to write scrubbed " + file.getName()
					+ " to disk:\n" + output, e);
		}
	}
	
	private void scrub(XHTMLReferenceScrubberSAXHandler refScrubberHandler) throws EPUBException {
		SAXParser parser;
		try {
			// Failures in creating the parser and in parsing are both wrapped in EPUBException
			// with the file name.
			parser = refScrubberHandler.createParser();
		} catch (Exception ex) {
			throw new EPUBException("Unable to create parser for " + file.getName(), ex);
		}
		
		try {
			parser.parse(file, refScrubberHandler);
		} catch (Exception ex) {
			throw new EPUBException("Unable to parse " + file.getName(), ex);
		}
	}
}
