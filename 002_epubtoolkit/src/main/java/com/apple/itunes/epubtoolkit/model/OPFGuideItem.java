/*
 * Wraps one guide reference element. The getters read the type, title and href attributes straight
 * from it, so setURI changes the underlying document, and equality and hashing delegate to the
 * wrapped element.
 */
package com.apple.itunes.epubtoolkit.model;

import org.jdom2.Element;

public class OPFGuideItem implements GuideItem
{
	private Element element;

	/**
	 * Package-private, so items are created only inside the model package, for example by
	 * OPFGuide.
	 */
	OPFGuideItem(Element element)
	{
		this.element = element;
	}

	protected Element getElement()
	{
		return this.element;
	}

	@Override
	public String getType()
	{
		return this.element.getAttributeValue("type");
	}

	@Override
	public String getTitle()
	{
		return this.element.getAttributeValue("title");
	}

	@Override
	public String getURI()
	{
		return this.element.getAttributeValue("href");
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OPFGuideItem other = (OPFGuideItem) obj;
		// Two items are equal when they hold the same element reference, or when the elements are
		// equal by Element.equals.
		if (this.element != other.element && (this.element == null || !this.element.equals(other.element)))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 59 * hash + (this.element != null ? this.element.hashCode() : 0);
		return hash;
	}

	@Override
	public void setURI(String uri)
	{
		this.element.setAttribute("href", uri);
	}
}
