/*
 * Reads per-platform option name/value pairs from a display options document, using relative XPath
 * queries on the wrapped JDOM document. Platform elements are fetched once and cached, while
 * option lookups query the document on each call.
 */
package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.util.XMLUtilities;
import com.apple.itunes.epubtoolkit.util.XPathFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

public class AppleDisplayOptionsDocument {

	private Document document;
	private XPathFactory xpathFactory;
	private List<Element> platformElements;

	public AppleDisplayOptionsDocument(final Document document) {
		this.document = document;
		xpathFactory = new XPathFactory();
	}

	public List<Element> getPlatformElements() {
		// The list is cached on the first call, so platform elements added to the document
		// afterwards are not seen.
		if (platformElements == null) {
			platformElements = xpathFactory.selectNodes("display_options/platform", getDocument());
		}
		return platformElements;
	}

	public Document getDocument() {
		return document;
	}

	public List<String> getPlatforms() {
		final List<Element> platformElems = getPlatformElements();
		final List<String> platforms = new ArrayList<>();
		for (final Element elem : platformElems) {
			// A platform without a name attribute contributes a null entry.
			platforms.add(elem.getAttributeValue("name"));
		}

		return platforms;
	}

	public List<Element> getOptionElementsForPlatform(final String platform) {
		// The platform name is escaped before being placed in the single-quoted XPath literal; an
		// unmatched name yields an empty list.
		return xpathFactory.selectNodes(
				"display_options/platform[@name='" + XMLUtilities.xpathEscape(platform) + "']/option", getDocument());
	}

	public Map<String, String> getOptionsForPlatform(final String platform) {
		final Map<String, String> options = new HashMap<>();
		final List<Element> optionElems = getOptionElementsForPlatform(platform);
		for (final Element elem : optionElems) {
			// Only one value survives for a duplicated option name: the one put last.
			options.put(elem.getAttributeValue("name"), elem.getValue());
		}
		return options;
	}

}
