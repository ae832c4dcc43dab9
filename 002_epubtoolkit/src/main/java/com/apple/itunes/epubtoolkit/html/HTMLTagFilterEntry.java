package com.apple.itunes.epubtoolkit.html;

/**
 * One filter rule: what to do with a tag.
 */
public class HTMLTagFilterEntry {
	private final HTMLTagFilterEntryType type;
	/**
	 * Kept as given; no case folding happens here.
	 */
	private final String tagName;

	public HTMLTagFilterEntry(HTMLTagFilterEntryType type, String tagName) {
		this.type = type;
		this.tagName = tagName;
	}

	public HTMLTagFilterEntryType getType() {
		return type;
	}

	public String getTagName() {
		return tagName;
	}
}
