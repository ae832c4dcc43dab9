/*
 * Collects filter settings and per-tag rules, then build copies them into a fresh HTMLTagFilter,
 * the only way shown to obtain one outside the package. Each build call produces a new filter, and
 * setFilterEntries copies the entries into that filter's own map, so later builder changes leave
 * filters already built untouched. All flags start false: a filter built with no calls treats
 * every tag as DISALLOW, drops comments, declarations and attributes, and keeps only text outside
 * any element.
 */
package com.apple.itunes.epubtoolkit.html;

import java.util.Collection;
import java.util.HashSet;

public class HTMLTagFilterBuilder {

	/**
	 * When several entries name the same tag in any letter case, the filter keeps whichever the
	 * set yields last, and HashSet iteration order is not defined.
	 */
	private Collection<HTMLTagFilterEntry> entries = new HashSet<HTMLTagFilterEntry>();

	private boolean allowComments;

	private boolean allowDTDDeclarations;

	private boolean allowDocumentDeclarations;

	private boolean allowByDefault;

	private boolean allowAttributes;

	private String textParentElement;

	public HTMLTagFilterBuilder() {
	}

	public HTMLTagFilter build() {
		HTMLTagFilter doctor = new HTMLTagFilter();
		doctor.setAllowAttributes(allowAttributes);
		doctor.setAllowByDefault(allowByDefault);
		doctor.setAllowComments(allowComments);
		doctor.setAllowDocumentDeclarations(allowDocumentDeclarations);
		doctor.setAllowDTDDeclarations(allowDTDDeclarations);
		doctor.setFilterEntries(entries);
		doctor.setTextParentElement(textParentElement);
		return doctor;
	}

	public boolean allowComments() {
		return allowComments;
	}

	public void setAllowComments(boolean allowComments) {
		this.allowComments = allowComments;
	}

	public boolean allowDTDDeclarations() {
		return allowDTDDeclarations;
	}

	public void setAllowDTDDeclarations(boolean allowDTDDeclarations) {
		this.allowDTDDeclarations = allowDTDDeclarations;
	}

	public boolean allowDocumentDeclarations() {
		return allowDocumentDeclarations;
	}

	public void setAllowDocumentDeclarations(boolean allowDocumentDeclarations) {
		this.allowDocumentDeclarations = allowDocumentDeclarations;
	}

	public boolean allowByDefault() {
		return allowByDefault;
	}

	public void setAllowByDefault(boolean allowByDefault) {
		this.allowByDefault = allowByDefault;
	}

	public boolean allowAttributes() {
		return allowAttributes;
	}

	public void setAllowAttributes(boolean allowAttributes) {
		this.allowAttributes = allowAttributes;
	}

	/**
	 * The name is stored as given; the filter lowercases it when building its map.
	 */
	public void disallow(String tagName) {
		entries.add(new HTMLTagFilterEntry(HTMLTagFilterEntryType.DISALLOW, tagName));
	}

	public void allow(String tagName) {
		entries.add(new HTMLTagFilterEntry(HTMLTagFilterEntryType.ALLOW, tagName));
	}

	public void allowContentOnly(String tagName) {
		entries.add(new HTMLTagFilterEntry(HTMLTagFilterEntryType.CONTENT_ONLY, tagName));
	}

	public void setTextParentElement(String element) {
		this.textParentElement = element;
	}

}
