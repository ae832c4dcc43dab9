/*
 * Builds a summary of an unpacked EPUB from a parsed EPUBModel, doing all the work once in the
 * constructor; every other public method only returns stored fields or derives a value from them.
 * The constructor checks for a spine and a nav and throws if either is missing. It keeps the OPF,
 * nav and encryption documents as strings and maps local manifest items by normalized path. It
 * then walks the directory tree to record each file, adds records for manifest items that matched
 * no file, and tallies manifest and spine counts. Last it guesses the first chapter, gathers
 * display options and printables, and sums word and character counts over the XHTML spine items.
 * Problems that should not stop processing go into errorList instead of being thrown.
 */
package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.AppleDisplayOptionsDocument;
import com.apple.itunes.epubtoolkit.model.ApplePrintableDocument;
import com.apple.itunes.epubtoolkit.model.ContainerDocument;
import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.model.EncryptionXml;
import com.apple.itunes.epubtoolkit.model.NCXDocument;
import com.apple.itunes.epubtoolkit.model.NCXNavPoint;
import com.apple.itunes.epubtoolkit.model.NavDocument;
import com.apple.itunes.epubtoolkit.model.NavDocumentBuilder;
import com.apple.itunes.epubtoolkit.model.NavPoint;
import com.apple.itunes.epubtoolkit.model.OPFDocument;
import com.apple.itunes.epubtoolkit.model.OPFManifestItem;
import com.apple.itunes.epubtoolkit.model.XHTMLAnalysis;
import com.apple.itunes.epubtoolkit.util.FileUtilities;
import com.apple.itunes.epubtoolkit.util.NormalizedManifestMap;
import com.apple.itunes.epubtoolkit.util.XMLUtilities;
import com.apple.itunes.epubtoolkit.util.XPathFactory;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filter;

public class EPUBInfoImpl implements EPUBInfo {
	
	private static final Logger logger = LogManager.getLogger(EPUBInfoImpl.class);

	private String mimeType;
	/**
	 * Number of root file entries in the container document, kept as a count only; more than one
	 * entry is not resolved here.
	 */
	private int rootTagCount;
	private String opfContents;
	public  String encryptionXmlContents;
	private String ncxNavContents;
	private String xhtmlNavContents;
	private boolean isSignaturesXmlPresent;
	private boolean isEncryptionXmlPresent;
	private boolean hasPagelist;
	private boolean hasAdobePagemap;
	/**
	 * Largest per-file image byte total over XHTML spine items, updated by takeFilesFrom; stays 0
	 * when no such item references an existing image.
	 */
	private long maxSpineItemTotalImageBytes = 0L;
    private boolean hasSpecifiedBackCover;
    /**
     * Both totals are set to 0 before the spine analysis loop, so after construction they hold
     * sums (possibly 0), never null.
     */
    private Long wordCount = null;
    private Long characterCount = null;
	private String epubSpecVersion;

	/**
	 * Created lazily by the first takeFilesFrom call; holds one record per file on disk plus one
	 * per manifest item that matched no file.
	 */
	private List<EPUBFile> files;
	
	private int manifestItemCount = 0;
	/**
	 * Starts true and is ANDed with each manifest record's presence, so one missing manifest file
	 * makes it false.
	 */
	private boolean hasAllManifestItems = true;
	
	private int spineItemCount = 0;
	private boolean hasAllSpineItems = true;
	
	private String firstChapterFile;
	/**
	 * Records which rule in takeFirstChapterFileFrom picked firstChapterFile, or NONE when no NCX
	 * was found or nothing matched.
	 */
	private FirstChapterQuality firstChapterQuality;
	
	private String coverArtFile;
	private String coverArtMimeType;
	
	/**
	 * Platform name to that platform's key/value options; left empty rather than null when the
	 * model has no display options document.
	 */
	private Map<String, Map<String, String>> appleDisplayOptionsMap;
	private Map<String, Boolean> applePrintables;
	
	private String appleDisplayOptionsContent;
	private String applePrintablesContent;

    private String iBooksAuthorVersion;

