/*
 * Fallback check that accepts every content document without reading it.
 */
package com.apple.itunes.epubtoolkit.itemproperties;

import java.io.File;

public class DefaultItemProperty implements ItemProperty {
	@Override
	public boolean shouldHaveProperty(final File contentDoc) {
		return true;
	}
}
