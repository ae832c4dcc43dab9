/*
 * Loads the parts of an unpacked EPUB folder on demand and caches container.xml, the OPF and the
 * navigation documents in fields. Each step leans on the one before it: getOPFFile reads the
 * container, getOPF parses that file, and getNavs asks the OPF for nav items and fills navs and
 * navFiles together. Encryption, display options and printables are parsed anew on every call and
 * never written back. cleanup removes files and, given a preview threshold, points every link that
 * leads past the cut at the threshold file's anchors. saveChanges writes back only the OPF and nav
 * documents that were loaded.
 */
package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.EPUBException;
import com.apple.itunes.epubtoolkit.EPUBInfoImpl;
import com.apple.itunes.epubtoolkit.EPUBPreviewCutterThreshold;
import com.apple.itunes.epubtoolkit.XHTMLReferenceScrubber;
import com.apple.itunes.epubtoolkit.XHTMLReferenceScrubberSAXHandler;
import com.apple.itunes.epubtoolkit.util.FileUtilities;
import com.apple.itunes.epubtoolkit.util.XMLUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * The model of one unpacked EPUB folder. Documents are parsed on first use and cached, so callers
 * edit the same instances and then write them back with saveChanges; no file is kept open.
 */
public class EPUBModel {
	private static final String OPF_MEDIA_TYPE = "application/oebps-package+xml";
	private static final String CONTAINER = "META-INF/container.xml";
	private static final String ENCRYPTION = "META-INF/encryption.xml";
	private static final String SIGNATURES = "META-INF/signatures.xml";
	private static final String DISPLAY_OPTIONS = "META-INF/com.apple.ibooks.display-options.xml";
	private static final String PRINTABLES = "META-INF/com.apple.ibooks.printables.xml";

	/**
	 * Stored absolute, so each file built under it is absolute too; Path.relativize in relative()
	 * needs both paths of the same kind.
	 */
	private final File directory;
	private ContainerDocument container;
	private File opfFile;
	private OPFDocument opf;
	/**
	 * Filled together by getNavs with the same keys; navFiles stays null until getNavs runs, so
	 * code that reads it calls getNavs first.
	 */
	private Map<NavDocumentBuilder.NavType, NavDocument> navs;
	private Map<NavDocumentBuilder.NavType, File> navFiles;

	public EPUBModel(File epubRootDir) {
		this.directory = epubRootDir.getAbsoluteFile();
	}

	public File getDirectory() {
		return directory;
	}

	/**
	 * The content of the mimetype file, or null when there is none.
	 */
	public String getMimeType() throws EPUBException {
		File mimetype = new File(directory, "mimetype");
		if (!mimetype.isFile()) {
			return null;
		}
		try {
			// trim drops a trailing newline or spaces around the media type.
			return new String(Files.readAllBytes(mimetype.toPath()), StandardCharsets.US_ASCII).trim();
		} catch (IOException e) {
			throw new EPUBException("Unable to read the mimetype file", e);
		}
	}

	public ContainerDocument getContainer() throws EPUBException {
		// Once parsed, the same instance is returned; a missing file throws again on every call.
		if (container == null) {
			File file = new File(directory, CONTAINER);
			if (!file.isFile()) {
				throw new EPUBException("No " + CONTAINER + " in " + directory.getName());
			}
			container = new ContainerDocument(parse(file));
		}
		return container;
	}

	/**
	 * The file that container.xml names as the package document: the first rootfile of the OPF
	 * media type, else the first rootfile.
	 */
	public File getOPFFile() throws EPUBException {
		if (opfFile == null) {
			List<ContainerRootFile> rootFiles = getContainer().getRootFiles();
			ContainerRootFile chosen = null;
			// The first rootfile is taken, and a later one replaces it only if it has the OPF type
			// and the current choice does not. Example: [text/plain a, OPF b, OPF c] ends on b.
			for (ContainerRootFile rootFile : rootFiles) {
				if (chosen == null || (OPF_MEDIA_TYPE.equals(rootFile.getMediaType()) && !OPF_MEDIA_TYPE.equals(chosen.getMediaType()))) {
					chosen = rootFile;
				}
			}
			// Fails when the container lists no rootfile or the chosen one has no full-path.
			if (chosen == null || chosen.getFullPath() == null) {
				throw new EPUBException("No rootfile in " + CONTAINER);
			}
			// full-path is relative to the book folder and URI-encoded, so %20 becomes a space.
			opfFile = new File(directory, FileUtilities.decodeURIPath(chosen.getFullPath()));
		}
		return opfFile;
	}

	public OPFDocument getOPF() throws EPUBException {
		if (opf == null) {
			opf = new OPFDocument(parse(getOPFFile()));
		}
		return opf;
	}

	public boolean isEncryptionXmlPresent() {
		return new File(directory, ENCRYPTION).isFile();
	}

