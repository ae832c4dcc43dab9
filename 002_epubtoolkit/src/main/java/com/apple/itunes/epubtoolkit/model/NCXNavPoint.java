/*
 * Wraps one navPoint element and reads its label and content target through XPath bound to the
 * element's own namespace. It can also rewrite the content's src attribute in place.
 */
package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.util.XPathFactory;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class NCXNavPoint implements NavPoint {

    private Element navPoint;

    private XPathFactory xpathFactory;

    /**
     * The "ncx" prefix is bound to whatever namespace the element uses, so the lookups follow the
     * document's namespace and not a fixed URI.
     */
    public NCXNavPoint(final Element navPoint) {
		this.navPoint = navPoint;

		this.xpathFactory = new XPathFactory();
		final Namespace namespace = navPoint.getNamespace();
		if (namespace != null) {

			String uri = namespace.getURI();
			if (uri != null && uri.length() > 0) {
				xpathFactory.addNamespace("ncx", uri);
			}
		}
    }

    protected String getClassAttribute() {
		return this.navPoint.getAttributeValue("class");
	}

	private Element getContent() {
		return this.navPoint.getChild("content", this.navPoint.getNamespace());
	}

	/**
	 * getValue concatenates all descendant text, including labels of nested navPoints and any
	 * whitespace between them.
	 */
	public String getTitle() {
		return navPoint.getValue();
	}

	/**
	 * Prefers this navPoint's own navLabel/text, returned untrimmed; when that is missing, it
	 * falls back to the whole text, with an empty result turned into null.
	 */
	@Override
	public String getLabel() {
		String xpath = "ncx:navLabel/ncx:text";
		Element labelNode = (Element) xpathFactory.selectSingleNode(xpath, this.navPoint);
		if (labelNode == null) {
			String label = getTitle();
			if (label != null && label.length() > 0) {
				return label;
			}
			return null;
		} else {
			return labelNode.getText();
		}
	}

	public String getText() {
		String xpath = "ncx:navLabel/ncx:text";
		Element textNode = (Element) xpathFactory.selectSingleNode(xpath, this.navPoint);
		if (textNode == null) {
			return null;
		} else {
			return textNode.getText();
		}
	}

	@Override
	public String getURI() {
		Element content = getContent();
		if (content == null) {
			return null;
		} else {
			return content.getAttributeValue("src");
		}
	}

	/**
	 * When the navPoint has no content child, the call does nothing, and no element is created.
	 */
	@Override
	public void setURI(String src) {
		Element content = getContent();
		if (content == null) {
			return;
		} else {
			content.setAttribute("src", src);
		}
	}

    @Override
    public Element getDOMElement() {
        return navPoint;
    }

}
