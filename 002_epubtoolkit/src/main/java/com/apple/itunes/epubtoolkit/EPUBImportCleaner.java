package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.model.HtmlNavDocument;
import com.apple.itunes.epubtoolkit.model.NavDocument;
import com.apple.itunes.epubtoolkit.model.NavDocumentBuilder;
import com.apple.itunes.epubtoolkit.model.OPFDocument;
import com.apple.itunes.epubtoolkit.model.OPFManifestItem;
import com.apple.itunes.epubtoolkit.model.XHTMLAnalysis;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * EPUBImportCleaner -- The cleaner that deals with imported EPUB's.
 */
public class EPUBImportCleaner extends EPUBCleaner  {
    /**
     * Cleans an already unpacked EPUB in place; input is the directory, and output is always null
     * here.
     */
    private static final Logger logger = LogManager.getLogger(EPUBImportCleaner.class);

	private boolean saveChanges;
	
	// For spineless and specified-fonts support.
	private static final String defaultPrefixName = "ibooks:";
	private static final String specifiedFonts = "specified-fonts";
	private static final String binding = "binding";
	private boolean shouldAddSpeficiedFonts;
	private boolean shouldAddSpineless;
	
	// For landmarks
	private int bodyMatterStartItem;
	
	private boolean expandEmptyElementsInOpfNcxApplePub ;
	private boolean deleteiTunesArtworkAtRoot;
	private boolean detachVersionMetadataElement;


	
	/**
	 * Creates a new EPUBImportCleaner.
	 */
	public EPUBImportCleaner(File input) {
		super(input, null);
		this.saveChanges = false;
		// -1 means no landmark is added; setBodyMatterStartItem takes a 1-based index.
		this.bodyMatterStartItem = -1;
	}
	

