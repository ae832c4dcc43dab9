/*
 * Read-only view of what was gathered from an unpacked EPUB: container files, OPF manifest and
 * spine counts, navigation contents, Apple display and printable options, cover and first-chapter
 * choices, text size estimates and collected errors. Per-file details come through the nested
 * EPUBFile interface, and FileProperties lists file property values.
 */
package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.XHTMLAnalysis;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface EPUBInfo {

	/**
	 * Names which heuristic located the first chapter: NONE, a guess from an NCX table-of-contents
	 * title, an NCX chapter class, or an OPF guide reference.
	 */
	public enum FirstChapterQuality {
		NONE, NCX_TOC_TITLE_GUESS_PREFACE, NCX_TOC_TITLE_GUESS_PROLOGUE, NCX_TOC_TITLE_GUESS_PART, NCX_TOC_TITLE_GUESS_INTRODUCTION, NCX_TOC_TITLE_GUESS_FOREWORD, NCX_TOC_TITLE_GUESS_CHAPTER, NCX_TOC_TITLE_GUESS_DEDICATION, NCX_TOC_TITLE_GUESS_TITLEPAGE, NCX_CHAPTER_CLASS, OPF_GUIDE_REFERENCE
	}

	String getMimeType();

	int getRootTagCount();

	boolean isSignaturesXmlPresent();

	boolean isEncryptionXmlPresent();

	String getOpfContents();

	String getEncryptionXmlContents();

	String getNCXNavContents();

	String getXHTMLNavContents();

	List<String> getUnmanifestedFilePathsForDelete(String excludeUnmanifestedFilesRE);

	Collection<EPUBFile> getFiles();

	int getManifestItemCount();

	boolean hasAllManifestItems();

	int getSpineItemCount();

	boolean hasAllSpineItems();

	long getMaxSpineItemTotalImageBytes();

	Map<String, Map<String, String>> getAppleDisplayOptions();

	Map<String, Boolean> getApplePrintables();

	String getFirstChapterFile();

	FirstChapterQuality getFirstChapterQuality(); // based on the type of heuristic used to find the file

	String getCoverArtFile();

	String getCoverArtMimeType();

	boolean getHasPagelist();

	boolean getHasAdobePagemap();

	String getEpubSpecVersion();
	
	String iBooksAuthorVersion();

	String getAppleDisplayOptionsContent();

    boolean getHasSpecifiedBackCover();

	String getApplePrintablesContent();

	Long getWordCount();

	Long getCharacterCount();
	
	Long getEstimatedPageCountForFlowingEpub(boolean useScreenHeuristic);

	List<EPUBInfoError> getEPUBInfoErrorList();

	List<XHTMLAnalysis> getXhtmlAnalysisList();

	/**
	 * One entry of getFiles. EPUBImportCleaner compares getPath against "/iTunesArtwork" to detect
	 * artwork at the EPUB root, and both manifest and spine membership are reported per file.
	 */
	public interface EPUBFile {
		
		String getPath();
		
		boolean isManifestItem();
		
		boolean isSpineItem();
		
		boolean isPresent();
		
		boolean isXml();
		
		String getNamespace();
		
		String getMediaType();
		
		String getDocTypePublicId();
		
		List<FileProperties> fileProperties();
		
		String getFtyp();
		
		String getManifestId();
	}
	
	/**
	 * Each constant carries the string returned by getValue; VIEWPORT gives "viewport".
	 */
	public enum FileProperties {
		VIEWPORT("viewport");
		
		
		private String value;
		
		private FileProperties(String value) {
			this.value = value;
		}
		
		public String getValue() { return this.value; }
		
	}


}
