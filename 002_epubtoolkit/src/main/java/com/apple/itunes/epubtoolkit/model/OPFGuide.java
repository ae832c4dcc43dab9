/*
 * Answers questions about the guide section of an OPF package document by running XPath queries
 * against the parsed document. The constructor registers the root element's namespace under the
 * prefix "opf", so every query can use /opf:package/opf:guide/opf:reference whatever namespace the
 * package declares. Single lookups match a reference by exact href or type value. They wrap the
 * match in an OPFGuideItem, or return null when nothing matches. The list methods return either
 * the raw href values or wrapped items for every reference.
 */
package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.util.XMLUtilities;
import com.apple.itunes.epubtoolkit.util.XPathFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class OPFGuide implements EPUBGuide
{
	private Document document;
	private XPathFactory xpathFactory;

	public OPFGuide(Document document)
	{
		this.document = document;
		final Element rootElement = document.getRootElement();
		final Namespace namespace = rootElement.getNamespace();
		final String uri = namespace.getURI();
		this.xpathFactory = new XPathFactory();
		// The prefix is bound to the URI read from the root element, so the queries below depend
		// on the guide elements sharing the package root's namespace.
		this.xpathFactory.addNamespace("opf", uri);
		this.xpathFactory.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
	}
	
	@Override
	public GuideItem getGuideItem(String href)
	{
		// The href is passed through XMLUtilities.xpathEscape before it is placed inside the
		// single-quoted predicate, and it must equal the attribute value exactly.
		return this.getGuideItemFor("/opf:package/opf:guide/opf:reference[@href='" + XMLUtilities.xpathEscape(href) + "']");
	}

	@Override
	public GuideItem getGuideItemByType(String type)
	{
		return this.getGuideItemFor("/opf:package/opf:guide/opf:reference[@type='" + XMLUtilities.xpathEscape(type) + "']");
	}

	@Override
	public GuideItem getBackCoverGuideItem()
	{
		// The back cover has no dedicated constant, so it is found by the literal type
		// "other.back-cover".
		return this.getGuideItemByType("other.back-cover");
	}

	@Override
	public List<String> getGuideURIs()
	{
		final List<Attribute> attributes = this.xpathFactory.selectNodes("/opf:package/opf:guide/opf:reference/@href", this.getDocument());
		return attributes.stream().map(Attribute::getValue).collect(Collectors.toList());
	}

	@Override
	public List<GuideItem> getGuideItems()
	{
		final List<Element> nodes = this.xpathFactory.selectNodes("/opf:package/opf:guide/opf:reference", this.getDocument());
		return nodes.stream().map(OPFGuideItem::new).collect(Collectors.toList());
	}

	private Document getDocument()
	{
		return this.document;
	}

	@Override
	public GuideItem getCoverPageGuideItem()
	{
		// COVER is not declared in this class, so it comes from the implemented EPUBGuide
		// interface.
		return this.getGuideItemByType(COVER);
	}
	
	private GuideItem getGuideItemFor(final String xpath)
	{
		// The cast assumes the query selects an element, which holds for the reference paths built
		// above.
		final Element e = (Element) this.xpathFactory.selectSingleNode(xpath, this.getDocument());
		return (e == null) ? null : new OPFGuideItem(e);
	}
}