	public boolean isSignaturesXmlPresent() {
		return new File(directory, SIGNATURES).isFile();
	}

	public EncryptionXml getEncryptionXml() throws EPUBException {
		// A fresh parse each time, so edits to the result are not kept by saveChanges.
		return isEncryptionXmlPresent() ? new EncryptionXml(parse(new File(directory, ENCRYPTION))) : null;
	}

	public AppleDisplayOptionsDocument getADO() throws EPUBException {
		File file = new File(directory, DISPLAY_OPTIONS);
		return file.isFile() ? new AppleDisplayOptionsDocument(parse(file)) : null;
	}

	public ApplePrintableDocument getApplePrintable() throws EPUBException {
		File file = new File(directory, PRINTABLES);
		return file.isFile() ? new ApplePrintableDocument(parse(file)) : null;
	}

	/**
	 * The navigation documents the OPF names, by kind; empty when there are none.
	 */
	public Map<NavDocumentBuilder.NavType, NavDocument> getNavs() throws EPUBException {
		if (navs == null) {
			Map<NavDocumentBuilder.NavType, NavDocument> found = new LinkedHashMap<NavDocumentBuilder.NavType, NavDocument>();
			Map<NavDocumentBuilder.NavType, File> foundFiles = new LinkedHashMap<NavDocumentBuilder.NavType, File>();
			// Every nav kind is asked for; a kind whose item or file is missing is simply left
			// out, and an empty map is cached like a full one.
			for (NavDocumentBuilder.NavType type : NavDocumentBuilder.NavType.values()) {
				OPFManifestItem item;
				try {
					item = getOPF().getTableOfConentsItem(type);
				} catch (IllegalStateException e) {
					// The OPF's IllegalStateException becomes a checked EPUBException for callers.
					throw new EPUBException(e.getMessage(), e);
				}
				File file = item == null ? null : getManifestItemFile(item);
				if (file != null && file.isFile()) {
					found.put(type, NavDocumentBuilder.getNav(parse(file)));
					foundFiles.put(type, file);
				}
			}
			navs = found;
			navFiles = foundFiles;
		}
		return navs;
	}

	public Map<NavDocumentBuilder.NavType, File> getNavFiles() throws EPUBException {
		// Called for its side effect of filling navFiles.
		getNavs();
		return navFiles;
	}

	/**
	 * The XHTML nav when there is one, else the NCX.
	 */
	public NavDocument getPrimaryNav() throws EPUBException {
		NavDocument xhtml = getNavs().get(NavDocumentBuilder.NavType.XHTML);
		return xhtml != null ? xhtml : getNavs().get(NavDocumentBuilder.NavType.NCX);
	}

	/**
	 * The landmarks of the XHTML nav when the OPF names one, else the OPF guide.
	 */
	public EPUBGuide getGuide() throws EPUBException {
		NavDocument xhtml = getNavs().get(NavDocumentBuilder.NavType.XHTML);
		// An XHTML nav that is not an HtmlNavDocument falls back to the OPF guide.
		if (xhtml instanceof HtmlNavDocument) {
			return (HtmlNavDocument) xhtml;
		}
		return getOPF().getGuide();
	}

	public File getManifestItemFile(OPFManifestItem item) throws EPUBException {
		// Manifest hrefs are relative to the OPF's folder, not the book folder.
		return new File(getOPFFile().getParentFile(), FileUtilities.decodeURIPath(item.getHref()));
	}

	/**
	 * Removes the item from the manifest and spine and deletes its file; with deleteNavPoints the
	 * nav points that lead to it go too.
	 */
	public void deleteManifestItem(String id, boolean deleteNavPoints) throws EPUBException {
		OPFManifestItem item = getOPF().getManifestItem(id);
		// An unknown id does nothing.
		if (item == null) {
			return;
		}
		File file = getManifestItemFile(item);
		if (deleteNavPoints) {
			for (Map.Entry<NavDocumentBuilder.NavType, NavDocument> nav : getNavs().entrySet()) {
				// Each nav refers to files relative to its own folder, so the path is worked out
				// per nav: a nav in OEBPS/nav and a file at OEBPS/text/c1.xhtml give
				// ../text/c1.xhtml.
				nav.getValue().deleteNavPointForSrc(relative(navFiles.get(nav.getKey()).getParentFile(), file).getPath());
			}
		}
		getOPF().deleteManifestItem(id);
		file.delete();
	}

	/**
	 * Drops the OPF's collection elements.
	 */
	public void removeCollectionElements() throws EPUBException {
		Element root = getOPF().getDocument().getRootElement();
		// The list is copied first, because detach changes the live child list being iterated.
		for (Element collection : new ArrayList<Element>(root.getChildren("collection", root.getNamespace()))) {
			collection.detach();
		}
	}

	public void cleanup(EPUBPreviewCutterThreshold threshold, List<String> anchors) throws EPUBException {
		// Keeps unmanifested files.
		cleanup(threshold, anchors, false, null);
	}

