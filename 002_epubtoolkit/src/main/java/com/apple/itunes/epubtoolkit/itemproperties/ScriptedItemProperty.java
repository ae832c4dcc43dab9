/*
 * Gives a content document this property when ItemPropertyFactory.hasTags finds script or form
 * tags in it.
 */
package com.apple.itunes.epubtoolkit.itemproperties;

import com.apple.itunes.epubtoolkit.EPUBException;

import java.io.File;

/**
 * Flags documents that contain scripts or forms.
 */
public class ScriptedItemProperty implements ItemProperty {

	@Override
	public boolean shouldHaveProperty(final File contentDoc) throws EPUBException {
		return (ItemPropertyFactory.hasTags(contentDoc, "script", "form"));
	}
}
