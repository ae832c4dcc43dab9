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

/**
 * SAX Handler that produces a full copy of a XHTML file's Document + positional anchors.
 *
 */
class XHTMLFileEndCutterSAXHandler extends XHTMLAnalyzerSAXHandler {
	
	/**
	 * Group 1 matches a named entity and group 2 a '#' followed by hex digits; startEntity writes
	 * no reference for a name that matches neither.
	 */
	protected static final Pattern ENTITY_PATTERN = Pattern.compile("([a-zA-Z]+)|([#][a-fA-F0-9]+)"); //Entity name is any set of ASCII characters or #1234 or #x123f
	/**
	 * The five predefined XML entities, compared in lower case. startEntity writes no reference
	 * for these names.
	 */
	private static Set<String> DEFAULT_XML_ENTITIES;
	static {
		 DEFAULT_XML_ENTITIES = new HashSet<String>();
		 DEFAULT_XML_ENTITIES.add("amp");
		 DEFAULT_XML_ENTITIES.add("apos");
		 DEFAULT_XML_ENTITIES.add("gt");
		 DEFAULT_XML_ENTITIES.add("lt");
		 DEFAULT_XML_ENTITIES.add("quot");
	}
	
	//Used to track prefix mappings. Should be used to write out actual prefixes later. TODO
	private Map<String,String> prefixMap = new HashMap<String,String>();
	/**
	 * The whole output document is built in memory, and getOutput returns it as a string.
	 */
	private StringBuilder outputBuffer = new StringBuilder();
	private Locator locator = null;
	private String xmlVersion = null;
	private String encoding = null;
	private boolean isInCDATA = false;
	/**
	 * These ids are written as empty anchors just before the closing body tag; when null, no
	 * anchor paragraph is added.
	 */
	private List<String> endAnchors;
	/**
	 * Holds entity declarations collected between startDTD and endDTD; endDTD writes them as the
	 * internal subset.
	 */
	private List<String> entities = new ArrayList<String>();
	private Map<String,String> entityValues = new HashMap<String,String>();
	/**
	 * How much of the coming text is the expansion of entities whose references were written.
	 */
	private int entityCharsToSkip = 0;

	
	public XHTMLFileEndCutterSAXHandler(List<String> endAnchors) {
		super();
		this.endAnchors = endAnchors;
	}

	public String getOutput() {
		return outputBuffer.toString();
	}
	
		
	public String getEncoding() {
		//TODO: Handle BOMs
		if (encoding==null) encoding = "UTF-8";
		return encoding;
	}
	
