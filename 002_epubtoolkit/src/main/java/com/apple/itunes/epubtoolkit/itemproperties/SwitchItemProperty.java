/*
 * Reports the switch property when the content document contains an element named either switch or
 * epub:switch.
 */
package com.apple.itunes.epubtoolkit.itemproperties;

import com.apple.itunes.epubtoolkit.EPUBException;

import java.io.File;

public class SwitchItemProperty implements ItemProperty {

	@Override
	public boolean shouldHaveProperty(final File contentDoc) throws EPUBException {
		return (ItemPropertyFactory.hasTags(contentDoc, "switch", "epub:switch"));
	}
}
