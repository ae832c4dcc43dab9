/*
 * Copies an XHTML document through the inherited cutter while rewriting attribute values that
 * point at content not available after the cut. Only anchor and content elements get reference
 * rewriting: CFI values are re-pointed at the spine item CFI of the manifest item they resolve to,
 * and other values are checked against the file system and the threshold's anchor analysis, with
 * unavailable HTML references replaced by the scrub value. ARIA reference attributes holding an
 * unavailable id become the scrub id. The setters must be called before parsing, because rewriting
 * reads root, file, threshold and model.
 */
package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.cfi.CFI;
import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.model.OPFManifestItem;
import com.apple.itunes.epubtoolkit.model.XHTMLAnalysis;
import com.apple.itunes.epubtoolkit.model.XHTMLAnchorMemento;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * The SAX handler for {@link XHTMLReferenceScrubber}.  
 * Replaces non-HTTP(s)/FTP references with specified scrub value. 
 *
 */
public class XHTMLReferenceScrubberSAXHandler extends XHTMLCutterSAXHandler {
	/**
	 * Splits a "path#fragment" value at its first '#': "ch2.xhtml#sec1" gives "ch2.xhtml" and
	 * "sec1"; a value with no '#' does not match.
	 */
	private final static Pattern REFERENCE_ATTRIBUTE_VALUE_PATTERN = Pattern.compile("([^#]+?)[#](.+?)", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches names ending in .htm, .html, .xhtml, .xhtm or .xml, optionally followed by a
	 * fragment or query: "ch1.xhtml#p3" matches, "cover.png" does not.
	 */
	private final static Pattern HTML_REFERENCE_PATTERN = Pattern.compile(".+\\.(x?html?|xml)([#?].*)?", Pattern.CASE_INSENSITIVE);
	private File root;
	private File file;
	private String scrubValue;
	private EPUBPreviewCutterThreshold threshold;
	private EPUBModel model;
	private String scrubId;
	
	public XHTMLReferenceScrubberSAXHandler() {
		super((long) Integer.MAX_VALUE, null);
	}
		
	@Override
	protected void appendElementAttributes(StringBuilder outputBuffer, String uri,
			String localName, String qName, Attributes atts) {
		for(int i=0; i<atts.getLength(); i++) {
			String attrQName = atts.getQName(i);
			String attrValue = atts.getValue(i);
			boolean isAnchor = XHTMLReferenceFinderSAXHandler.isAnchor(localName, qName);
			boolean isContent = XHTMLReferenceFinderSAXHandler.isTag(localName, qName, "content");
			if (isAnchor || isContent) {
				boolean isRef = XHTMLReferenceFinderSAXHandler.isReferenceAttribute(attrQName, attrValue);
				if (isRef) {
					// A CFI that cannot be resolved, including one whose manifest item is null,
					// throws inside the try and so ends in the catch.
					if (CFI.isCFI(attrValue)) {
						try {
							CFI cfi = new CFI(attrValue);
							OPFManifestItem item = model.getOPF().getManifestItem(cfi);
							attrValue = item.getSpineItem().getCFI().toString();
						}catch(Exception e) {					
							//We scrub everything not resolvable
							attrValue = FileUtilities.cleanURL(getScrubValue());
						}
					} else {
						// Unavailable references that are not HTML-like, such as a missing image
						// path, are kept as they are apart from trimming; every result then goes
						// through cleanURL.
						boolean isAvailable = isResourceAvailable(attrValue);
						if (!isAvailable && isHtmlReference(attrValue)) {
							attrValue = getScrubValue();
						} else {
							attrValue = attrValue.trim();
						}
						attrValue = FileUtilities.cleanURL(attrValue);
					}
				}
			}
			if (isAriaReferenceAttribute(attrQName) && attrValue != null) {
				// Any unavailable id in the space-separated list replaces the whole value
				String[] vals= attrValue.split(" ");
				for (String val : vals) {
					// Each id is checked against this file's id-element mementos, or against an
					// empty map when there is no threshold or analysis. An empty token from
					// doubled spaces is judged only by whether the file exists.
					boolean available = isAnchorAvailable(threshold, val, file, Optional.ofNullable(threshold)
							.map(EPUBPreviewCutterThreshold::getAnalysis).map(XHTMLAnalysis::getAllIdElementMementos)
							.orElse(Collections.emptyMap()));
					if (!available) {
						attrValue = getScrubId();
						break;
					}
				}
			}
			outputBuffer.append(" ");
			outputBuffer.append(attrQName);
			outputBuffer.append("=\"");
			// Escaping comes after rewriting, so substituted values are escaped as well.
			outputBuffer.append(escapeAttributeEntities(attrValue));
			outputBuffer.append("\"");

		}
	}

	
	/**
	 * Same-document fragments such as "#note1" count as HTML references.
	 */
	static boolean isHtmlReference(String refAttrValue) {
		return refAttrValue != null && (refAttrValue.startsWith("#") || HTML_REFERENCE_PATTERN.matcher(refAttrValue).matches());
	}
	
	protected boolean isResourceAvailable(String refAttrValue) {
		return isResourceAvailable(root, threshold, file, refAttrValue);
	}
	
	/**
	 * Resolves a reference to a file and fragment and decides whether the target survives the cut.
	 * Example: "../Text/ch3.xhtml#s2" in OEBPS/Text/a.xhtml resolves to
	 * OEBPS/Text/../Text/ch3.xhtml with fragment "s2"; if that file exists, the fragment is
	 * checked against the threshold's anchor mementos.
	 */
	public static boolean isResourceAvailable(File root, EPUBPreviewCutterThreshold threshold, File file, String refAttrValue) {
		String unescapedValue = FileUtilities.decodeURIPath(refAttrValue).trim();
		if (unescapedValue.equals("#")) return true; //Dead link = available
		String docFragmentValue = null;
		if (unescapedValue.startsWith("#")) {
			if (threshold == null || threshold.getLocalCharLimit() < 0) return true; //in scrub mode where we don't know the cut point
			docFragmentValue = unescapedValue.substring(1);
			
			Map<String, XHTMLAnchorMemento> anchorMap = Optional.ofNullable(threshold.getAnalysis())
					.map(XHTMLAnalysis::getAnchorMementos).orElse(Collections.emptyMap());
			return isAnchorAvailable(threshold, docFragmentValue, file, anchorMap);
		}
		
	
		boolean leadingSlashReference = unescapedValue.startsWith("/");
		
		// Capture file name, when appropriate
		Matcher matcher = REFERENCE_ATTRIBUTE_VALUE_PATTERN.matcher(unescapedValue); 
		boolean isMatch = matcher.matches();
		String fileName = isMatch ? matcher.group(1) : unescapedValue;
		docFragmentValue = isMatch ? matcher.group(2) : null ;
		
		// A leading '/' resolves against the root directory; anything else resolves against the
		// directory of the file being scrubbed.
		File referencedFile = leadingSlashReference ? new File(root, fileName) : new File(file.getParent(), fileName);
		boolean exists = referencedFile.exists();	
		if (exists) {
			Map<String, XHTMLAnchorMemento> anchorMap = Optional.ofNullable(threshold)
					.map(EPUBPreviewCutterThreshold::getAnalysis).map(XHTMLAnalysis::getAnchorMementos)
					.orElse(Collections.emptyMap());
			return isAnchorAvailable(threshold, docFragmentValue, referencedFile, anchorMap);
		}else { //Not a local file; only http(s) and ftp URLs count as available
			try {
				// The raw value is parsed rather than the decoded one, and only absolute http,
				// https or ftp URIs count as available.
				URI refURI = new URI(refAttrValue);
				if (refURI.isAbsolute() && (refURI.getScheme().equals("http") || refURI.getScheme().equals("https") || refURI.getScheme().equals("ftp"))){
					return true;
				}
			} catch(URISyntaxException e) {
				//Not a valid URI, ignore
			}
		}
		return false;
		
		
	}
	
	/**
	 * An empty or null fragment reduces to whether the file exists, and a null threshold means
	 * nothing can be past the cut. Otherwise only anchors in the threshold's own file are checked:
	 * the anchor must be present, and if a local char limit is set its offset must be below it.
	 * With a limit of 5000, an anchor at 4999 is available and one at 5000 is not.
	 */
	protected static boolean isAnchorAvailable(EPUBPreviewCutterThreshold threshold, String docFragmentValue, File referencedFile, Map<String,XHTMLAnchorMemento> anchorMap) {
		if (docFragmentValue == null || docFragmentValue.equals("")) return referencedFile.exists();
		if (threshold == null) return true; //If we are not scrub mode and we don't have a threshold, then there is no way
											//this content is over-the-threshold
		File thresholdFile = threshold.getAnalysis().getFile();
		
		boolean sameFile;
		try{
			// Canonical paths make "a/../b.xhtml" and "b.xhtml" compare equal; if they cannot be
			// computed, plain File equality is used instead.
			sameFile = thresholdFile.getCanonicalPath().equals(referencedFile.getCanonicalPath());
		} catch(IOException e) {
			sameFile = thresholdFile.equals(referencedFile);
		}
		
		if (sameFile) {
			XHTMLAnchorMemento anchorMemento = anchorMap.get(docFragmentValue);
			boolean isAnchorPresent = anchorMemento != null;
			if (!isAnchorPresent) return false;
			
			Long fileCharLimit = threshold.getLocalCharLimit();
			if (fileCharLimit == null) return true;
			
			long anchorCharCountLocation = anchorMemento.getCharCountOffset();
			boolean isAnchorAvailable = anchorCharCountLocation < fileCharLimit;
			return isAnchorAvailable;
		}else {			
			//Anchors in files other than the threshold file are assumed available
			return true;
		}
	}

	
	
	
	
	protected File getFile() {
		return file;
	}
	
	protected void setFile(File file) {
		this.file = file;
	}
	
	protected File getRoot() {
		return root;
	}

	protected void setRoot(File root) {
		this.root = root;
	}
	
	protected String getScrubValue() {
		return scrubValue;
	}
	
	protected void setScrubValue(String scrubValue) {
		this.scrubValue = scrubValue;
	}

	public String getScrubId() {
		return scrubId;
	}

	public void setScrubId(String scrubId) {
		this.scrubId = scrubId;
	}
	
	protected EPUBPreviewCutterThreshold getThreshold() {
		return threshold;
	}
	
	protected void setThreshold(EPUBPreviewCutterThreshold threshold) {
		this.threshold = threshold;
	}

	/**
	 * The model is read only when an anchor or content attribute holds a CFI.
	 */
	public void setEpubModel(EPUBModel model) {
		this.model = model;
	}
}
