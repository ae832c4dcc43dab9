/*
 * Loads the search index XML named by the OPF manifest and returns lists of its elements selected
 * by fixed XPath paths. The manifest href is resolved against the directory of the OPF file, and
 * any parse failure is wrapped in an EPUBException that names the file. When the package has no
 * search index, the constructor returns early and leaves every field null. Each query then returns
 * null.
 */
package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.EPUBException;
import com.apple.itunes.epubtoolkit.util.FileUtilities;
import com.apple.itunes.epubtoolkit.util.XMLUtilities;
import com.apple.itunes.epubtoolkit.util.XPathFactory;

import java.io.File;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

public class SearchIndex
{
	private Document document;
	private XPathFactory xpathFactory;
	private String path;

	public SearchIndex(EPUBModel model) throws EPUBException
	{
		final OPFDocument opf = model.getOPF();
		final OPFManifestItem searchIndexItem = opf.getSearchIndex();
		if (searchIndexItem == null)
		{
			// Returning here leaves document, xpathFactory and path all null, and getElementsFor
			// relies on that.
			return;
		}
		this.path = searchIndexItem.getHref();
		// Manifest hrefs are relative to the OPF file, so the href is passed through decodeURIPath
		// and joined to the OPF file's parent directory.
		final String relativePath = FileUtilities.decodeURIPath(this.path);
		final File rootFile = model.getOPFFile();
		final File baseDir = rootFile.getParentFile();
		final File searchIndex = new File(baseDir, relativePath);
		final Document document;
		try
		{
			document = XMLUtilities.createDocument(searchIndex);
		}
		catch (Exception e)
		{
			throw new EPUBException("Unable to parse search index: " + searchIndex.getName(), e);
		}
		this.document = document;
		// xpathFactory is assigned only after a successful parse, so a non-null value means a
		// document is loaded. No namespaces are registered, so the paths below use unprefixed
		// element names.
		this.xpathFactory = new XPathFactory();
	}

	private Document getDocument()
	{
		return this.document;
	}

	public String getPath()
	{
		return this.path;
	}

	public List<Element> getInstances()
	{
		return this.getElementsFor("/index/ts/t/i");
	}

	public List<Element> getTermElements()
	{
		return this.getElementsFor("/index/ts/t");
	}

	public List<Element> getReftextTerms()
	{
		return this.getElementsFor("/index/rs/r");
	}

	public List<Element> getTermStems()
	{
		return this.getElementsFor("/index/ts");
	}

	// Returns null when the package has no search index
	private List<Element> getElementsFor(String xpath)
	{
		if (null == this.xpathFactory)
		{
			return null;
		}
		return this.xpathFactory.selectNodes(xpath, this.getDocument());
	}
}
