package com.apple.itunes.epubtoolkit.html;

public enum HTMLTagFilterEntryType {

	/**
	 * Renders the tag; descendants render according to their own rules.
	 */
	ALLOW,

	/**
	 * Prevents tag and all of its descendants from rendering.
	 */
	DISALLOW,

	/**
	 * Prevents tag from rendering, but allows descendants to render (with their own rules).
	 */
	CONTENT_ONLY

}