    /**
     * Non-fatal problems found during construction, such as declared directories, an NCX that is
     * not an NCXDocument, or missing referenced files in 2.0 content.
     */
    private List<EPUBInfoError> errorList;
    private List<XHTMLAnalysis> xhtmlAnalysisList;
	
	/**
	 * The order of steps matters: files must be filled by takeFilesFrom before the missing-item
	 * pass and the counting loop read it, and the EPUBException for a missing spine or nav is
	 * thrown before any file is touched.
	 */
	public EPUBInfoImpl(EPUBModel model) throws EPUBException {
	  errorList = new ArrayList<EPUBInfoError>();
	  
		mimeType = model.getMimeType();

		ContainerDocument container = model.getContainer();
		rootTagCount = container.getRootFiles().size();
		isEncryptionXmlPresent = model.isEncryptionXmlPresent();
		isSignaturesXmlPresent = model.isSignaturesXmlPresent();
		EncryptionXml enc = model.getEncryptionXml();
		if (enc != null) {
		  encryptionXmlContents = XMLUtilities.documentToString(enc.getDocument());
		}
		
		OPFDocument opf = model.getOPF();
		// A missing spine is fatal, unlike most other problems, which are collected in errorList.
		if (opf.getSpineElement() == null) {
			throw new EPUBException("OPF Document does not contain a spine.");
		}

		Map<NavDocumentBuilder.NavType, NavDocument> navs = model.getNavs();
		// A null map and an empty map are treated the same; at least one nav type must be present
		// to go on.
		if ( (navs == null || navs.isEmpty()) ) {
		  throw new EPUBException("Nav Document is not present or not referenced in the spine.");
		}
		
		epubSpecVersion = opf.getVersion();
		iBooksAuthorVersion = opf.getIbooksAuthorVersion();
		// keep the contents of the NCX and XHTML Nav
		ncxNavContents = getNavAsString(navs.get(NavDocumentBuilder.NavType.NCX));
		xhtmlNavContents = getNavAsString(navs.get(NavDocumentBuilder.NavType.XHTML));

		// keep the contents of the OPF
		Document opfDocument = opf.getDocument();
		opfContents = XMLUtilities.documentToString(opfDocument);

		// prepare arguments
		OPFManifestItem coverItem = opf.getCoverItem();
		// With no cover item both cover fields stay null; otherwise they hold the item's href and
		// media type as declared in the OPF.
		coverArtFile = (coverItem==null) ? null : coverItem.getHref();
		coverArtMimeType = (coverItem==null) ? null : coverItem.getMediaType();
		// Only the existence of a back cover guide entry is kept, not its target.
		hasSpecifiedBackCover = model.getGuide().getBackCoverGuideItem() != null;

		// this map makes a normalized file path ==> manifest item mapping
		NormalizedManifestMap manifestItemFiles = createManifestItemMap(model, opf);

		File root = model.getDirectory();
		// Root is passed twice so that every recursive call can cut its paths relative to the same
		// top directory.
		takeFilesFrom(root, root, manifestItemFiles);
		// Manifest items that no file on disk matched are listed as not present.
		Set<String> foundIds = files.stream().filter(EPUBFile::isManifestItem).map(EPUBFile::getManifestId).collect(Collectors.toSet());
		for (Map.Entry<String, OPFManifestItem> entry : manifestItemFiles.entrySet()) {
			OPFManifestItem item = entry.getValue();
			if (!foundIds.contains(item.getId())) {
				// The map key is a normalized absolute path, so getRelativePath cuts off the root
				// prefix; e.g. key "/tmp/book/OEBPS/a.xhtml" with root "/tmp/book" gives
				// "/OEBPS/a.xhtml". These records never call setPresent, unlike the ones made in
				// takeFilesFrom.
				EPUBInfoFileImpl missingEntry = new EPUBInfoFileImpl(getRelativePath(root, new File(entry.getKey())));
				takeManifestItem(missingEntry, item);
				files.add(missingEntry);
			}
		}

        // The counts include the manifest items found on disk and those listed as not present.
        for (EPUBFile file : files) {
            if (file.isManifestItem()) {
                this.manifestItemCount++;
                this.hasAllManifestItems = this.hasAllManifestItems && file.isPresent();
            }
            if (file.isSpineItem()) {
                this.spineItemCount++;
                this.hasAllSpineItems = this.hasAllSpineItems && file.isPresent();
            }
        }

		// take the first chapter information
		Object ncxInEpub = navs.get(NavDocumentBuilder.NavType.NCX);
		// Only an NCXDocument can go through the first chapter search; another NavDocument type
		// for the NCX slot records an error and leaves firstChapterFile and firstChapterQuality
		// unset.
		if (ncxInEpub != null) {
			if (ncxInEpub instanceof NCXDocument) {
			    NCXDocument ncxDocument = (NCXDocument) ncxInEpub;
			    takeFirstChapterFileFrom(ncxDocument, opf);     
			} else {
			    // The NCX document is not a valid NCX document.
			    // To not block the validation process, added one error record to the errorList
      			  OPFManifestItem ncxOPFManifestItem = opf.getTableOfConentsItem();
                  // The placeholder name stands in for the href when the OPF declares no
                  // table-of-contents item, so the error record still has a non-null file name.
                  String ncxFileName = (ncxOPFManifestItem == null) ? "NCX_FILE_NAME_NOT_FOUND" : ncxOPFManifestItem.getHref();
                  EPUBInfoError errorInfo = new EPUBInfoError(EPUBInfoErrorEnum.NCX_NOT_NCX_DOCUMENT,
                                                              ncxFileName,
                                                              "The specified NCX Document: " + ncxFileName + ", is not a valid NCX Document");   
			    addErrorToList(errorInfo);
			}
		} else {
            firstChapterQuality = FirstChapterQuality.NONE;
        }

		// Page list presence is read from whichever nav the model reports as primary, not from a
		// fixed nav type.
		hasPagelist = !model.getPrimaryNav().getPageList().isEmpty();
		hasAdobePagemap = opf.getPageMap() != null;
		
		// short list of display options
		AppleDisplayOptionsDocument ado = model.getADO();
		appleDisplayOptionsMap = new HashMap<String, Map<String, String>>();
		// The options content string is set only inside this branch, so it stays null when there
		// is no display options document.
		if (ado != null) {
		  List<String> platforms = ado.getPlatforms();
	    for (String platform : platforms) {
	      appleDisplayOptionsMap.put(platform, ado.getOptionsForPlatform(platform));
	    }
		  
		  appleDisplayOptionsContent = XMLUtilities.documentToString(ado.getDocument());
		}
		
		// list of apple printables
		ApplePrintableDocument apd = model.getApplePrintable();
		if (apd != null) {
            applePrintables = apd.getPrintables();
            applePrintablesContent = XMLUtilities.documentToString(apd.getDocument());
        }

		// analyze EPUB XHTML files
		XPathFactory xpathFactory = new XPathFactory();
		xpathFactory.addNamespace("xhtml", "http://www.w3.org/1999/xhtml");

		// Spine identifiers are visited in spine order, so xhtmlAnalysisList follows reading
		// order.
		List<String> spineIdentifiers = opf.getSpineIdentifiers();
		XHTMLAnalyzer analyzer = new XHTMLAnalyzer();
		this.xhtmlAnalysisList = new ArrayList<XHTMLAnalysis>();
		wordCount = 0L;
        characterCount = 0L;
		long totalAnalysisTimeInMillis = 0L;
        for (String id : spineIdentifiers) {
            // Skips ids that have no manifest item and non-XHTML spine items, so neither adds to
            // the word or character totals.
            if (opf.getManifestItem(id) == null || !opf.getManifestItem(id).isXHTML())
                continue;

            XHTMLAnalysis analysis = analyzer.analyze(model, id);
            this.xhtmlAnalysisList.add(analysis);
            wordCount += analysis.getWordCount();
            characterCount += analysis.getCharacterCount();
            totalAnalysisTimeInMillis += analysis.getAnalysisTimeInMillis();

			// verify referenced files exist
			if ((analysis.getMissingReferencedFiles().size() > 0) && this.epubSpecVersion != null && this.epubSpecVersion.equals("2.0")) {
			  // The missing-file error is added only when the OPF version string is exactly "2.0";
			  // for other versions the analysis still lists the missing files, but no error is
			  // recorded.
			  addErrorToList(new EPUBInfoError(EPUBInfoErrorEnum.REFERENCED_FILE_NOT_FOUND,
			                                     analysis.getFile().getName(),
			                                     "Referenced resource(s) do not exist: " + analysis.getMissingReferencedFiles()));
			}
		}
        // The total time is the sum of each analysis's own reported time, converted from
        // milliseconds to seconds, e.g. 2500 ms prints as 2.5.
        logger.debug("XHTMLANALYZER_ANALYZE_TOTAL: TotalTimeInSecs:[" + ((double) totalAnalysisTimeInMillis / 1000.0) +
                "], TotalCharacterCount:[" + this.characterCount + "], TotalWordCount:[" + this.wordCount + "]");
	}
	
