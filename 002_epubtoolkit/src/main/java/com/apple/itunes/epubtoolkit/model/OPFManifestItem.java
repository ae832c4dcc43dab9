/*
 * Wraps one manifest element of an OPF document together with the OPFDocument that owns it.
 * Classification methods such as isVideo or isCSS test the lowercased media-type attribute against
 * precompiled patterns. Fallback and spine queries go back to the owning document and look things
 * up by this item's id. Every setter writes its attribute directly on the element, so changes show
 * up in the document at once. Equality depends on id and owning document, and hashing depends on
 * id alone.
 */
package com.apple.itunes.epubtoolkit.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jdom2.Element;

public class OPFManifestItem
{
	/**
	 * Each pattern is used with matches(), so it must cover the whole media type. For example,
	 * "application/xhtml+xml" and "text/xml" both match this one because they end in "/xml" or
	 * "+xml".
	 */
	private static final Pattern XML_MEDIA_TYPE_PATTERN = Pattern.compile(".*[/|+]xml", Pattern.CASE_INSENSITIVE);
	private static final Pattern XHTML_MEDIA_TYPE_PATTERN = Pattern.compile("application[/]xhtml[+]xml", Pattern.CASE_INSENSITIVE);
	private static final Pattern CSS_MEDIA_TYPE_PATTERN = Pattern.compile("text[/]css", Pattern.CASE_INSENSITIVE);
	private static final Pattern TEXT_MEDIA_TYPE_PATTERN = Pattern.compile("text", Pattern.CASE_INSENSITIVE);
	private static final Pattern SVG_MEDIA_TYPE_PATTERN = Pattern.compile("image[/]svg[+]xml", Pattern.CASE_INSENSITIVE);
	private static final Pattern VIDEO_MEDIA_TYPE_PATTERN = Pattern.compile("video[/].*", Pattern.CASE_INSENSITIVE);
	private static final Pattern AUDIO_MEDIA_TYPE_PATTERN = Pattern.compile("audio[/].*", Pattern.CASE_INSENSITIVE);
	/**
	 * The leading and trailing wildcards let both "application/javascript" and "text/javascript"
	 * match.
	 */
	private static final Pattern JAVASCRIPT_MEDIA_TYPE_PATTERN = Pattern.compile(".*javascript.*", Pattern.CASE_INSENSITIVE);
	private static final String MEDIATYPE_ATTRIBUTE_NAME = "media-type";
	private OPFDocument opf;
	private Element element;

	OPFManifestItem(OPFDocument opf, Element element)
	{
		this.opf = opf;
		this.element = element;
	}
	
	public OPFDocument getOPF()
	{
		return this.opf;
	}

	protected Element getElement()
	{
		return this.element;
	}
	
	public boolean isSpineItem()
	{
		// Spine membership is decided only by whether the owning OPF has a spine item with this
		// item's id.
		return this.opf.getSpineItem(this.getId()) != null;
	}

	public boolean isVideo()
	{
		final String mediaType = getMediaType();
		if (mediaType == null)
		{
			return false;
		}
		return VIDEO_MEDIA_TYPE_PATTERN.matcher(mediaType).matches();
	}
	
	public boolean isCSS()
	{
		final String mediaType = getMediaType();
		if (mediaType == null)
		{
			return false;
		}
		return CSS_MEDIA_TYPE_PATTERN.matcher(mediaType).matches();
	}
	
	public boolean isXHTML()
	{
		final String mediaType = getMediaType();
		if (mediaType == null)
		{
			return false;
		}
		return XHTML_MEDIA_TYPE_PATTERN.matcher(mediaType).matches();
	}

	public boolean isSVG()
	{
		final String mediaType = getMediaType();
		if (mediaType == null)
		{
			return false;
		}
		return SVG_MEDIA_TYPE_PATTERN.matcher(mediaType).matches();
	}

	public boolean isText()
	{
		// XHTML is checked first because its media type would not match the plain text pattern.
		if (this.isXHTML()) {
			return true;
		}
		final String mediaType = getMediaType();
		if (mediaType == null)
		{
			return false;
		}
		return TEXT_MEDIA_TYPE_PATTERN.matcher(mediaType).matches();
	}

	public boolean isImage() {
		// A missing href becomes "", so the extension checks below simply fail instead of
		// throwing.
		final String href = getHref() == null ? "" : getHref().toLowerCase();
		boolean isImage = getMediaType() != null && getMediaType().toLowerCase().startsWith("image");
		// Either test is enough. For example, href "Cover.JPG" with no media type is lowercased to
		// "cover.jpg" and is counted as an image.
		return isImage || href.endsWith(".png") || href.endsWith(".gif") || href.endsWith(".jpg") || href.endsWith(".svg") || href.endsWith(".jpeg");
	}

