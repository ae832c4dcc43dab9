/*
 * Read-only view of one rootfile element, returning its media-type and full-path attributes, or
 * null when one is absent.
 */
package com.apple.itunes.epubtoolkit.model;

import org.jdom2.Element;

public class ContainerRootFile {
	private Element element;

	public ContainerRootFile(final Element element) {
		this.element = element;
	}

	public String getMediaType() {
		return element.getAttributeValue("media-type");
	}

	public String getFullPath() {
		return element.getAttributeValue("full-path");
	}
}
