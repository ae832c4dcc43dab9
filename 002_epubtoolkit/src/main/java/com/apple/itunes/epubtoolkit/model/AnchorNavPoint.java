/*
 * Wraps an XHTML anchor element as both a navigation point and a guide item, reading and writing
 * its attributes in place.
 */
package com.apple.itunes.epubtoolkit.model;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class AnchorNavPoint implements NavPoint, GuideItem {

	private Element element;
	private Namespace ns;

	public AnchorNavPoint(final Element element) {
		this.element = element;
		final String uri = "http://www.idpf.org/2007/ops";
		// epub:type is looked up by this fixed namespace URI, whatever prefix bindings the
		// document declares.
		ns = Namespace.getNamespace("epub", uri);
	}

	@Override
	public String getURI() {
		return element.getAttributeValue("href");
	}

	@Override
	public void setURI(final String src) {
		element.setAttribute("href", src);
	}

	@Override
	public String getType() {
		return element.getAttributeValue("type", ns);
	}

	@Override
	public String getTitle() {
		return element.getValue();
	}

	@Override
	public String getLabel() {
		// When the anchor has no direct text, this falls back to its full descendant text. For
		// example, <a><span>Ch 1</span></a> gets the label Ch 1.
		if ((element.getText() == null) || (element.getText().length() == 0)) {
			if ((getTitle() != null) && (getTitle().length() > 0)) {
				return getTitle();
			}
		}

		return element.getText();
	}

	@Override
	public Element getDOMElement() {
		return element;
	}
}
