/*
 * Rewrites an XHTML document into a string buffer while the inherited analyzer counts
 * non-whitespace body characters, and drops the remainder once that count has reached the limit
 * and a suitable block has closed. Each start tag pushes the element with a flag saying whether it
 * was written; text, CDATA, entity and end-tag callbacks check the flag on top of the stack before
 * emitting. After the cut point only script elements are still written, and ids and names of
 * omitted anchors are collected. The DTD and its internal entities are re-serialized, and entity
 * references are written back in place of their expansion text.
 */
package com.apple.itunes.epubtoolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Locator2;

class XHTMLCutterSAXHandler extends XHTMLAnalyzerSAXHandler {

	/**
	 * Mirrors the open elements so each end tag is written only if its start tag was, which keeps
	 * the truncated output well-formed.
	 */
	static final class ElementStack {

		static final class Item {
			final String name;
			final boolean isOutputEnabled;

			Item(String name, boolean isOutputEnabled) {
				this.name = name;
				this.isOutputEnabled = isOutputEnabled;
			}
		}

		final List<Item> stackItems = new ArrayList<Item>();

		int size() {
			return stackItems.size();
		}

		boolean isEmpty() {
			return stackItems.isEmpty();
		}

		boolean isOutputEnabled() {
			// With no element open, output is on, so prolog content such as comments is still
			// written.
			return stackItems.isEmpty() ? true : stackItems.get(stackItems.size() - 1).isOutputEnabled;
		}

		void push(String name, boolean isOutputEnabled) {
			stackItems.add(new Item(name, isOutputEnabled));
		}

		Item pop() {
			return stackItems.isEmpty() ? null : stackItems.remove(stackItems.size() - 1);
		}

		boolean hasAnchor() {
			return hasName("a");
		}

		boolean hasBody() {
			return hasName("body");
		}

		boolean hasTable() {
			return hasName("table");
		}