	/**
	 * Clean up the unpacked EPUB in place.
	 * Handles quick-close tags in the OPF and nav files, iTunesArtwork at the root,
	 * unmanifested thumbs.db files, version metadata, iBooks meta elements and landmarks.
	 */
	@Override
	public void clean() throws EPUBException {
		// Unlike the superclass, nothing is unzipped or zipped: input is used directly as the EPUB
		// directory.
		EPUBModel model = new EPUBModel(input);
		
		// Quick-closed tags in the OPF and nav files
        if (expandEmptyElementsInOpfNcxApplePub) {
            // Plain assignment, not |=, so this has to remain the first step that sets
            // saveChanges.
            saveChanges = checkForQuickCloseXmlTags(model);
        }
		if (new File(input, "iTunesArtwork").exists() && deleteiTunesArtworkAtRoot) {
			saveChanges |= cleanupiTunesArtwork(model);
		}
		// Delete thumbs.db files at the root that are not in the manifest
		String[] files = input.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.equalsIgnoreCase("thumbs.db")) {
					return new File(dir, name).isFile();
				}
				return false;
			}
		});
		// Files are deleted even when saveChanges stays false, since they are outside the model.
		for (String removeMe : files) {
			if (model.getOPF().getManifestItemByHref(removeMe) == null) {
				File del = new File(input, removeMe);
				del.delete();
			} 
		}
		
		if (detachVersionMetadataElement) {
		    model.getOPF().detatchVersionElement();
		    saveChanges = true;
		}
		
		if (shouldAddSpeficiedFonts) {
			addSpecifiedFonts(model);
		}
		if (shouldAddSpineless) {
			addSpineless(model);
		}		
		if (bodyMatterStartItem > -1) {
			addLandmarks(model);
		}
		if (saveChanges) {
			model.saveChanges();
		}
	}
	

	/**
	 * Check for quick-close tags ("/>") in the OPF and nav files
	 * @param model the EPUBModel to check for quick-close tags
	 * 
	 */
	private boolean checkForQuickCloseXmlTags(EPUBModel model) throws EPUBException {

		// check for quick-close tag in the OPF file
		File opfFile = model.getOPFFile();
		try {
			// A plain text search, so any "/>" in the file counts, including one inside a comment
			// or attribute value.
			boolean hasQuickCloseTag = FileUtilities.containsText(model.getOPFFile(), "/>");
            if (hasQuickCloseTag) {
            	logger.debug("EMPTY_ELEMENT_WITH_QUICK_CLOSE_TAG_IN_OPF");
            	return true;
            }
		} catch (IOException e) {
			throw new EPUBException("Unable to read OPF File: " + opfFile.getPath(), e);
		}

		// check for quick-close tag in the nav files
		Map<NavDocumentBuilder.NavType, NavDocument> navDocs = model.getNavs();
		Map<NavDocumentBuilder.NavType, File> navFiles = model.getNavFiles();
		if (navDocs == null || navFiles == null) return false;

		// Returns at the first nav file found containing "/>"; a nav type with no file is skipped.
		for (NavDocumentBuilder.NavType type : navDocs.keySet()) {
			File navFile = navFiles.get(type);
			if (navFile != null) {
				try {
					boolean hasQuickCloseTag = FileUtilities.containsText(navFile, "/>");
					if (!hasQuickCloseTag) continue;
					logger.debug("EMPTY_ELEMENT_WITH_QUICK_CLOSE_TAG_IN_NCX");
					return true;
				} catch (IOException e) {
					throw new EPUBException("Unable to read NavFile: " + navFile.getPath(), e);
				}
			}
		}
		return false;
		    
	}


	/**
	 * Cleanup iTunesArtwork at the EPUB root.
	 */
	private boolean cleanupiTunesArtwork(EPUBModel model) throws EPUBException {
		boolean iTunesArtworkReferencedAtRoot = false;
		EPUBInfo epubInfo = new EPUBInfoImpl(model);
		List<XHTMLAnalysis> xhtmlAnalysisList = epubInfo.getXhtmlAnalysisList();
		for (XHTMLAnalysis xhtmlAnalysis : xhtmlAnalysisList)
		{
			if (xhtmlAnalysis.hasITunesArtworkHrefAtRoot())
			{
				iTunesArtworkReferencedAtRoot = true;
				break;
			}
		}
		// A root-level "/iTunesArtwork" file entry alone is enough to trigger the delete, with or
		// without an XHTML reference.
		for (EPUBInfo.EPUBFile e : epubInfo.getFiles())
        {
        	if (e.getPath().equals("/iTunesArtwork"))
        	{
        		iTunesArtworkReferencedAtRoot = true;
        		break;
        	}
        }

		if (iTunesArtworkReferencedAtRoot)
		{
			OPFDocument opfDocument = model.getOPF();
			if (opfDocument != null)
			{
				opfDocument.detachiTunesArtworkManifestItem(model.getDirectory(), model.getOPFFile());
				File iTunesArtworkFile = new File(input, "iTunesArtwork");
				iTunesArtworkFile.delete();
				logger.debug("DELETE_ITUNESARTWORK_AT_ROOT");
				return true;
			}
		}
		return false;
	}
	
	private void addLandmarks(EPUBModel model) throws EPUBException {
		Map<NavDocumentBuilder.NavType, NavDocument> navs = model.getNavs();
		if (navs == null) {
			return;
		}
		NavDocument nav = navs.get(NavDocumentBuilder.NavType.XHTML);
		if (nav == null || !(nav instanceof HtmlNavDocument)) {
			// We have no nav, or the nav is an ncx file, which can't have landmarks.
			return;
		}
		HtmlNavDocument htmlNav = (HtmlNavDocument)nav;
		if (!htmlNav.getLandmarks().isEmpty()) {
			// This epub already has landmarks, do not do anything.
			return;
		}
		OPFDocument opf = model.getOPF();
		if (opf == null) {
			return;
		}
		List<String> spines = opf.getSpineIdentifiers();
		// An index beyond the spine is clamped to the last item; for example, 7 with a 5-item
		// spine points at item 5.
		if (spines.size() < bodyMatterStartItem) {
			if (spines.size() == 0) {
				// Uh... just bail. No spine means the epub is invalid, so we
				// should have realized that at some point before now.
				throw new EPUBException("Not enough spine items to add landmarks....I don't know what to do :(.");
			}
			bodyMatterStartItem = spines.size();
		}
		// bodyMatterStartItem is 1-based, hence the -1.
		String uri = opf.getManifestItem(spines.get(bodyMatterStartItem-1)).getHref();
		String navId = opf.getXHTMLNavId();
		OPFManifestItem navItem = opf.getManifestItem(navId);
		String navURI = navItem.getHref();
		navURI = FilenameUtils.getPath(navURI);
        // Make the landmark href relative to the nav document's directory
        String[] levels = navURI.split("[/]");
        int subtract = 0;
        for (String level : levels) {
			// Empty segments (a leading "/") and "." do not add a level.
			if (".".equals(level) || "".equals(level)) {
				subtract++;
			} else if ("..".equals(level)) {
				// ".." takes away its own segment plus one real level, hence 2.
				subtract += 2;
			}
		}
		for (int x = 0; x < levels.length - subtract; x++) {
			uri = "../" + uri;
		}
		htmlNav.addLandmark("bodymatter", "Main Content", uri);
		saveChanges = true;
	}
	
	private void addSpineless(EPUBModel model) throws EPUBException {
		addMetaElement(model, binding, "false");
	}
	
	private void addSpecifiedFonts(EPUBModel model) throws EPUBException {
		addMetaElement(model, specifiedFonts, "true");
	}
	
	private void addMetaElement(EPUBModel model, String name, String value) throws EPUBException {
		OPFDocument opf = model.getOPF();
		if (opf == null) {
			return;
		}
		// Reuses whatever prefix the OPF already binds to the vocabulary, falling back to
		// "ibooks:" only when none is bound.
		String prefix = opf.getPrefix(OPFDocument.RDF_URL);
		if (prefix == null) {
			prefix = defaultPrefixName;
			opf.addPrefix(prefix, OPFDocument.RDF_URL);
			saveChanges = true;
		}
		String prop = prefix + name;
		// An existing meta with the same property is kept as it is, so the value given here never
		// overwrites it.
		if (opf.getMetaElement(prop) == null) {
			opf.addMetaElement(prop, value);
			saveChanges = true;
		}
	}

	public void setShouldAddSpeficiedFonts(boolean shouldAddSpeficiedFonts) {
		this.shouldAddSpeficiedFonts = shouldAddSpeficiedFonts;
	}

	public void setShouldAddSpineless(boolean shouldAddSpineless) {
		this.shouldAddSpineless = shouldAddSpineless;
	}
	
	/**
	 * Set what spine item should be considered the start of the body
	 * matter.
	 * 
	 * @param item
	 *  The item, indexed from 1. For example given an EPUB
	 *  with the spine consisting of a cover page, followed by a title
	 *  page, followed by the first chapter, you'd want item to be
	 *  '3'.
	 * 	
	 */
	public void setBodyMatterStartItem(int item) {
		this.bodyMatterStartItem = item;
	}
	
    /**
     * Expand any "empty" xml elements ('&lt;tag /&gt;', '&lt;span id="abc" /&gt;'), within the 'opf', 'ncx' (ApplePubs) and 'navdoc' (EPUB3s).
	 * @return whether to expand any "empty" xml elements within the 'opf', 'ncx' and 'navdoc'
	 */
	public boolean isExpandEmptyElementsInOpfNcxApplePub() {
		return expandEmptyElementsInOpfNcxApplePub;
	}

    /**
     * Expand any "empty" xml elements ('&lt;tag /&gt;', '&lt;span id="abc" /&gt;'), within the 'opf', 'ncx' (ApplePubs) and 'navdoc' (EPUB3s).
	 * @param expandEmptyElementsInOpfNcxApplePub if true, expand any "empty" xml elements within the 'opf', 'ncx' and 'navdoc'
	 */
	public void setExpandEmptyElementsInOpfNcxApplePub(boolean expandEmptyElementsInOpfNcxApplePub) {
		this.expandEmptyElementsInOpfNcxApplePub = expandEmptyElementsInOpfNcxApplePub;
	}
	public boolean isDeleteiTunesArtworkAtRoot() {
		return deleteiTunesArtworkAtRoot;
	}

	public void setDeleteiTunesArtworkAtRoot(boolean deleteiTunesArtworkAtRoot) {
		this.deleteiTunesArtworkAtRoot = deleteiTunesArtworkAtRoot;
	}


    /**
     * Whether to detach the version metadata element from the OPF.
     */
    public void setDetachVersionMetadataElement(boolean detachVersionMetadataElement) {
        this.detachVersionMetadataElement = detachVersionMetadataElement;
    }
}
