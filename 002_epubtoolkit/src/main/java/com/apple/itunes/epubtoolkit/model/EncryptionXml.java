/*
 * Collects every URI attribute value from an encryption document and returns them as strings.
 */
package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.util.XPathFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class EncryptionXml {
	private Document document;
	private final XPathFactory xpathFactory;

	public EncryptionXml(final Document document) {
		this.document = document;

		final Element rootElement = document.getRootElement();
		final Namespace namespace = rootElement.getNamespace();
		xpathFactory = new XPathFactory();
		String uri;
		uri = namespace.getURI();
		// The root's namespace and two fixed encryption namespaces are registered under prefixes
		// for XPath queries.
		xpathFactory.addNamespace("nns", uri);
		uri = "http://www.w3.org/2001/04/xmlenc#";
		xpathFactory.addNamespace("enc", uri);
		uri = "http://ns.adobe.com/digitaleditions/enc";
		xpathFactory.addNamespace("deenc", uri);
	}

	public List<String> getURIs() {
		// The query has no prefix, so it matches attributes in no namespace named URI, Uri or uri
		// on any element; duplicate values are kept.
		final String xpathString = "//@URI | //@Uri | //@uri";
		final List<Attribute> attributes = xpathFactory.selectNodes(xpathString, getDocument());

		return attributes.stream().map(Attribute::getValue).collect(Collectors.toList());
	}

	public Document getDocument() {
		return document;
	}
}
