/*
 * Reports the SVG property for a document that has an inline svg element or an image reference
 * ending in .svg or .svgz.
 */
package com.apple.itunes.epubtoolkit.itemproperties;

import com.apple.itunes.epubtoolkit.EPUBException;
import com.apple.itunes.epubtoolkit.XHTMLImageFinder;

import java.io.File;

public class SVGItemProperty implements ItemProperty {
	@Override
	public boolean shouldHaveProperty(final File contentDoc) throws EPUBException {
		boolean hasTags = ItemPropertyFactory.hasTags(contentDoc, "svg");

		// The image scan runs only when no svg tag was found. The suffix test is case sensitive:
		// cover.svgz counts, but cover.SVG does not.
		if (!hasTags) {
			final XHTMLImageFinder imagefinder = new XHTMLImageFinder(contentDoc);
			for (final String img : imagefinder.images()) {
				if (img.endsWith(".svg") || img.endsWith(".svgz")) {
					hasTags = true;
					break;
				}
			}
		}

		return hasTags;
	}
}
