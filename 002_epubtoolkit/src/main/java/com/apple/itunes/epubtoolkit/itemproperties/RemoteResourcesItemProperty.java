/*
 * Reports the remote-resources property by parsing the content document with a handler that
 * records external references, then returning that handler's verdict once the parse finishes.
 */
package com.apple.itunes.epubtoolkit.itemproperties;

import com.apple.itunes.epubtoolkit.EPUBException;
import com.apple.itunes.epubtoolkit.XHTMLExternalReferenceFinderSAXHandler;

import java.io.File;

public class RemoteResourcesItemProperty implements ItemProperty {
	@Override
	public boolean shouldHaveProperty(final File contentDoc) throws EPUBException {
		final XHTMLExternalReferenceFinderSAXHandler handler = new XHTMLExternalReferenceFinderSAXHandler();
		ItemPropertyFactory.parse(contentDoc, handler);
		return handler.hasExternalReference();
	}
}
