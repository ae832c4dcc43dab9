/*
 * Exposes the root version attribute and a map from each root child's idref to its printable flag.
 */
package com.apple.itunes.epubtoolkit.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

public class ApplePrintableDocument {

	private Document document;

	public ApplePrintableDocument(final Document document) {
		this.document = document;
	}

	public String getVersion() {
		return document.getRootElement().getAttributeValue("version");
	}

	public Map<String, Boolean> getPrintables() {
		final List<Element> children = document.getRootElement().getChildren();
		final Map<String, Boolean> returnMap = new HashMap<>();
		for (final Element child : children) {
			final String idref = child.getAttributeValue("idref");
			// Boolean.valueOf yields true only for "true" in any case; a missing or different
			// value gives false.
			final Boolean val = Boolean.valueOf(child.getAttributeValue("printable"));

			// Every child is read whatever its element name, and a repeated idref keeps the last
			// flag.
			returnMap.put(idref, val);
		}
		return returnMap;
	}

	public Document getDocument() {
		return document;
	}
}