	/**
	 * Retrieves the contents of the given nav document.
	 * 
	 * @param navDoc the nav document, may be null
	 * @return the contents of the nav, or null if there is no nav document
	 */
	private String getNavAsString(NavDocument navDoc) {
		if ( navDoc != null) {
			Document ncxnavDocument = navDoc.getDocument();
			return XMLUtilities.documentToString(ncxnavDocument);
		}
		return null;
	}

	/**
	 * Keys are normalized path strings of each local manifest item's file, so an href such as
	 * "OEBPS/../images/a.png" is stored as ".../images/a.png". The map is built with NFC, so
	 * differently composed forms of the same name can match the names found on disk.
	 */
	private NormalizedManifestMap createManifestItemMap(EPUBModel model, OPFDocument opf) throws EPUBException {
		NormalizedManifestMap manifestItemFiles = new NormalizedManifestMap(Normalizer.Form.NFC);	

		// add the local manifest items
		List<OPFManifestItem> manifestItems = opf.getLocalManifestItems();
		for (OPFManifestItem item : manifestItems) {
			File file = model.getManifestItemFile(item);
			// Path.normalize removes "." and ".." segments before the string becomes the lookup
			// key.
			manifestItemFiles.put(file.toPath().normalize().toString(), item);
		}

		return manifestItemFiles;
	}

