/*
 * Reads and edits an XHTML navigation document, serving both the table of contents and the
 * landmarks guide. Each query selects anchor elements under a nav whose epub:type is toc,
 * page-list or landmarks. The results are wrapped as AnchorNavPoint, which implements both
 * NavPoint and GuideItem, so one helper fills either kind of list. Edits change the wrapped JDOM
 * document in place.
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

public class HtmlNavDocument implements NavDocument, EPUBGuide {

	private static final String epubNamespace = "http://www.idpf.org/2007/ops";
	private Document document;
	private XPathFactory xpathFactory;

	public HtmlNavDocument(final Document document) {
		this.document = document;
		final Element rootElement = document.getRootElement();
		Namespace namespace = rootElement.getNamespace("epub");
		final String uri;
		// When the root declares no epub prefix, the standard ops namespace is assumed, so the
		// epub:type predicates still resolve.
		if (namespace == null) {
			uri = epubNamespace;
		} else {
			uri = namespace.getURI();
		}
		xpathFactory = new XPathFactory();
		xpathFactory.addNamespace("epub", uri);
		namespace = rootElement.getNamespace();
		final String uri2 = namespace.getURI();
		// Element names are queried through the xhtml prefix, which is bound to the root's own
		// namespace.
		xpathFactory.addNamespace("xhtml", uri2);
	}

	@Override
	public List<NavPoint> getNavPoints() {
		return getNavPointsFor("//xhtml:nav[@epub:type='toc']//xhtml:a");
	}

	@Override
	public void deleteNavPointForSrc(final String src) {
		for (final Element navPointElement : getNavPointElementForSrc(src)) {
			// Only the anchor or image is detached; its surrounding list item stays in the tree.
			navPointElement.detach();
		}
	}

	private List<Element> getNavPointElementForSrc(final String src) {
		// Matches anchors with this href inside any nav, and images with this src anywhere in the
		// document.
		final String xpathString = "//xhtml:nav//xhtml:a[@href='" + XMLUtilities.xpathEscape(src) + "']"
				+ " | //xhtml:img[@src='" + XMLUtilities.xpathEscape(src) + "']";
		return xpathFactory.selectNodes(xpathString, getDocument());
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public List<NavPoint> getPageList() {
		return getNavPointsFor("//xhtml:nav[@epub:type='page-list']//xhtml:a");
	}

	@SuppressWarnings({ "unchecked" })
	public List<NavPoint> getLandmarks() {
		return getNavPointsFor("//xhtml:nav[@epub:type='landmarks']//xhtml:a");
	}

	public void addLandmark(final String type, final String text, final String uri) {

		String xpathString = "//xhtml:nav[@epub:type='landmarks']";
		Element landmarks = (Element) xpathFactory.selectSingleNode(xpathString, getDocument());

		final Namespace rootNS = document.getRootElement().getNamespace();

		// With no landmarks nav, one is built and appended as the last child of the first nav's
		// parent; a document with no nav at all is left unchanged.
		if (landmarks == null) {

			xpathString = "//xhtml:nav";
			final List<Element> navs = xpathFactory.selectNodes(xpathString, getDocument());
			if (navs.isEmpty()) {
				return;
			}
			final Element navParent = navs.get(0).getParentElement();

			// The new nav declares the standard epub namespace itself, so its type attribute
			// carries the prefix even when the root binds none.
			final Namespace epubNS = Namespace.getNamespace("epub", epubNamespace);

			landmarks = new Element("nav", rootNS);
			landmarks.addNamespaceDeclaration(epubNS);
			landmarks.setAttribute("type", "landmarks", epubNS);

			navParent.addContent(landmarks);
		}

		// An existing list matched in the nav's namespace is reused; otherwise a new ol is
		// created.
		Element ol = landmarks.getChild("ol", landmarks.getNamespace());
		if (ol == null) {
			ol = new Element("ol", rootNS);
			landmarks.addContent(ol);
		}

		final Element li = new Element("li", rootNS);
		ol.addContent(li);
		final Element a = new Element("a", rootNS);
		li.addContent(a);

		a.setAttribute("href", uri);
		// The epub prefix is resolved from the landmarks nav, so the anchor's type uses the epub
		// namespace in scope there.
		a.setAttribute("type", type, landmarks.getNamespace("epub"));
		a.setText(text);
	}

	@Override
	public List<NavPoint> getAllPoints() {
		// Covers every anchor in the document, not just those inside nav elements.
		return getNavPointsFor("//xhtml:a");
	}

	@SuppressWarnings("unchecked")
	@Override
	public GuideItem getGuideItem(final String href) {
		return getGuideItemFor("//xhtml:nav[@epub:type='landmarks']//xhtml:a" + "[@href='" + XMLUtilities.xpathEscape(href) + "']");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public GuideItem getGuideItemByType(final String type) {
		return getGuideItemFor("//xhtml:nav[@epub:type='landmarks']//xhtml:a" + "[@epub:type='" + XMLUtilities.xpathEscape(type) + "']");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public GuideItem getBackCoverGuideItem() {
		return getGuideItemByType("other.back-cover");
	}

	@Override
	public List<String> getGuideURIs() {
		final String xpathstring = "//xhtml:nav[@epub:type='landmarks']//xhtml:a/@href";
		final List<Attribute> hrefs = xpathFactory.selectNodes(xpathstring, getDocument());
		return hrefs.stream().map(Attribute::getValue).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<GuideItem> getGuideItems() {
		return getNavPointsFor("//xhtml:nav[@epub:type='landmarks']//xhtml:a");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public GuideItem getCoverPageGuideItem() {
		return getGuideItemByType(EPUBGuide.COVER);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> getNavPointsFor(final String xpath) {
		final List<Element> elements = xpathFactory.selectNodes(xpath, getDocument());
		return elements.stream().map(e -> (T) new AnchorNavPoint(e)).collect(Collectors.toList());
	}

	private GuideItem getGuideItemFor(final String xpath) {
		// A missing anchor gives null, which is passed through rather than wrapped.
		final Element e = (Element) xpathFactory.selectSingleNode(xpath, getDocument());
		return e == null ? null : new AnchorNavPoint(e);
	}
}
