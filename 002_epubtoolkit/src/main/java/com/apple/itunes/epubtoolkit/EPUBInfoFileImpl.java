/*
 * Holds what is learned of one file in an unpacked EPUB as a mutable record: setters fill it in,
 * and the EPUBInfo.EPUBFile getters read it back. Booleans start false and strings null until set;
 * only path is fixed at construction.
 */
package com.apple.itunes.epubtoolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * What EPUBInfoImpl learns of one file found in the unpacked EPUB; the path is relative to the
 * EPUB root and starts with "/".
 */
public class EPUBInfoFileImpl implements EPUBInfo.EPUBFile {
	private final String path;
	private boolean present;
	private boolean xml;
	private String namespace;
	private String docTypePublicId;
	private boolean manifestItem;
	private boolean spineItem;
	private String mediaType;
	private String manifestId;
	private String ftyp;
	/**
	 * Final and never replaced, so a property added through addFileProperty or through the list
	 * that fileProperties returns lands in the same place; duplicates and the order of adding are
	 * kept.
	 */
	private final List<EPUBInfo.FileProperties> fileProperties = new ArrayList<EPUBInfo.FileProperties>();

	/**
	 * The path is stored as given, with no check of the leading "/".
	 */
	public EPUBInfoFileImpl(String path) {
		this.path = path;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	@Override
	public boolean isXml() {
		return xml;
	}

	public void setXml(boolean xml) {
		this.xml = xml;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public String getDocTypePublicId() {
		return docTypePublicId;
	}

	public void setDocTypePublicId(String docTypePublicId) {
		this.docTypePublicId = docTypePublicId;
	}

	@Override
	public boolean isManifestItem() {
		return manifestItem;
	}

	public void setManifestItem(boolean manifestItem) {
		this.manifestItem = manifestItem;
	}

	@Override
	public boolean isSpineItem() {
		return spineItem;
	}

	public void setSpineItem(boolean spineItem) {
		this.spineItem = spineItem;
	}

	@Override
	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	public String getManifestId() {
		return manifestId;
	}

	public void setManifestId(String manifestId) {
		this.manifestId = manifestId;
	}

	@Override
	public String getFtyp() {
		return ftyp;
	}

	public void setFtyp(String ftyp) {
		this.ftyp = ftyp;
	}

	@Override
	public List<EPUBInfo.FileProperties> fileProperties() {
		// The field itself is returned, not a copy, so callers can change this record through it.
		return fileProperties;
	}

	public void addFileProperty(EPUBInfo.FileProperties property) {
		fileProperties.add(property);
	}

	@Override
	public String toString() {
		// The property list prints through the list's own toString, each element in turn.
		return "EPUBInfoFileImpl [path=" + path + ", present=" + present + ", xml=" + xml + ", namespace=" + namespace
				+ ", docTypePublicId=" + docTypePublicId + ", manifestItem=" + manifestItem + ", spineItem=" + spineItem
				+ ", mediaType=" + mediaType + ", manifestId=" + manifestId + ", ftyp=" + ftyp + ", fileProperties="
				+ fileProperties + "]";
	}
}
