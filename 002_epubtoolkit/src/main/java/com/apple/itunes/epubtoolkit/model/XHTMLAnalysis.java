/*
 * Describes the results of analysing one XHTML file: word and character counts, maps of anchor
 * mementos, time spent on analysis, and the referenced files that are missing.
 */
package com.apple.itunes.epubtoolkit.model;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface XHTMLAnalysis
{
	public File getFile();

	public String getId();

	public int getWordCount();

	public Map<String, XHTMLAnchorMemento> getAnchorMementos();

	public Map<String, XHTMLAnchorMemento> getAllIdElementMementos();

	public long getCharacterCount();

	public long getAnalysisTimeInMillis();

	public boolean hasITunesArtworkHrefAtRoot();

	public List<String> getMissingReferencedFiles();
}