	/**
	 * Cleans up the OPF, deletes unmanifested files when asked (keeping those the expression
	 * matches), and with a threshold points the nav points, guide references and XHTML links that
	 * lead past the cut at the end anchors of the threshold file.
	 */
	public void cleanup(EPUBPreviewCutterThreshold threshold, List<String> anchors, boolean deleteUnmanifestedFiles,
			String excludeUnmanifestedFilesRE) throws EPUBException {
		// The OPF is cleaned even when there is no threshold.
		getOPF().cleanup();
		if (deleteUnmanifestedFiles) {
			for (String path : new EPUBInfoImpl(this).getUnmanifestedFilePathsForDelete(excludeUnmanifestedFilesRE)) {
				new File(directory, path).delete();
			}
		}
		// Without a threshold only the OPF cleanup and file deletion happen.
		if (threshold == null) {
			return;
		}
		File opfDir = getOPFFile().getParentFile();
		// Scrub values are built from the threshold file's path relative to the OPF folder.
		File thresholdFile = relative(opfDir, threshold.getAnalysis().getFile());
		OPFManifestItem thresholdItem = getOPF().getManifestItem(threshold.getAnalysis().getId());
		// Null when the threshold's id is not in the manifest.
		String thresholdHref = thresholdItem == null ? null : thresholdItem.getHref();
		for (Map.Entry<NavDocumentBuilder.NavType, NavDocument> nav : getNavs().entrySet()) {
			File navFile = navFiles.get(nav.getKey());
			List<NavPoint> points = nav.getValue().getAllPoints();
			// Point i takes anchor i, and points past the end of the list reuse the last anchor.
			for (int i = 0; i < points.size(); i++) {
				String uri = points.get(i).getURI();
				// Each URI is resolved against the nav file that holds it.
				if (uri != null && !XHTMLReferenceScrubberSAXHandler.isResourceAvailable(directory, threshold, navFile, uri)) {
					points.get(i).setURI(FileUtilities.createScrubValue(getOPFFile(), thresholdFile, relative(opfDir, navFile),
							anchor(anchors, i), thresholdHref));
				}
			}
		}
		for (GuideItem item : getOPF().getGuide().getGuideItems()) {
			String uri = item.getURI();
			// Guide references are resolved against the OPF and take the first anchor.
			if (uri != null && !XHTMLReferenceScrubberSAXHandler.isResourceAvailable(directory, threshold, getOPFFile(), uri)) {
				item.setURI(FileUtilities.createScrubValue(getOPFFile(), thresholdFile, relative(opfDir, getOPFFile()),
						anchor(anchors, 0), thresholdHref));
			}
		}
		for (OPFManifestItem item : getOPF().getLocalManifestItems()) {
			File file = getManifestItemFile(item);
			// Nav files are skipped because their points were handled above; every other XHTML
			// file gets a scrub value relative to its own path.
			if (item.isXHTML() && file.isFile() && !navFiles.containsValue(file)) {
				String scrubValue = FileUtilities.createScrubValue(getOPFFile(), thresholdFile, relative(opfDir, file),
						anchor(anchors, 0), thresholdHref);
				new XHTMLReferenceScrubber(directory, file, scrubValue, anchor(anchors, 0), threshold, this).scrub();
			}
		}
	}

	/**
	 * Writes the OPF and the nav documents back to their files.
	 */
	public void saveChanges() throws EPUBException {
		try {
			// A document that was never loaded is not rewritten.
			if (opf != null) {
				FileUtilities.write(getOPFFile(), opf.getDocument());
			}
			if (navs != null) {
				for (Map.Entry<NavDocumentBuilder.NavType, NavDocument> nav : navs.entrySet()) {
					FileUtilities.write(navFiles.get(nav.getKey()), nav.getValue().getDocument());
				}
			}
		} catch (IOException e) {
			throw new EPUBException("Unable to save changes to " + directory.getName(), e);
		}
	}

	private static Document parse(File file) throws EPUBException {
		try {
			return XMLUtilities.createDocument(file);
		} catch (JDOMException | IOException e) {
			// The message names the file so the failing part of the book can be found.
			throw new EPUBException("Unable to parse " + file.getName() + ": " + e.getMessage(), e);
		}
	}

	private static File relative(File dir, File file) {
		// Both paths are normalized to drop "." and "..": folder /b/OEBPS and file
		// /b/OEBPS/text/c1.xhtml give text/c1.xhtml.
		return new File(dir.toPath().normalize().relativize(file.toPath().normalize()).toString());
	}

	private static String anchor(List<String> anchors, int index) {
		// Null or empty gives null; example: anchors [a, b] with index 5 gives b.
		return anchors == null || anchors.isEmpty() ? null : anchors.get(Math.min(index, anchors.size() - 1));
	}
}
