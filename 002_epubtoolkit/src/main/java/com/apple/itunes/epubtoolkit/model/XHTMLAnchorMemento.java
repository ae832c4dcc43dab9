/*
 * Holds an id together with a character-count offset. Both are set once in the constructor, and no
 * setters are provided.
 */
package com.apple.itunes.epubtoolkit.model;

public class XHTMLAnchorMemento {
	private long charCountOffset;
	private String id;

	public XHTMLAnchorMemento(String id, long charCountOffset) {
		this.id = id;
		this.charCountOffset = charCountOffset;
	}
	
	public long getCharCountOffset() {
		return this.charCountOffset;
	}
	
	public String getId() {
		return this.id;
	}
}
