/*
 * Lists the root files declared in a container document, wrapping each rootfile element so its
 * path and media type can be read.
 */
package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.util.XPathFactory;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class ContainerDocument {

	private Document document;
	private XPathFactory xpathFactory;

	public ContainerDocument(final Document document) {
		this.document = document;

		final Element rootElement = document.getRootElement();
		final Namespace namespace = rootElement.getNamespace();
		final String uri = namespace.getURI();
		xpathFactory = new XPathFactory();
		// Binding the c prefix to the root element's own namespace lets the absolute query match
		// whatever namespace the container uses.
		xpathFactory.addNamespace("c", uri);
	}

	public List<ContainerRootFile> getRootFiles() {
		final List<ContainerRootFile> result = new ArrayList<>();

		final List<Element> nodes = xpathFactory.selectNodes("/c:container/c:rootfiles/c:rootfile", document);
		for (final Element node : nodes) {
			result.add(new ContainerRootFile(node));
		}

		return result;
	}

}
