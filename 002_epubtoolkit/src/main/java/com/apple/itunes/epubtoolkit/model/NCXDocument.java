/*
 * Reads and edits an NCX navigation document through XPath queries whose ncx prefix is bound to
 * the root element's namespace. Query results are wrapped as NCXNavPoint, and deletions detach
 * elements from the wrapped JDOM document in place.
 */
package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.util.XMLUtilities;
import com.apple.itunes.epubtoolkit.util.XPathFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class NCXDocument implements NavDocument {

	public static final String NCX_MIME_TYPE = "application/x-dtbncx+xml";
	private Document document;
	private XPathFactory xpathFactory;

	public NCXDocument(final Document document) {
		this.document = document;
		final Element rootElement = document.getRootElement();
		final Namespace namespace = rootElement.getNamespace();
		final String uri = namespace.getURI();
		xpathFactory = new XPathFactory();
		xpathFactory.addNamespace("ncx", uri);
	}

	public String getFirstChapterNavPointSrc() {
		final List<NavPoint> navPoints = getNavPoints();
		for (final NavPoint point : navPoints) {
			// The cast holds because getNavPoints builds only NCXNavPoint objects.
			final String classAttribute = ((NCXNavPoint) point).getClassAttribute();
			// Class values are compared ignoring case. The first navPoint classed chapter wins,
			// and null means none is.
			if ("chapter".equalsIgnoreCase(classAttribute)) {
				return point.getURI();
			}
		}
		return null;
	}

	@Override
	public List<NavPoint> getNavPoints() {
		// The descendant axis includes navPoints nested at any depth, not only top-level ones.
		return getNavPointsFor("//ncx:navPoint");
	}

	@Override
	public List<NavPoint> getAllPoints() {
		// The union adds nav list targets and page targets to the navPoints.
		return getNavPointsFor("//ncx:navPoint|//ncx:navTarget|//ncx:pageTarget");
	}

	@Override
	public List<NavPoint> getPageList() {
		return getNavPointsFor("//ncx:pageTarget");
	}

	Element getNavPointElementForSrc(final String src) {
		// Selects a navPoint whose direct content child has this src; the value is escaped for the
		// single-quoted literal.
		final String xpathString = "//ncx:navPoint[ncx:content[@src='" + XMLUtilities.xpathEscape(src) + "']]";
		return (Element) xpathFactory.selectSingleNode(xpathString, getDocument());
	}

	@Override
	public void deleteNavPointForSrc(final String src) {
		final Element navPointElement = getNavPointElementForSrc(src);
		if (navPointElement != null) {
			// Only the first match is removed, and detaching it also removes any navPoints nested
			// inside it.
			navPointElement.detach();
		}
	}

	public final static String NCX_EXTENSION = ".ncx";

	@Override
	public Document getDocument() {
		return document;
	}

	public String getNCXAdditions() {
		final String xpathString = "//ncx:meta[@name='ibooks:ncxAdditions']";
		final Element e = (Element) xpathFactory.selectSingleNode("//ncx:meta[@name='ibooks:ncxAdditions']", getDocument());
		// Returns the content attribute of that meta element, or null when the element is absent.
		return e != null ? e.getAttributeValue("content") : null;
	}

	private List<NavPoint> getNavPointsFor(final String xpath) {
		@SuppressWarnings("unchecked")
		final List<Element> navpoints = xpathFactory.selectNodes(xpath, getDocument());
		return navpoints.stream().<NavPoint>map(NCXNavPoint::new).collect(Collectors.toList());
	}

}