		/**
		 * Only written items count, so an omitted body or table never affects canCutHere.
		 */
		private boolean hasName(String name) {
			for (Item item : stackItems) {
				if (item.isOutputEnabled && name.equalsIgnoreCase(item.name)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * SAX callback does not recognize all XML Character Entity References. Restrict to alphanumeric Character
	 * Entity Reference names and numeric Character Entity Reference values. See XML spec.
	 */
	private static final Pattern ENTITY_PATTERN = Pattern.compile("([a-zA-Z]+)|([#][a-fA-F0-9]+)");
	/**
	 * Predefined entity names that startEntity leaves alone, so their expansion text reaches
	 * characters() and is written from there.
	 */
	private static Set<String> DEFAULT_XML_ENTITIES = new HashSet<String>();
	static {
		DEFAULT_XML_ENTITIES.add("amp");
		DEFAULT_XML_ENTITIES.add("apos");
		DEFAULT_XML_ENTITIES.add("gt");
		DEFAULT_XML_ENTITIES.add("lt");
		DEFAULT_XML_ENTITIES.add("quot");
	}

	private ElementStack elementStack = new ElementStack();
	private List<String> deletedAnchorNames = new ArrayList<String>();
	private StringBuilder outputBuffer = new StringBuilder();
	/**
	 * Compared with the inherited body character count; with a limit of 100, nothing is dropped
	 * until at least 100 characters are counted and an eligible block closes.
	 */
	private long charLimit = 0L;

	private String xmlVersion = null;
	private String encoding = null;
	private boolean isInCDATA = false;
	private List<String> endAnchors;
	private List<String> entities = new ArrayList<String>();
	private Map<String, String> entityValues = new HashMap<String, String>();
	/**
	 * How much of the coming text is the expansion of entities whose references were written.
	 */
	private int entityCharsToSkip = 0;
	/**
	 * Set between startDTD and endDTD so comments inside the DTD are not copied.
	 */
	private boolean currentlyParsingDTD = false;

	/**
	 * We want to cut at the end of block elements, so we don't want to cut immediately our character limit is
	 * reached. This is a flag which will indicate when the current block is finished and that we can cut below
	 * it.
	 */
	private boolean didCut = false;

	XHTMLCutterSAXHandler(long charLimit, List<String> endAnchors) {
		super();
		this.charLimit = charLimit;
		this.endAnchors = endAnchors;
	}

	/**
	 * Checks whether the character limit mentioned in the constructor is reached.
	 * 
	 * @return true if the number of characters is greater than or equal to the character limit.
	 */
	private boolean hasReachedCharLimit() {
		// Uses >= so a limit of 0 counts as reached from the start, letting the first eligible
		// closing block set the cut.
		return getCharacterCount() >= this.charLimit;
	}

	public String getOutput() {
		return outputBuffer.toString();
	}

	List<String> getDeletedAnchorNames() {
		// Returns a copy, so callers can change the list without touching the handler's record.
		return new ArrayList<String>(deletedAnchorNames);
	}

	public String getEncoding() {
		// Falls back to UTF-8 when the parser reported no encoding; the same value is used to
		// write the output file.
		if (encoding == null)
			encoding = "UTF-8";
		return encoding;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		super.setDocumentLocator(locator);
		// Only a Locator2 exposes version and encoding; with a plain Locator both stay null and no
		// XML declaration is written.
		if (locator instanceof Locator2) {
			final Locator2 loc = (Locator2) locator;
			xmlVersion = loc.getXMLVersion();
			encoding = loc.getEncoding();
		}
	}

	@Override
	public void startDocument() throws SAXException {
		// SAX calls setDocumentLocator before startDocument, so the fields read here are already
		// filled in.
		if (xmlVersion == null || encoding == null)
			return; // only write the XML declaration when version and encoding are known

		outputBuffer.append("<?xml version=\"");
		outputBuffer.append(xmlVersion);
		outputBuffer.append("\" encoding=\"");
		outputBuffer.append(encoding);
		outputBuffer.append("\"?>\n");

	}

	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		currentlyParsingDTD = true;

		// Entity declarations are gathered afresh for each DTD and emitted together in endDTD.
		entities = new ArrayList<String>();
		outputBuffer.append("<!DOCTYPE ");
		outputBuffer.append(name);
		boolean hasPublic = false;
		// The literal string "null" is treated the same as a missing identifier.
		if (publicId != null && !publicId.equalsIgnoreCase("null")) {
			outputBuffer.append(" PUBLIC ").append('"').append(publicId).append('"');
			hasPublic = true;
		}

		if (systemId != null && !systemId.equalsIgnoreCase("null")) {
			if (!hasPublic) {
				outputBuffer.append(" SYSTEM ");
			}
			outputBuffer.append(" ").append('"').append(systemId).append('"');
		}
	}

	@Override
	public void internalEntityDecl(String name, String value) throws SAXException {

		if (value != null) {
			// The raw value is stored before the "&" substitution, so startEntity skips exactly
			// the expanded text length.
			entityValues.put(name, value);
			if (value.equals("&")) {
				value = "&#38;";
			}

		}

		entities.add("<!ENTITY " + name + " " + '"' + value + '"' + ">");

	}

	@Override
	public void endDTD() throws SAXException {

		// An internal subset in brackets is written only when at least one entity was declared.
		if (entities.size() > 0) {
			outputBuffer.append(" [ ");

			for (String entity : entities) {
				outputBuffer.append(entity).append(' ');
			}

			outputBuffer.append("]");
		}

		outputBuffer.append(">" + "\n");
		currentlyParsingDTD = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Once the cut has happened, every new element is omitted unless it is a script element.
		final boolean isOutputEnabled = !didCut || isScriptTag(localName, qName);

		elementStack.push(qName, isOutputEnabled);

		if (isOutputEnabled) {
			outputBuffer.append("<");
			outputBuffer.append(qName);
			appendElementAttributes(outputBuffer, uri, localName, qName, attributes);
			outputBuffer.append(">");
		} else {
			appendDeletedAnchors(localName, qName, attributes);
		}
	}

	/**
	 * If a start element is being cut with this element, this ensures the anchor names will be preserved in
	 * memory so they can be retrieved later.
	 */
	private void appendDeletedAnchors(String localName, String qName, Attributes attributes) {
		boolean isAnchor = isAnchor(localName, qName);
		if (!isAnchor) {
			return;
		}

		for (int i = 0; i < attributes.getLength(); i++) {

			String attributeName = attributes.getQName(i);
			// An anchor carrying both name and id adds two entries to the deleted list.
			if ("name".equalsIgnoreCase(attributeName) || "id".equalsIgnoreCase(attributeName)) {
				String attributeValue = attributes.getValue(i);
				deletedAnchorNames.add(attributeValue);
			}
		}

	}

	protected void appendElementAttributes(StringBuilder sb, String uri, String localName, String qName,
			Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {

			String attributeName = attributes.getQName(i);
			String attributeValue = attributes.getValue(i);

			sb.append(" ");
			sb.append(attributeName);
			sb.append("=");
			sb.append('"');
			sb.append(escapeAttributeEntities(attributeValue));
			sb.append('"');
		}

	}

	/**
	 * A cut may follow only a closing p, div or body that lies inside a written body and outside
	 * any written table.
	 */
	private boolean canCutHere(String localName, String qName) {

		boolean isWordContainer = isWordContainer(localName, qName);
		boolean isBody = isBodyTag(localName, qName);

		if (!isWordContainer && !isBody)
			return false;

		if (!elementStack.hasBody())
			return false;

		if (elementStack.hasTable())
			return false;

		return true;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// The element is popped before canCutHere runs, so the closing element itself no longer
		// counts as an open ancestor.
		final ElementStack.Item curItem = elementStack.pop();

		if (curItem == null)
			throw new IllegalStateException("Element stack is corrupted: expected a non-null value");

		// Start and end tags must pair by qualified name; a mismatch aborts parsing with an
		// exception.
		if (!qName.equals(curItem.name))
			throw new IllegalStateException("Element stack is corrupted: expected " + qName + ", got "
					+ curItem.name);

		// Once true, the flag stays set, so everything after the first eligible closing block is
		// omitted.
		this.didCut = this.didCut || (this.hasReachedCharLimit() && this.canCutHere(localName, qName));

		// The end anchors go just before the closing body tag, each as an empty a element with an
		// escaped id, all in one paragraph.
		if ((this.endAnchors != null) && isBodyTag(localName, qName)) {
			outputBuffer.append("<p>");
			for (String anchorName : this.endAnchors) {
				outputBuffer.append("<a id=\"");
				outputBuffer.append(escapeAttributeEntities(anchorName));
				outputBuffer.append("\"/>");
			}
			outputBuffer.append("</p>");
		}

		// Omitted elements get no end tag, matching their missing start tag.
		if (curItem.isOutputEnabled == true) {
			outputBuffer.append("</");
			outputBuffer.append(qName);
			outputBuffer.append(">");
		}

	}

	private boolean isWordContainer(String localName, String qName) {
		boolean isParagraph = isTag(localName, qName, "p");
		boolean isDiv = isTag(localName, qName, "div");
		return isParagraph || isDiv;
	}

	private boolean isBodyTag(String localName, String qName) {
		return isTag(localName, qName, "body");
	}

	private boolean isScriptTag(String localName, String qName) {
		return isTag(localName, qName, "script");
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// The text an entity expands to follows its reference, which startEntity already wrote.
		int skipped = Math.min(entityCharsToSkip, length);
		entityCharsToSkip -= skipped;

		if (elementStack.isOutputEnabled()) {
			String value = new String(ch, start + skipped, length - skipped);
			// CDATA content is copied unescaped because the CDATA markers already surround it.
			outputBuffer.append(isInCDATA ? value : escapeElementEntities(value));
		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		if (elementStack.isOutputEnabled()) {
			String value = new String(ch, start, length);
			outputBuffer.append(value);
		}
	}

	@Override
	public void startCDATA() throws SAXException {
		this.isInCDATA = true;

		if (elementStack.isOutputEnabled()) {
			outputBuffer.append("<![CDATA[");
		}
	}

	@Override
	public void endCDATA() throws SAXException {
		this.isInCDATA = false;

		if (elementStack.isOutputEnabled()) {
			outputBuffer.append("]]>");
		}
	}

	@Override
	public void startEntity(String name) throws SAXException {
		if (!elementStack.isOutputEnabled())
			return;

		// Names outside the pattern are not written here, so their expanded text is output through
		// characters() instead.
		if (!ENTITY_PATTERN.matcher(name).matches())
			return;

		// Predefined entities reach characters() as plain text, and nothing is added to the skip
		// count for them.
		if (DEFAULT_XML_ENTITIES.contains(name.toLowerCase()))
			return;

		outputBuffer.append("&");
		outputBuffer.append(name);
		outputBuffer.append(";");
		// An entity with no recorded value adds nothing to skip, so any text it expands to is
		// written as well.
		entityCharsToSkip += entityValues.getOrDefault(name, "").length();
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		// Entities the parser did not resolve are echoed as references so they survive the
		// rewrite.
		if (elementStack.isOutputEnabled()) {
			outputBuffer.append("&");
			outputBuffer.append(name);
			outputBuffer.append(";");
		}
	}

	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {
		// Comments are copied even after the cut point, because this check ignores the element
		// stack.
		if (!currentlyParsingDTD) {
			final String value = new String(ch, start, length);
			outputBuffer.append("<!--");
			outputBuffer.append(value);
			outputBuffer.append("-->");
		}
	}

}
