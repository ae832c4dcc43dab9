/*
 * Contract for deciding, from a content document file, whether an item property applies; checks
 * may fail with EPUBException.
 */
package com.apple.itunes.epubtoolkit.itemproperties;

import com.apple.itunes.epubtoolkit.EPUBException;

import java.io.File;

public interface ItemProperty {
	boolean shouldHaveProperty(final File contentDoc) throws EPUBException;
}