	/**
	 * Copies manifest flags onto a record; shared by the on-disk walk and the pass that adds
	 * manifest items with no matching file.
	 */
	private static void takeManifestItem(EPUBInfoFileImpl entry, OPFManifestItem manifestItem) {
		entry.setManifestItem(true);
		entry.setSpineItem(manifestItem.isSpineItem());
		entry.setMediaType(manifestItem.getMediaType());
		entry.setManifestId(manifestItem.getId());
	}

	/**
	 * Parses every file as XML and records whether that worked; any exception, including on binary
	 * files, just marks the record as non-XML.
	 */
	private void takeXmlNamespace(EPUBInfoFileImpl currentEntry, File file) {
		try {
			Document document = XMLUtilities.createDocument(file);
			Element rootElement = document.getRootElement();
			String namespaceURI = (rootElement == null) ? null : rootElement.getNamespaceURI(); 
			// A namespace that is empty or only whitespace is stored as null, so callers see null
			// both for "no namespace" and for a blank one.
			namespaceURI = (namespaceURI == null || namespaceURI.trim().length() <= 0) ? null : namespaceURI.trim();
			String doctype = (document.getDocType() != null) ? document.getDocType().getPublicID() : null;
			currentEntry.setXml(true);
			currentEntry.setNamespace(namespaceURI);
			currentEntry.setDocTypePublicId(doctype);
		} catch (Exception e) {
			// not parseable as XML
			currentEntry.setXml(false);
			// The doctype public id is not touched on failure, so it keeps whatever the record
			// held before.
			currentEntry.setNamespace(null);
		}
	}
	
