/*
 * Filters HTML by writing back out only the permitted parts. processInput runs an HTMLParser over
 * a string with this object as its event handler, and each callback appends to one shared buffer
 * that getOutput returns. A stack with one entry type per open element decides what is written: a
 * DISALLOW anywhere on it suppresses everything inside, while CONTENT_ONLY drops only the tag
 * itself. Per-tag rules come from a map keyed by lowercase name, with allowByDefault for unlisted
 * tags, and separate flags gate comments, declarations and attributes.
 */
package com.apple.itunes.epubtoolkit.html;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class HTMLTagFilter implements HTMLEventHandler {

	/**
	 * Top of the stack is the last element; push appends and pop removes from the end.
	 */
	private final List<HTMLTagFilterEntryType> filterEntryTypeStack = new LinkedList<HTMLTagFilterEntryType>();

	private final StringBuilder buffer = new StringBuilder();

	/**
	 * Keys are lowercased in setFilterEntries and lookups lowercase the tag, so matching ignores
	 * letter case.
	 */
	private final Map<String, HTMLTagFilterEntry> filteredTagMap = new HashMap<String, HTMLTagFilterEntry>();

	private boolean allowComments;

	private boolean allowDTDDeclarations;

	private boolean allowDocumentDeclarations;

	private boolean allowByDefault;

	private boolean allowAttributes;

	/**
	 * Only stored here; processInput hands it to the parser's event handler before each parse.
	 */
	private String textParentElement;

	HTMLTagFilter() {
	}

	public void processInput(String input) throws HTMLParserException {
		// The buffer and the filter stack are reset, so each call's output replaces the last one,
		// even after a call that failed; null input is parsed as an empty string.
		buffer.setLength(0);
		filterEntryTypeStack.clear();
		HTMLParser parser = new HTMLParser(new StringReader(input != null ? input : ""));
		parser.setHtmlEventHandler(this);
		parser.getParserEventHandler().setTextParentElement(textParentElement);
		parser.parse();
	}

	public String getOutput() {
		return buffer.toString();
	}

	/**
	 * Empty stack gives true; ALLOW and CONTENT_ONLY never block, so the result is false exactly
	 * when some open element is DISALLOW.
	 */
	protected boolean stackPermitsOutput() {
		for (int i = filterEntryTypeStack.size() - 1; i >= 0; i--) {
			HTMLTagFilterEntryType type = filterEntryTypeStack.get(i);
			switch (type) {
				case DISALLOW:
					return false;
			}
		}
		return true;
	}

	/**
	 * Example: "DIV" looks up "div"; with no entry and allowByDefault false, DISALLOW is pushed
	 * and returned.
	 */
	protected HTMLTagFilterEntryType pushFilterTypeForTag(String tagName) {
		HTMLTagFilterEntry entry = filteredTagMap.get(tagName.toLowerCase());
		HTMLTagFilterEntryType type = entry != null ? entry.getType() : (allowByDefault ? HTMLTagFilterEntryType.ALLOW : HTMLTagFilterEntryType.DISALLOW);
		push(type);
		return type;
	}

	@Override
	public void handleStartElement(String tag, Attributes attrs, boolean isEmpty, HTMLEventContext eventContext) {
		// Checked before the push, so only ancestors decide whether anything is written; the tag's
		// own type is applied below.
		boolean hasChildOutput = stackPermitsOutput();
		HTMLTagFilterEntryType type = pushFilterTypeForTag(tag);
		// An empty element pushes and pops at once, leaving the stack unchanged for its siblings.
		if (isEmpty) {
			pop();
		}
		if (!hasChildOutput) {
			return;
		}
		if (type != HTMLTagFilterEntryType.DISALLOW && type != HTMLTagFilterEntryType.CONTENT_ONLY) {
			appendStartElement(tag, attrs, isEmpty);
		}
	}

	@Override
	public void handleEndElement(String tag, HTMLEventContext eventContext) {
		// Pops whatever is on top without comparing tag names, so a mismatched end tag still
		// removes one level.
		HTMLTagFilterEntryType type = pop();
		// An end tag with no open element is judged by the default rule alone.
		if (type == null) {
			type = allowByDefault ? HTMLTagFilterEntryType.ALLOW : HTMLTagFilterEntryType.DISALLOW;
		}
		switch (type) {
			case DISALLOW:
			case CONTENT_ONLY:
				return;
		}
		// Checked after the pop, so ancestors decide. Example: allowed p holding disallowed script
		// gives stack [ALLOW, DISALLOW]; script text is dropped, the script end tag returns above,
		// then the p end tag empties the stack and is written.
		boolean hasChildOutput = stackPermitsOutput();
		if (hasChildOutput) {
			appendEndElement(buffer, tag);
		}
	}

	@Override
	public void handleComment(String comment, HTMLEventContext eventContext) {
		boolean hasChildOutput = stackPermitsOutput();
		if (allowComments && hasChildOutput) {
			buffer.append(comment);
		}
	}

	@Override
	public void handleDocumentDeclaration(String declaration, HTMLEventContext eventContext) {
		boolean hasChildOutput = stackPermitsOutput();
		if (allowDocumentDeclarations && hasChildOutput) {
			buffer.append(declaration);
		}
	}

	@Override
	public void handleDTD(String dtd, HTMLEventContext eventContext) {
		boolean hasChildOutput = stackPermitsOutput();
		if (allowDTDDeclarations && hasChildOutput) {
			buffer.append(dtd);
		}
	}

	@Override
	public void handleText(String text, HTMLEventContext eventContext) {
		boolean hasChildOutput = stackPermitsOutput();
		if (hasChildOutput) {
			buffer.append(text);
		}
	}

	/**
	 * Each attribute value is appended exactly as getValue returns it, with nothing added around
	 * it; a null value writes the attribute name alone.
	 */
	protected void appendStartElement(String tag, Attributes attrs, boolean isEmpty) {
		buffer.append("<");
		buffer.append(tag);
		if (allowAttributes) {
			for (int i = 0; i < attrs.getLength(); i++) {
				String attrName = attrs.getQName(i);
				String value = attrs.getValue(i);
				buffer.append(" ");
				buffer.append(attrName);
				if (value != null) {
					buffer.append("=");
					buffer.append(value);
				}
			}
		}
		if (isEmpty) {
			buffer.append("/>");
		} else {
			buffer.append(">");
		}
	}

	/**
	 * Static and given its builder explicitly, unlike the other append paths that use the field.
	 */
	protected static void appendEndElement(StringBuilder sbuffer, String tag) {
		sbuffer.append("</");
		sbuffer.append(tag);
		sbuffer.append(">");
	}

	protected void push(HTMLTagFilterEntryType type) {
		filterEntryTypeStack.add(type);
	}

	/**
	 * Returns null instead of throwing when the stack is empty, which handleEndElement turns into
	 * the default type.
	 */
	protected HTMLTagFilterEntryType pop() {
		int lastIndex = filterEntryTypeStack.size();
		if (lastIndex < 1) {
			return null;
		}
		return filterEntryTypeStack.remove(lastIndex - 1);
	}

	/**
	 * Replaces all earlier rules; if entries name the same tag in different cases, the last one
	 * iterated wins.
	 */
	public void setFilterEntries(Collection<HTMLTagFilterEntry> entries) {
		filteredTagMap.clear();
		for (HTMLTagFilterEntry entry : entries) {
			filteredTagMap.put(entry.getTagName().toLowerCase(), entry);
		}
	}

	public boolean isAllowComments() {
		return allowComments;
	}

	public void setAllowComments(boolean allowComments) {
		this.allowComments = allowComments;
	}

	public boolean isAllowDTDDeclarations() {
		return allowDTDDeclarations;
	}

	public void setAllowDTDDeclarations(boolean allowDTDDeclarations) {
		this.allowDTDDeclarations = allowDTDDeclarations;
	}

	public boolean isAllowDocumentDeclarations() {
		return allowDocumentDeclarations;
	}

	public void setAllowDocumentDeclarations(boolean allowDocumentDeclarations) {
		this.allowDocumentDeclarations = allowDocumentDeclarations;
	}

	public boolean isAllowByDefault() {
		return allowByDefault;
	}

	public void setAllowByDefault(boolean allowByDefault) {
		this.allowByDefault = allowByDefault;
	}

	public boolean isAllowAttributes() {
		return allowAttributes;
	}

	public void setAllowAttributes(boolean allowAttributes) {
		this.allowAttributes = allowAttributes;
	}

	@Override
	public void setTextParentElement(String element) {
		this.textParentElement = element;
	}

}
