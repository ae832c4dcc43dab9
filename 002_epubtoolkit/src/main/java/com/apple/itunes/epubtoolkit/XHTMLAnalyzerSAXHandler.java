package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.XHTMLAnchorMemento;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX Handler for analyzing an XHTML document.
 */
class XHTMLAnalyzerSAXHandler extends XHTMLSAXHandler {

	/**
	 * Stays -1 until error or fatalError records a position; -1 therefore means no parse error was
	 * reported to this handler.
	 */
	private int saxParseExceptionLine = -1;
	private int saxParseExceptionColumn = -1;

	private static final Logger logger = LogManager.getLogger(XHTMLAnalyzerSAXHandler.class);
	
	/**
	 * Filled once by the static initializer; isPunctuation reads it on every non-whitespace
	 * character, so it is shared by all instances.
	 */
	private static final Set<Character> PUNCTUATION_CHARSET = new HashSet<Character>();

	private int wordCount;
	private long characterCount;
	private boolean inWord;
	private boolean inBody;
	/**
	 * Nesting depth of style elements, not a flag: each style start adds one and each end
	 * subtracts one, so text is skipped until the outermost style closes.
	 */
	private int excludeElement; // style
	private boolean hasITunesArtworkHrefAtRoot;
	private File xhtmlFile; // xhtmlFile from which this SAX Handler is parsing
	private File iTunesArtworkAtRoot;

	private Map<String, XHTMLAnchorMemento> anchorMementos;
	private Map<String, XHTMLAnchorMemento> allIdElementMementos;

	private List<String> missingReferencedFiles;
	
	/* initializing PUNCTUATION_CHARSET */
	static {
		getPunctuationCharset();
	}
	
	/**
	 * XHTMLAnalyzerSAXHandler constructor without a source file.
	 **/
	public XHTMLAnalyzerSAXHandler() {
		super();

		this.excludeElement = 0;
		this.hasITunesArtworkHrefAtRoot = false;
		this.inBody = false;

		this.xhtmlFile = null;
		this.iTunesArtworkAtRoot = null;

		this.anchorMementos = new HashMap<String, XHTMLAnchorMemento>();
		this.allIdElementMementos = new HashMap<String, XHTMLAnchorMemento>();

		this.missingReferencedFiles = new ArrayList<String>();
		}
	
	/**
	 * XHTMLAnalyzerSAXHandler constructor.
	 * 
	 * @param xhtmlFile
	 *            a file from which this SAX Handler is parsing
	 * @param iTunesArtworkAtRoot
	 *            a <code>File</code> representing path of iTunesArtwork at Root
	 * 
	 * */
	public XHTMLAnalyzerSAXHandler(File xhtmlFile, File iTunesArtworkAtRoot) {
		this();

		this.xhtmlFile = xhtmlFile;
		this.iTunesArtworkAtRoot = iTunesArtworkAtRoot;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Any tag boundary ends the current word, so "foo<b>bar</b>" counts as two words.
		this.inWord = false;

		if (isExcludeElement(localName, qName)) {
			this.excludeElement++;
		}

		// Check if this is an anchor.
		if (isAnchor(localName, qName)) {
			// The attribute name comes from getReferenceAttributeName, so the same path serves
			// both anchors and media elements.
			String href = attributes.getValue(getReferenceAttributeName(localName, qName)); // gets value
																		// at href
			if (href != null && this.xhtmlFile != null && this.iTunesArtworkAtRoot != null) {

				// Skip references with a scheme, such as mailto links
				if (href.indexOf(":") < 0) {

					try {
						URI hrefURI = new URI(href);
						// skip if there's a scheme; those are probably non-relative links
						if (hrefURI.getScheme() == null) {

							String hrefPath = FileUtilities.decodeURIPath(href);
							// Relative paths are resolved against the directory of the document
							// being parsed, after percent-decoding.
							File referencedFile = new File(xhtmlFile.getParentFile(), hrefPath);

							// Only missing audio or video targets are recorded; a missing target
							// of any other element falls through to the artwork comparison.
							if (!referencedFile.exists() && isAudioOrVideo(localName, qName)) {
								missingReferencedFiles.add(referencedFile.getName());
							}

							else {
								// is it "iTunesArtwork" at root?

								String iTunesArtworkAtRootCanonicalPath = this.iTunesArtworkAtRoot.getCanonicalPath();
								String referencedFileCanonicalPath = referencedFile.getCanonicalPath();

								// Canonical paths are compared so that "../x" and "x" spellings of
								// the same file both match.
								if (iTunesArtworkAtRootCanonicalPath.equals(referencedFileCanonicalPath)) {
									this.hasITunesArtworkHrefAtRoot = true;
								}

							}
						
						}

					} catch (IOException e) {
						logger.warn("CANNOT_GET_CANONICAL_PATH", e);
					} catch (URISyntaxException e) {
						logger.warn("CANNOT_GET_CANONICAL_PATH", e);
					}

				}

			}

			// The id or name is recorded at the current character count, so the memento marks how
			// many counted characters precede the anchor.
			String id = attributes.getValue("id");

			// fall back to the name attribute when there is no id
			if (id == null) {
				id = attributes.getValue("name");
			}
			// An empty id or name is ignored rather than stored under the empty key.
			if (id != null && id.length() > 0) {
				XHTMLAnchorMemento anchorMemento = new XHTMLAnchorMemento(id, this.getCharacterCount());
				this.addAnchorMemento(anchorMemento);
			}

		}

		// Save the id to a separate collection
		// regardless of whether it's
		// and anchor element or not
		String id = attributes.getValue("id");
		// Every element with an id is recorded here, anchors included; the first occurrence of a
		// duplicate id wins.
		if ((id != null) && (!id.isEmpty())) {
			if (!(allIdElementMementos.containsKey(id))) {
				allIdElementMementos.put(id, new XHTMLAnchorMemento(id, this.getCharacterCount()));
			}
		}

		// Only characters inside body are counted, so head text such as the title never reaches
		// the counts.
		if ((!inBody) && (isTag(localName, qName, "body"))) {
			inBody = true;
		}
		
	}
	