	/**
	 * Adds the VIEWPORT property when any descendant element is named meta with name="viewport";
	 * only existence counts, not how many or their content.
	 */
	@SuppressWarnings("unchecked")
	private void getViewports(EPUBInfoFileImpl currentEntry, File file) throws EPUBException {
		try {
			Document document = XMLUtilities.createDocument(file);
			Element rootElement = document.getRootElement();
			// The anonymous filter only needs matches and filter(Object) for getDescendants; it
			// tests the local element name, so a prefixed meta element matches too.
			Iterator<Element> it = rootElement.getDescendants(new Filter<Element>() {
                        @Override
                        public boolean matches(Object arg0) {
                          if ( !(arg0 instanceof Element) ) return false;
                          Element elem = (Element) arg0;
                          return "meta".equals(elem.getName()) && 
                                 "viewport".equals(elem.getAttributeValue("name"));
                        }

                        public Filter<Element> and(Filter<?> filter) {return null;}
                        public List<Element> filter(List<?> content) {return null;}
                        public Element filter(Object content) {return matches(content) ? (Element) content : null;}
                        public Filter<?> negate() {return null;}
                        public Filter<?> or(Filter<?> filter) {return null;}
                        public <R> Filter<R> refine(Filter<R> filter) {return null;}
			    
			});
			if (it.hasNext()) {
      			currentEntry.addFileProperty(FileProperties.VIEWPORT);
      		}
		} catch (Exception e) {
		    // Any failure, parsing included, is wrapped with the file's absolute path;
		    // takeFilesFrom catches it and goes on without the property.
		    throw new EPUBException("exception encountered while looking for viewports in " + file.getAbsolutePath(), e);
		}		
	}
	
	/**
	 * Sets both firstChapterFile and firstChapterQuality on every path, returning as soon as a
	 * rule gives a result.
	 */
	private void takeFirstChapterFileFrom(NCXDocument ncx, OPFDocument opf) {
      /*
       * algorithm for guessing start page is (in order):
       * 
       * 1. use the first page reference from the OPF guide, if any.
       * 2. if not found, only uses the ncx to find the first navpoint which:
       *  a. has a class="chapter" attribute; or
       *  b. starts with a given English word (preface, prologue, .. etc)
       * 3. if still not found, sets startpage to nil
      */
			
			String firstPageHref = opf.getFirstPageHref();
      if (firstPageHref != null) {
          firstChapterFile = firstPageHref;
          firstChapterQuality = FirstChapterQuality.OPF_GUIDE_REFERENCE;
          return;
      }
			
			// Reached only when the OPF guide has no first page href.
			String firstChapterNavPointSrc = ncx.getFirstChapterNavPointSrc();
			if (firstChapterNavPointSrc != null) {
					firstChapterFile = firstChapterNavPointSrc;
					firstChapterQuality = FirstChapterQuality.NCX_CHAPTER_CLASS;
					return;
			}
					
			// we'll now need to fallback NCX TOC inspection

			List<NavPoint> navPoints = ncx.getNavPoints();
			
			// order of precedence
			String[] titlePrefixOrder = new String[] { "preface",
				 "prologue",
				 "prolog",
				 "part ",
				 "introduction",
				 "foreword",
				 "chapter ",
				 "dedication",
				 "title page" };
			
			// Both "prologue" and "prolog" map to the same quality, so the order of those two
			// prefixes does not change the result.
			Map<String, FirstChapterQuality> prefixQualityMap = new HashMap<String, FirstChapterQuality>();
			prefixQualityMap.put(titlePrefixOrder[0], FirstChapterQuality.NCX_TOC_TITLE_GUESS_PREFACE);
			prefixQualityMap.put(titlePrefixOrder[1], FirstChapterQuality.NCX_TOC_TITLE_GUESS_PROLOGUE);
			prefixQualityMap.put(titlePrefixOrder[2], FirstChapterQuality.NCX_TOC_TITLE_GUESS_PROLOGUE);
			prefixQualityMap.put(titlePrefixOrder[3], FirstChapterQuality.NCX_TOC_TITLE_GUESS_PART);
			prefixQualityMap.put(titlePrefixOrder[4], FirstChapterQuality.NCX_TOC_TITLE_GUESS_INTRODUCTION);
			prefixQualityMap.put(titlePrefixOrder[5], FirstChapterQuality.NCX_TOC_TITLE_GUESS_FOREWORD);
			prefixQualityMap.put(titlePrefixOrder[6], FirstChapterQuality.NCX_TOC_TITLE_GUESS_CHAPTER);
			prefixQualityMap.put(titlePrefixOrder[7], FirstChapterQuality.NCX_TOC_TITLE_GUESS_DEDICATION);
			prefixQualityMap.put(titlePrefixOrder[8], FirstChapterQuality.NCX_TOC_TITLE_GUESS_TITLEPAGE);
			
			// Nav points are scanned in NCX order and the first label that matches any prefix
			// wins, so the prefix order only decides between prefixes for one label. E.g. labels
			// "Contents", "Chapter 1", "Preface" give "Chapter 1" with the CHAPTER guess, even
			// though "preface" comes first in the prefix array.
			for (NavPoint point : navPoints) {
			  NCXNavPoint ncxPoint = (NCXNavPoint) point;
				String label = ncxPoint.getText();
				if (label != null) {
					String lowerCaseLabel = label.toLowerCase();
					
					// Matching is case-insensitive through the lowercased label; the trailing
					// space in "part " and "chapter " keeps labels such as "Partial" or "Chapters"
					// from matching.
					for (String prefix : titlePrefixOrder) {
						boolean hasPrefix = lowerCaseLabel.startsWith(prefix);
						if (hasPrefix) {
							firstChapterFile = ncxPoint.getURI();
							firstChapterQuality = prefixQualityMap.get(prefix);
							return;
						}
					}
				}
			}
			
			// No label matched, so any earlier value is cleared and the quality is NONE.
			firstChapterFile = null;
			firstChapterQuality = FirstChapterQuality.NONE;
	}
	
