package com.apple.itunes.epubtoolkit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Base of the XHTML SAX handlers: makes their parser and answers the tag and attribute questions
 * they share. Names are compared as written, prefix included, ignoring case; the parser is not
 * namespace aware, so localName is empty and qName carries the name.
 */
public abstract class XHTMLSAXHandler extends DefaultHandler2 {

	/**
	 * Compared against the lowercased attribute name. xlink:href is listed with its prefix because
	 * the parser is not namespace aware and reports names as written.
	 */
	private static final Set<String> REFERENCE_ATTRIBUTES = new HashSet<String>(
			Arrays.asList("href", "src", "xlink:href", "poster", "data"));
	private static final Set<String> ARIA_REFERENCE_ATTRIBUTES = new HashSet<String>(Arrays.asList(
			"aria-activedescendant", "aria-controls", "aria-describedby", "aria-details", "aria-errormessage",
			"aria-flowto", "aria-labelledby", "aria-owns"));

	/**
	 * A non-validating parser that reads no external DTD and reports comments, CDATA, entities and
	 * declarations to this handler.
	 */
	public SAXParser createParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		// The XHTML DOCTYPE is read without fetching the DTD it names.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		// DefaultHandler2 implements both the lexical and the declaration handler, so this one
		// object receives comments, CDATA, entities and declarations as well as content events.
		parser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
		parser.setProperty("http://xml.org/sax/properties/declaration-handler", this);
		return parser;
	}

	/**
	 * Both names are tried because localName is empty when namespace awareness is off. A prefixed
	 * name such as "svg:a" never equals "a".
	 */
	public static boolean isTag(String localName, String qName, String tag) {
		return tag.equalsIgnoreCase(localName) || tag.equalsIgnoreCase(qName);
	}

	/**
	 * Links and media elements, whose reference attribute leads to other content.
	 */
	public static boolean isAnchor(String localName, String qName) {
		return isTag(localName, qName, "a") || isAudioOrVideo(localName, qName);
	}

	public static boolean isAudioOrVideo(String localName, String qName) {
		return isTag(localName, qName, "audio") || isTag(localName, qName, "video");
	}

	/**
	 * The attribute that holds an anchor's reference: src for media, href otherwise.
	 */
	public static String getReferenceAttributeName(String localName, String qName) {
		return isAudioOrVideo(localName, qName) ? "src" : "href";
	}

	public static boolean isReferenceAttribute(String attrQName, String attrValue) {
		// A null name or null value is never a reference.
		return attrQName != null && attrValue != null && REFERENCE_ATTRIBUTES.contains(attrQName.toLowerCase(Locale.ROOT));
	}

	/**
	 * Any element can be the target of a link.
	 */
	public static boolean isReferenceDestinationElement(String name) {
		// Null and empty names are the only ones refused.
		return name != null && !name.isEmpty();
	}

	public static boolean isReferenceDestinationAttribute(String attrQName, String attrValue) {
		// A null attrQName matches neither name, because equalsIgnoreCase(null) is false.
		return attrValue != null && ("id".equalsIgnoreCase(attrQName) || "name".equalsIgnoreCase(attrQName));
	}

	/**
	 * The ARIA attributes whose values are ids of other elements.
	 */
	public static boolean isAriaReferenceAttribute(String attrQName) {
		return attrQName != null && ARIA_REFERENCE_ATTRIBUTES.contains(attrQName.toLowerCase(Locale.ROOT));
	}

	/**
	 * Escapes text for a double-quoted attribute value.
	 */
	public static String escapeAttributeEntities(String value) {
		// The quote is replaced after the ampersands are escaped, so "&quot;" is not escaped
		// again: a"&b becomes a&quot;&amp;b.
		return value == null ? "" : escapeElementEntities(value).replace("\"", "&quot;");
	}

	public static String escapeElementEntities(String value) {
		// "&" goes first so the entities added after it keep their ampersand: a<b&c becomes
		// a&lt;b&amp;c.
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
