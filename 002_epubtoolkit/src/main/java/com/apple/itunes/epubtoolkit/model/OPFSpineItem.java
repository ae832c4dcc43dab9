package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.cfi.CFI;
import com.apple.itunes.epubtoolkit.cfi.CFIFactory;

import org.jdom2.Element;

/**
 * One itemref of the OPF spine; it wraps the live element.
 */
public class OPFSpineItem {
	private final Element element;

	OPFSpineItem(OPFDocument opf, Element itemref) {
		// The opf argument is not kept.
		this.element = itemref;
	}

	Element getElement() {
		return element;
	}

	/**
	 * The linear attribute, or null when absent (which counts as linear).
	 */
	public String getLinear() {
		// Read from the live element on each call.
		return element.getAttributeValue("linear");
	}

	/**
	 * The CFI of this itemref within the package document.
	 */
	public CFI getCFI() {
		// Built on each call, not stored.
		return CFIFactory.create(element);
	}
}