	/**
	 * Walks the tree depth first, adding one record per regular file; directories produce no
	 * record themselves, only an error when the manifest map has an entry for their path.
	 */
	protected void takeFilesFrom(File root, File file, Map<String, OPFManifestItem> manifestItemFiles) throws EPUBException {
		if (files == null) {
			files = new ArrayList<EPUBFile>();
		}
		
		if (file.isDirectory()) {
			// check for erroneously declared directories
			if (manifestItemFiles.get(file.getAbsolutePath()) != null) {
			   // The directory is still walked after the error, so files inside it are recorded as
			   // usual.
			   addErrorToList(new EPUBInfoError(EPUBInfoErrorEnum.MANIFESTED_DIRECTORY_FOUND, 
			                                     getRelativePath(root, file), 
			                                     "Directories should not be declared in manifest:  " + getRelativePath(root, file)));
			}
			
			// listFiles gives no fixed order, so the order of files can differ between file
			// systems.
			File[] contents = file.listFiles();
			for (File subFile : contents) {
				takeFilesFrom(root, subFile, manifestItemFiles);
			}
			
		} else {
			String relativePath = getRelativePath(root, file);
			EPUBInfoFileImpl currentEntry = new EPUBInfoFileImpl(relativePath);
			currentEntry.setPresent(true);
			
			takeXmlNamespace(currentEntry, file);
			
			// Files with no manifest entry are still recorded with presence and XML details, but
			// are flagged as non-manifest further down.
			OPFManifestItem manifestItem = manifestItemFiles.get(file.getAbsolutePath());
			// The cache is created once per file, so an image referenced twice in one page is
			// counted twice; e.g. a 1000-byte image used twice adds 2000 to currentSize, while its
			// length is read from disk only once.
			Map<String, Long> imageSizes = new HashMap<String, Long>();
			if (manifestItem != null) {
				takeManifestItem(currentEntry, manifestItem);
				
				if (manifestItem.isVideo() || manifestItem.isAudio()) {
				  try {
  					// An IOException while reading the media header aborts the whole construction,
  					// unlike the image and viewport failures below.
  					currentEntry.setFtyp(FileUtilities.getFtyp(file));
  				} catch (IOException e) {
  					throw new EPUBException("Error Parsing file " + relativePath, e);
  				}
				}
				
				// Only XHTML spine items add to the image total and get the viewport check.
				if (manifestItem.isSpineItem() && manifestItem.isXHTML()) {
					XHTMLImageFinder imagefinder = new XHTMLImageFinder(file);
					long currentSize = 0;
					try {
						List<String> images = imagefinder.images();
						for (String image : images) {
							if (imageSizes.containsKey(image)) {
								currentSize += imageSizes.get(image);
							} else {
								// Image references are decoded and resolved against the page's own
								// folder; File.length returns 0 for a file that does not exist, so
								// missing images add nothing.
								File imageFile = new File(file.getParentFile(), FileUtilities.decodeURIPath(image));
								currentSize += imageFile.length();
								imageSizes.put(image, imageFile.length());
							}
						}
					} catch (EPUBException e) {
					    // do nothing.
					}
					
					try {
    					getViewports(currentEntry, file);
					} catch (EPUBException e) {
					    // viewport lookup failures are ignored
					}
					
					// A failed image search leaves currentSize at what was summed before the
					// failure, and that partial sum can still become the maximum.
					if (currentSize > maxSpineItemTotalImageBytes) {
						maxSpineItemTotalImageBytes = currentSize;
					}
				}
			} else {
				// Marks unmatched files as non-manifest, which is what
				// getUnmanifestedFilePathsForDelete later checks.
				currentEntry.setManifestItem(false);
			}
			
            files.add(currentEntry);
		}
	}