	@Override public void setDocumentLocator(Locator locator) {
	    super.setDocumentLocator(locator);
	    this.locator = locator;
	    // Only a Locator2 reports the declared version and encoding; with a plain Locator, no XML
	    // declaration is written.
	    if (locator instanceof Locator2) {
	    	Locator2 loc = (Locator2) locator;
	    	this.xmlVersion = loc.getXMLVersion();
	    	this.encoding = loc.getEncoding();
	    }
	 }
	
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		super.startPrefixMapping(prefix, uri);
		prefixMap.put(uri, prefix); 
	}

	@Override
	public void startDocument() throws SAXException {
		// The declaration is written only when both the version and the encoding are known.
		if (xmlVersion!=null && encoding!=null) {
			outputBuffer.append("<?xml version=\"").append(xmlVersion).append("\" encoding=\"").append(encoding).append("\"?>\n");
		}
		
	}
	
	@Override
	public void startDTD(String name, String publicId, String systemId)
			throws SAXException {
		// Reset for each DTD so that declarations from an earlier DTD are not written again.
		entities = new ArrayList<String>();
		outputBuffer.append("<!DOCTYPE ").append(name);
		boolean hasPublic=false;
		// The literal string "null" is treated the same as a missing public id; line 98 does the
		// same for the system id.
		if (publicId!=null && !publicId.equalsIgnoreCase("null")) {
			// Doctype has a PUBLIC declaration
			 outputBuffer.append(" PUBLIC \"").append(publicId).append("\"");
			 hasPublic = true;
		}
		
		if (systemId!=null && !systemId.equalsIgnoreCase("null")) {
			if (!hasPublic) {
				//Must be a SYSTEM DOCTYPE
				outputBuffer.append(" SYSTEM ");
			}
			//TODO many file types besides dtd
			outputBuffer.append(" \"").append(systemId).append("\"");
		}

	}
	
	@Override
	public void internalEntityDecl(String name, String value)
			throws SAXException {
		if (value != null) entityValues.put(name, value);
		if (value != null && value.equals("&")) {
			//A bare ampersand would be invalid inside the declaration, so write it as a character reference
			value = "&#38;";
			
		}
		// The value is wrapped in double quotes with no further escaping.
		entities.add("<!ENTITY " + name +  " \"" + value + "\">");
		
	}

	@Override
	public void endDTD() throws SAXException {
		// The internal subset is written only when something was declared, e.g. <!DOCTYPE html [
		// <!ENTITY x "y"> ]>.
		if (entities.size()>0) {
			outputBuffer.append(" [ ");
			for(String entity : entities) {
				outputBuffer.append(entity).append(" ");
			}
			outputBuffer.append("]");
		}
		outputBuffer.append(">\n");
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, localName, qName, atts);
		outputBuffer.append("<");
		outputBuffer.append(qName);
		appendElementAttributes(outputBuffer, uri, localName, qName, atts);
		outputBuffer.append(">");
	}
	
	protected void appendElementAttributes(StringBuilder builder, String uri, String localName, String qName,
			Attributes attributes) {
		for(int i=0; i<attributes.getLength(); i++) {
			String attributeName = attributes.getQName(i);
			String attributeValue = attributes.getValue(i);
			builder.append(" ");
			builder.append(attributeName);
			builder.append("=\"");
			builder.append(escapeAttributeEntities(attributeValue));
			builder.append("\"");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		boolean isBody = isBodyContainer(localName, qName);
		//Right before emitting the final body tag,
		//add the endAnchors if any
		if (isBody && endAnchors != null) {
			// All the anchors share one paragraph placed after every other child of body, so they
			// mark the end of the kept content.
			outputBuffer.append("<p>");
			for(String anchor : endAnchors) {
				outputBuffer.append("<a id=\"");
				outputBuffer.append(escapeAttributeEntities(anchor));
				outputBuffer.append("\"/>");
			}
			outputBuffer.append("</p>");
		}
		emitEndElement(qName);
	}
	
	private boolean isBodyContainer(String localName, String qName) {
		boolean isBody = isTag(localName, qName, "body");
		return isBody;
	}
	
	private void emitEndElement(String qName) {
		outputBuffer.append("</");
		outputBuffer.append(qName);
		outputBuffer.append(">");		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		//The text an entity expands to follows its reference, which startEntity already wrote
		int skipped = Math.min(entityCharsToSkip, length);
		entityCharsToSkip -= skipped;
		String value = new String(ch, start + skipped, length - skipped);
		// Inside a CDATA section the text is copied raw; escaping it would change the section's
		// content.
		if (isInCDATA) {
			outputBuffer.append(value);
		} else {
			outputBuffer.append(escapeElementEntities(value));
		}
	}
	
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		//Whitespace is copied through so the output stays close to the input
		String value = new String(ch, start, length);
		outputBuffer.append(value);
	}

	@Override
	public void startCDATA() throws SAXException {
		isInCDATA = true;
		outputBuffer.append("<![CDATA[");
	}

	@Override
	public void endCDATA() throws SAXException {
		isInCDATA = false;
		outputBuffer.append("]]>");
	}
	
	@Override
	public void startEntity(String name) throws SAXException {
		if (!ENTITY_PATTERN.matcher(name).matches()) return; //Skip entities of strange format
		if (DEFAULT_XML_ENTITIES.contains(name.toLowerCase())) return; //Skip default XML entities
		outputBuffer.append("&");
		outputBuffer.append(name);
		outputBuffer.append(";");
		entityCharsToSkip += entityValues.getOrDefault(name, "").length();
	}
	
	@Override
	public void skippedEntity(String name) throws SAXException {
		// Unlike startEntity, every skipped name is written back without the pattern or
		// predefined-entity checks.
		outputBuffer.append("&");
		outputBuffer.append(name);
		outputBuffer.append(";");
	}


	
	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {
		String value = new String(ch, start, length);
		outputBuffer.append("<!--");
		outputBuffer.append(value);
		outputBuffer.append("-->");
	}

	
	

}
