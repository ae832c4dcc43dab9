/*
 * Maps property names to checkers and gives them a shared way to run a SAX handler over a content
 * document. Checkers call hasTags or parse, which build the parser from the handler, stream the
 * file through it, and then read the result back from the handler.
 */
package com.apple.itunes.epubtoolkit.itemproperties;

import com.apple.itunes.epubtoolkit.EPUBException;
import com.apple.itunes.epubtoolkit.XHTMLSAXHandler;
import com.apple.itunes.epubtoolkit.XHTMLTagFinderSAXHandler;
import com.apple.itunes.epubtoolkit.util.DocumentInputSource;

import java.io.File;

import javax.xml.parsers.SAXParser;

public class ItemPropertyFactory {
	/**
	 * Unknown or null names fall through to DefaultItemProperty, which accepts every file.
	 */
	public static ItemProperty getProperty(final String prop) {
		if ("mathml".equals(prop)) {
			return new MathMLItemProperty();
		}

		if ("remote-resources".equals(prop)) {
			return new RemoteResourcesItemProperty();
		}

		if ("scripted".equals(prop)) {
			return new ScriptedItemProperty();
		}

		if ("svg".equals(prop)) {
			return new SVGItemProperty();
		}

		if ("switch".equals(prop)) {
			return new SwitchItemProperty();
		}

		// default
		return new DefaultItemProperty();
	}

	public static boolean hasTags(final File contentDoc, final String... tags) throws EPUBException {
		final XHTMLTagFinderSAXHandler handler = new XHTMLTagFinderSAXHandler(tags);
		// hasTag is read only after parse returns.
		parse(contentDoc, handler);

		return handler.hasTag();
	}

	public static void parse(final File contentDoc, final XHTMLSAXHandler handler) throws EPUBException {
		SAXParser parser;
		try {
			parser = handler.createParser();
		} catch (final Exception e) {
			// A failure to create the parser is raised as an unchecked error, while parse failures
			// surface as EPUBException carrying the file name.
			throw new RuntimeException(
					"Internal error while trying to create parser to evaluate item properties for : "
							+ contentDoc.getName(),
					e);
		}

		try {

			final DocumentInputSource inputSource = new DocumentInputSource(contentDoc);
			try {
				parser.parse(inputSource, handler);
			} finally {
				if (inputSource != null) {
					// Runs whether parse succeeds or throws, so the input source is cleaned up on
					// both paths.
					inputSource.cleanup();
				}
			}

		} catch (final Exception e) {
			throw new EPUBException("Unable to cut: " + contentDoc.getName(), e);
		}
	}
}