	/**
	 * Removes the root's absolute path as a prefix by length, keeping the leading separator; e.g.
	 * root "/tmp/book" and file "/tmp/book/mimetype" give "/mimetype". The file is expected to lie
	 * under root.
	 */
	protected static String getRelativePath(File root, File file) {
		return file.getAbsolutePath().substring(root.getAbsolutePath().length());
	}

	@Override
	public String toString() {
		// Both nav strings carry the label navContents: the first is the NCX, the second the XHTML
		// nav.
		return "EPUBInfoImpl [coverArtFile=" + coverArtFile
				+ ", coverArtMimeType=" + coverArtMimeType + ", files=" + files
				+ ", firstChapterFile=" + firstChapterFile
				+ ", firstChapterQuality=" + firstChapterQuality
				+ ", hasAllManifestItems=" + hasAllManifestItems
				+ ", hasAllSpineItems=" + hasAllSpineItems
				+ ", isEncryptionXmlPresent=" + isEncryptionXmlPresent
				+ ", isSignaturesXmlPresent=" + isSignaturesXmlPresent
				+ ", manifestItemCount=" + manifestItemCount + ", mimeType="
				+ mimeType + ", navContents=" + ncxNavContents + ", navContents="
				+ xhtmlNavContents + ", opfContents=" + opfContents
				+ ", rootTagCount=" + rootTagCount + ", spineItemCount="
				+ spineItemCount + "]";
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getRootTagCount() {
		return rootTagCount;
	}

	public boolean isSignaturesXmlPresent() {
		return isSignaturesXmlPresent;
	}

	public boolean isEncryptionXmlPresent() {
		return isEncryptionXmlPresent;
	}

	public String getOpfContents() {
		return opfContents;
	}

	public String getEncryptionXmlContents() {
		return encryptionXmlContents;
	}
	
	public String getNCXNavContents() {
		return ncxNavContents;
	}

	public String getXHTMLNavContents() {
		return xhtmlNavContents;
	}

	public Collection<EPUBFile> getFiles() {
		return files;
	}

	public int getManifestItemCount() {
		return manifestItemCount;
	}

	public boolean hasAllManifestItems() {
		return hasAllManifestItems;
	}

	public int getSpineItemCount() {
		return spineItemCount;
	}

	public boolean hasAllSpineItems() {
		return hasAllSpineItems;
	}

	public String getFirstChapterFile() {
		return firstChapterFile;
	}

	public FirstChapterQuality getFirstChapterQuality() {
		return firstChapterQuality;
	}
	
	@Override
	public String getCoverArtFile() {
		return coverArtFile;
	}
	
	@Override
	public String getCoverArtMimeType() {
		return coverArtMimeType;
	}
	
	/**
	 * @return true if the pagemap is present in the OPF. This is an Adobe-specific feature.
	 */
	public boolean getHasAdobePagemap() {
		return hasAdobePagemap;
	}
	
	public boolean getHasPagelist() {
		return hasPagelist;
	}
	
    /**
     * the maximum summation of all images referenced in the body of any spine item
     * 
     * @return the maximum summation of all images referenced in the body of any spine item
     */
	public long getMaxSpineItemTotalImageBytes() {
		return maxSpineItemTotalImageBytes;
	}
	
    /**
     * returns the key value pairs from the apple:display_options element, per platform
     * 
     * @return map from platform name to the key value pairs from the apple:display_options element
     */
    public Map<String, Map<String, String>> getAppleDisplayOptions() {
        return appleDisplayOptionsMap;
    }

    public String getAppleDisplayOptionsContent() {
        return appleDisplayOptionsContent;
    }
    
    /**
     * returns true if the guide specifies a back cover
     * 
     * @return true if the guide specifies a back cover
     */
    public boolean getHasSpecifiedBackCover() {
        return hasSpecifiedBackCover;
    }
    
    @Override
    public Map<String, Boolean> getApplePrintables() {
        return applePrintables;
    }
    
    public String getApplePrintablesContent() {
        return applePrintablesContent;
    }

    @Override
    public Long getWordCount() {
        return wordCount;
    }
    
    @Override
    public Long getCharacterCount() {
        return characterCount;
    }

    /**
     * Integer division of the stored totals: 250 words or 600 characters per page, e.g. 10,000
     * words give 40 and 249 words give 0.
     */
    public Long getEstimatedPageCountForFlowingEpub(boolean shouldUseCharacterCountInsteadOfWordCount) {
        Long estimatedPageCount;
        if (shouldUseCharacterCountInsteadOfWordCount) {
            estimatedPageCount = (this.characterCount == null) ? null : this.characterCount / 600;
            
        } else {
            estimatedPageCount = (this.wordCount == null) ? null : this.wordCount / 250;
        }
        return estimatedPageCount;
    }
    
	@Override
	public String getEpubSpecVersion() {
		return epubSpecVersion;
	}
	
	@Override
	public String iBooksAuthorVersion() {
	    return iBooksAuthorVersion;
	}
	
	/**
	 * Matches whole relative paths of package files that are never listed for deletion: any path
	 * ending in ".opf", the container, manifest and metadata files under /META-INF, and /mimetype.
	 */
	final Pattern maniPattern = Pattern.compile("/.+?[.]opf|/META-INF/(container|manifest|metadata)[.]xml|/mimetype");
		
	/**
	 * Only lists paths and deletes nothing. Records added for missing manifest items are manifest
	 * items, so they never appear here.
	 */
	@Override
	public List<String> getUnmanifestedFilePathsForDelete(String excludeUnmanifestedFilesRE) {
	    // A null expression means no extra exclusion; a malformed one makes Pattern.compile throw
	    // PatternSyntaxException.
	    Pattern excludeUnmanifestedFilesPattern = (excludeUnmanifestedFilesRE == null) ? null : Pattern.compile(excludeUnmanifestedFilesRE);
	    
	    List<String> unmanifestedFilePaths = new ArrayList<String>();
	    for (EPUBFile file : this.files) {
	        if (!(file.isManifestItem())) {
	            String filePath = file.getPath();

	            // A path is kept only if it matches neither the package file pattern nor the
	            // caller's pattern, and both must match the whole path, e.g. "/extra.txt" is kept
	            // while "/OEBPS/content.opf" is not.
	            if (!(maniPattern.matcher(filePath).matches()) && 
                    !(excludeUnmanifestedFilesPattern != null && excludeUnmanifestedFilesPattern.matcher(filePath).matches())) {
	                unmanifestedFilePaths.add(filePath);
	            }
            }
        }
        return unmanifestedFilePaths;
	}

    @Override
	public List<EPUBInfoError> getEPUBInfoErrorList() {
      return this.errorList;
    }
    
    private void addErrorToList(EPUBInfoError error){
      this.errorList.add(error);
    }
    
    @Override
    public List<XHTMLAnalysis> getXhtmlAnalysisList() {
        return this.xhtmlAnalysisList;
    }
}
