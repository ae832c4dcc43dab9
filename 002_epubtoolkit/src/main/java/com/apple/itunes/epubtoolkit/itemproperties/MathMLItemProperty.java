/*
 * Reports the MathML property when a full SAX parse of the content document finds a math element.
 */
package com.apple.itunes.epubtoolkit.itemproperties;

import com.apple.itunes.epubtoolkit.EPUBException;

import java.io.File;

public class MathMLItemProperty implements ItemProperty {
	@Override
	public boolean shouldHaveProperty(final File contentDoc) throws EPUBException {
		return (ItemPropertyFactory.hasTags(contentDoc, "math"));
	}
}