	private boolean isExcludeElement(String localName, String qName) {
		
		// Drops any namespace prefix before the tag test, so "x:style" is also excluded.
		if (qName != null && qName.contains(":")) {
			qName = qName.substring(qName.indexOf(":") + 1);
		}

		return isTag(localName, qName, "style");
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		this.inWord = false;

		if (this.isExcludeElement(localName, qName)) {
			this.excludeElement--;
		}

		if (((inBody) && ((isTag(localName, qName, "body"))))) {
			inBody = false;
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// Text outside body, or anywhere inside a style element, changes neither count.
		if (!inBody || this.excludeElement > 0) {
			return;
		}

		/* Word count and charcount */
		int end = start + length;

		// Whitespace ends a word and is not counted; punctuation is counted as a character but
		// ends a word. Example: "a, b" gives characterCount 3 and wordCount 2.
		for (int i = start; i < end; i++) {

			char c = ch[i];
			boolean isWhitespace = Character.isWhitespace(c);
			if (isWhitespace) {
				inWord = false;
				continue;
			}

			incrementCharacterCount();

			boolean ispunctuation = this.isPunctuation(c);
			if (ispunctuation) {
				this.inWord = false;
				continue;
			}

			if (!this.inWord) {
				this.incrementWordCount();
				this.inWord = true;
			}
		}

	}

	/**
	 * Increments the character count by the given amount.
	 */
	protected void incrementCharacterCount(long delta) {
		characterCount += delta;

	}

	protected void incrementCharacterCount() {
		characterCount++;
	}

	protected void incrementWordCount() {
		wordCount++;
	}

	/**
	 * @return wordCount word count
	 */
	public int getWordCount() {
		return wordCount;
	}

	/**
	 * Adds the specified anchor memento to the anchorMap, using the id as the key to the map. Currently does
	 * not support duplicate ids.
	 * 
	 * @param anchorMemento
	 *            XHTMLAnchorMemento which stores the id and character count of the point in the XHTML
	 *            document it was found
	 */
	protected void addAnchorMemento(XHTMLAnchorMemento anchorMemento) {
		// Keeps the first anchor for an id; later duplicates are dropped silently.
		if (!this.anchorMementos.containsKey(anchorMemento.getId()))
			this.anchorMementos.put(anchorMemento.getId(), anchorMemento);
	}

	/**
	 * @return anchorMementos map of XHTMLAnchorMemento objects
	 */
	public Map<String, XHTMLAnchorMemento> getAnchorMementos() {
		return anchorMementos;
	}

	/**
	 * @return allIdElementMementos map of XHTMLAnchorMemento objects
	 */
	public Map<String, XHTMLAnchorMemento> getAllIdElementMementos() {
		return allIdElementMementos;
	}

	private boolean isPunctuation(char c) {
		return getPunctuationCharset().contains(c);
	}

	private static Set<Character> getPunctuationCharset() {
		// Fills the set only while it is empty, so repeated calls do not add again; a duplicate
		// add is a no-op for a Set.
		if (PUNCTUATION_CHARSET.isEmpty()) {
			PUNCTUATION_CHARSET.add(new Character('`'));
			PUNCTUATION_CHARSET.add(new Character('~'));
			PUNCTUATION_CHARSET.add(new Character('!'));
			PUNCTUATION_CHARSET.add(new Character('#'));
			PUNCTUATION_CHARSET.add(new Character('$'));
			PUNCTUATION_CHARSET.add(new Character('%'));
			PUNCTUATION_CHARSET.add(new Character('^'));
			PUNCTUATION_CHARSET.add(new Character('&'));
			PUNCTUATION_CHARSET.add(new Character('*'));
			PUNCTUATION_CHARSET.add(new Character('('));
			PUNCTUATION_CHARSET.add(new Character(')'));
			PUNCTUATION_CHARSET.add(new Character('-'));
			PUNCTUATION_CHARSET.add(new Character('_'));
			PUNCTUATION_CHARSET.add(new Character('='));
			PUNCTUATION_CHARSET.add(new Character('+'));
			PUNCTUATION_CHARSET.add(new Character('{'));
			PUNCTUATION_CHARSET.add(new Character('}'));
			PUNCTUATION_CHARSET.add(new Character('\\'));
			PUNCTUATION_CHARSET.add(new Character('|'));
			PUNCTUATION_CHARSET.add(new Character(';'));
			PUNCTUATION_CHARSET.add(new Character(':'));
			PUNCTUATION_CHARSET.add(new Character('\''));
			PUNCTUATION_CHARSET.add(new Character('"'));
			PUNCTUATION_CHARSET.add(new Character(','));
			PUNCTUATION_CHARSET.add(new Character('<'));
			PUNCTUATION_CHARSET.add(new Character('.'));
			PUNCTUATION_CHARSET.add(new Character('>'));
			PUNCTUATION_CHARSET.add(new Character('/'));
			PUNCTUATION_CHARSET.add(new Character('?'));
			PUNCTUATION_CHARSET.add(new Character('?'));
		}

		return PUNCTUATION_CHARSET;
	}

	/**
	 * @return characterCount number of characters (excluding whitespace)
	 */
	public long getCharacterCount() {
		return characterCount;
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		// Records the position before delegating, so the line and column are kept even when the
		// superclass rethrows.
		saxParseExceptionLine = e.getLineNumber();
		saxParseExceptionColumn = e.getColumnNumber();
		super.fatalError(e);
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		saxParseExceptionLine = e.getLineNumber();
		saxParseExceptionColumn = e.getColumnNumber();
		super.error(e);
	}

	/**
	 * @return saxParseExceptionLine line that the SAXParseException occured
	 */
	public int getSaxParseExceptionLine() {
		return saxParseExceptionLine;
	}

	/**
	 * @return saxParseExceptionColumn column that the SAXParseException occured
	 */
	public int getSaxParseExceptionColumn() {
		return saxParseExceptionColumn;
	}

	/**
	 * @return hasITunesArtworkHrefAtRoot true when an anchor's href matches the canonical path of
	 *         ITunesArtworkAtRoot
	 */
	public boolean hasITunesArtworkHrefAtRoot() {
		return hasITunesArtworkHrefAtRoot;
	}

	/**
	 * @return xhtmlFile the file being parsed by the SAXHandler
	 */
	public File getXhtmlFile() {
		return xhtmlFile;
	}

	/**
	 * @return iTunesArtworkAtRoot a reference to a file ITunesArtworkAtRoot
	 */
	public File getiTunesArtWorkAtRoot() {
		return iTunesArtworkAtRoot;
	}

	/**
	 * @return missingReferencedFiles a list of file names that do not exist
	 */
	public List<String> getMissingReferencedFiles() {
		return missingReferencedFiles;
	}
	
}