	public boolean isXML() {
		final String mediaType = getMediaType();
		return (mediaType != null) && XML_MEDIA_TYPE_PATTERN.matcher(mediaType).matches();
	}

	public boolean isInWidget() {
		// This expects an href to be present, because a missing one makes toLowerCase throw
		// NullPointerException.
		return getHref().toLowerCase().contains(".wdgt/");
	}
	
	public String getId()
	{
		return this.element.getAttributeValue("id");
	}
	
	public String getHref()
	{
		return this.element.getAttributeValue("href");
	}
	
	public void setHref(String href)
	{
		this.element.setAttribute("href", href);
	}
	
	// Falls back to the "fallback-style" attribute when no "fallback" is present
	public String getFallback()
	{
		String fallback = this.element.getAttributeValue("fallback");
		if (fallback == null) {
			fallback = this.element.getAttributeValue("fallback-style");
		}
		return fallback;
	}

	public void setFallback(final String fallback) {
		// Only "fallback" is written here, so an existing "fallback-style" attribute stays
		// alongside it.
		this.element.setAttribute("fallback", fallback);
	}

	public void removeFallback() {
		// A "fallback-style" attribute is left in place, so getFallback can still return a value
		// after this call.
		this.element.removeAttribute("fallback");
	}

	public OPFManifestItem getFallbackItem()
	{
		final String fallbackId = getFallback();
		if (fallbackId == null)
		{
			return null;
		}
		
		return this.opf.getManifestItem(fallbackId);
	}
	
	public String getMediaType() {
		final String mediaType = this.element.getAttributeValue(MEDIATYPE_ATTRIBUTE_NAME);
		// The value is lowercased on read, while setMediaType stores its value exactly as given.
		return (mediaType == null) ? null : mediaType.toLowerCase();
	}

	public void setMediaType(String value) {
		this.element.setAttribute(MEDIATYPE_ATTRIBUTE_NAME, value);
	}

	public OPFManifestItem getFallbackParent() {
		// The parent is the item whose "fallback" names this id. If there is none, it is the item
		// whose "fallback-style" names it.
		OPFManifestItem parent = this.opf.getManifestItemWithFallback(this.getId());
		if (parent == null) {
			parent = this.opf.getManifestItemWithFallbackStyle(this.getId());
		}
		return parent;
	}

	public boolean isFallback() {
		return (this.getFallbackParent() != null);
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("OPFManifestItem{id=");
		sb.append(this.getId());
		sb.append(", href=");
		sb.append(this.getHref());
		sb.append(", media-type=");
		sb.append(this.getMediaType());
		sb.append("}");
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OPFManifestItem other = (OPFManifestItem) obj;
		// Equality and hashCode use the id; equality also needs the same owning document.
		return (Objects.equals(this.getId(), other.getId()) && this.opf.equals(other.opf));
	}
	
	@Override
	public int hashCode() {
		int hash = 3;
		// Only the id is hashed, which is consistent with equals because equal items always share
		// an id.
		hash = 71 * hash + Objects.hashCode(this.getId());
		return hash;
	}

	public boolean isAudio()
	{
		final String mediaType = getMediaType();
		if (mediaType == null)
		{
			return false;
		}
		return AUDIO_MEDIA_TYPE_PATTERN.matcher(mediaType).matches();
	}

	public List<String> getProperties()
	{
		final String allProps = this.element.getAttributeValue("properties");
		if (allProps == null) {
			return new ArrayList<>();
		}
		// The split is on runs of whitespace, so "nav  scripted" gives [nav, scripted], and a
		// value with a leading space gives an empty first entry. The list is fixed-size here, but
		// a fresh ArrayList when the attribute is absent.
		String[] allPropsArray = allProps.split("\\s+");
		return Arrays.asList(allPropsArray);
	}

	public void setProperties(String value)
	{
		// A null or blank value removes the attribute rather than writing an empty one.
		if (value == null || value.trim().isEmpty()) {
			this.element.removeAttribute("properties");
		}
		else {
			this.element.setAttribute("properties", value);
		}
	}

	public OPFSpineItem getSpineItem() {
		return this.opf.getSpineItem(this.getId());
	}

	public boolean isScript() {
		final String mediaType = getMediaType();
		if (mediaType == null)
		{
			return false;
		}
		return JAVASCRIPT_MEDIA_TYPE_PATTERN.matcher(mediaType).matches();
	}
}
