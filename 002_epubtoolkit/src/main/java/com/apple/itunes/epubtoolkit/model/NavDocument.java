package com.apple.itunes.epubtoolkit.model;

import java.util.List;

import org.jdom2.Document;

/**
 * Common view over NCX and XHTML navigation documents.
 */
public interface NavDocument {

	/**
	 * @return All top level NavPoints
	 */
	public List<NavPoint> getNavPoints();


	/**
	 * Delete all navpoints with the given src.
	 *
	 * @param src
	 */
	public void deleteNavPointForSrc(final String src);

	public Document getDocument();

	public List<NavPoint> getPageList();

	public List<NavPoint> getAllPoints();


}
