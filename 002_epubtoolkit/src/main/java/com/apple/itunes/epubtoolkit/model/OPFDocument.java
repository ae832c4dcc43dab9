package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.EPUBException;
import com.apple.itunes.epubtoolkit.cfi.CFI;
import com.apple.itunes.epubtoolkit.util.FileUtilities;
import com.apple.itunes.epubtoolkit.util.XMLUtilities;
import com.apple.itunes.epubtoolkit.util.XPathFactory;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * This class models the OPF document, and can be used to manipulate XML that is
 * an OPF document. Some convenience methods are provided for manipulating
 * specific attributes and elements of an OPF document.
 */
public class OPFDocument {
	private static final Logger logger = LogManager.getLogger(OPFDocument.class);

	/** The Constant RDF_URL. */
	public static final String RDF_URL = "http://vocabulary.itunes.apple.com/rdf/ibooks/vocabulary-extensions-1.0";
	
    private static final String RENDITION_LAYOUT = "rendition:layout";
    private static final String RENDITION_SPREAD = "rendition:spread";
    private static final String RENDITION_FLOW = "rendition:flow";
    
    private static final String PRE_PAGINATED = "pre-paginated";
    private static final String NONE = "none";
    private static final String SCROLLED_CONTINUOUS = "scrolled-continuous";

	/** The OPF document. */
	private Document document;
	
	/** The xpath factory. */
	private XPathFactory xpathFactory;

	// Allows dates of formats like: 2010, 2010-12, 2010-12-23, but not: 12-23-2010 or 2010-23-12.
	//
	private static final Pattern DATE_FORMAT_PATTERN = Pattern.compile("\\d{4}(-\\d{2}(-\\d{2})?)?");

	// ISBN-10 or ISBN-13: digits only, the last one may also be X.
	//
	private static final Pattern ISBN_PATTERN = Pattern.compile("[^0-9X]*([0-9]{9}[0-9X]|[0-9]{12}[0-9X])[^0-9X]*",
			Pattern.CASE_INSENSITIVE);

	private EPUBGuide guide;

	private static final String UID_VALUE = "UID";
	private static final String BOOK_ID_VALUE = "BOOKID";
	private static final String ID_ATTRIBUTE = "id";

	/**
	 * Instantiates a new OPF document.
	 * 
	 * @param document
	 *            the document
	 */
	public OPFDocument(Document document) {
		this.document = document;

		Element rootElement = document.getRootElement();
		Namespace namespace = rootElement.getNamespace();
		String uri = namespace.getURI();

		this.xpathFactory = new XPathFactory();
		this.xpathFactory.addNamespace("opf", uri);
		this.xpathFactory.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
	}

	/**
	 * Cleans up anomalies in the OPF document.
	 */
	public void cleanup() {
		// TableOfContents.
		//
		OPFManifestItem tocItem = getTableOfConentsItem();

		// When a TOC id is found but missing from the manifest, getTableOfConentsItem throws, so
		// cleanup stops before any of the later steps.
		if (tocItem != null) {
			// Depending on the object extension type set the mime type.
			//
			if (tocItem.getHref().endsWith(".ncx")) {
				// Only the media type of an .ncx item is changed; a nav document found by its
				// "nav" property is left as it is.
				tocItem.setMediaType(NCXDocument.NCX_MIME_TYPE);
			}
		} else {
			// If we can't find a table of contents id, we can search the manifest for a NCX element that
			// looks like a table of contents and set the table of contents accordingly.
			//
			List<OPFManifestItem> manifestItems = getLocalManifestItems();

			// Every NCX item with both the .ncx extension and the NCX media type is set in turn,
			// so when there are several the last one in manifest order ends up as the spine's toc.
			for (OPFManifestItem item : manifestItems) {
				String href = item.getHref();

				if (href == null) {
					continue;
				}

				boolean hasNcxExtension = href.endsWith(".ncx");
				boolean hasNcxMimeType = NCXDocument.NCX_MIME_TYPE.equalsIgnoreCase(item.getMediaType());

				if (hasNcxExtension && hasNcxMimeType) {
					// It looks like a TOC, set it as the spine's TOC.
					//
					setTableOfContentsItem(item);
				}
			}
		}

		// Ensure Dates follow the proper format.
		//
		List<Element> dateElements = getDateElements();
		if (dateElements != null) {
			for (Element dateElement : dateElements) {
				// Dates are checked after trimming and must be a whole-string match such as
				// "2010-12-23"; a full timestamp like "2010-12-23T10:00:00Z" does not match and is
				// removed too.
				String dateText = dateElement.getTextTrim();
				Matcher matcher = DATE_FORMAT_PATTERN.matcher(dateText);

				if (!matcher.matches()) {
					dateElement.detach();
				}
			}
		}

		// Ensure if someone has chosen "author" instead of "aut" we "fix" the role attribute to be "aut".
		//
		List<Attribute> creatorRoleAttributes = getCreatorRoleAttributes();
		if (creatorRoleAttributes != null) {
			for (Attribute creatorRoleAttribute : creatorRoleAttributes) {
				String value = creatorRoleAttribute.getValue();

				// The comparison ignores case, so "Author" and "AUTHOR" also become "aut".
				if ("author".equalsIgnoreCase(value)) {
					creatorRoleAttribute.setValue("aut");
				}
			}
		}

		// Remove all duplicate spine references, keeping the first occurrence of each idref.
		//
		List<Element> spineItemElements = getSpineItemElements();

		// The set holds every idref seen so far, so the first itemref with a given idref stays and
		// each later one is detached; spine order is otherwise kept.
		Set<String> spineItemIdentifiers = new HashSet<String>();
		for (Element item : spineItemElements) {
			String idref = item.getAttributeValue("idref");

			// An itemref without an idref is neither removed nor recorded.
			if (idref == null) {
				continue; // There must be an idref.
			}

			boolean containsId = spineItemIdentifiers.contains(idref);

			if (containsId) {
				// Duplicate entry. Detach the duplicate id.
				//
				item.detach();
			}

			spineItemIdentifiers.add(idref);
		}
		
		// This runs last, after the date elements have been removed, so a refines that pointed at
		// a removed date is dropped as well.
		removeDanglingRefines();
	}

	/**
	 * Gets the Apple specific Asset Version.
	 * 
	 * @return the asset version.
	 */
	public String getAppleAssetVersion() {
		String prefix = getPrefix(RDF_URL);

		if (prefix == null) {
			return null; // No prefix declared for the Apple vocabulary.
		}

		// Only the property form is read here; there is no name-form fallback.
		Element metaElement = getMetaElement(prefix + "version");

		if (metaElement == null) {
			return null;
		}

		return metaElement.getText();
	}

	/**
	 * Gets the cover writing mode.
	 * 
	 * @return the cover writing mode.
	 */
	public String getCoverWritingMode() {
		String prefix = getPrefix(RDF_URL);

		if (prefix == null) {
			return null; // No prefix declared for the Apple vocabulary.
		}

		Element metaElement = getMetaElement(prefix + "cover-writing-mode");

		// The property form (element text) wins; the name form (content attribute) is only a
		// fallback.
		if (metaElement == null) {
			// Fallback: Try to get a metadata element similar to <meta name="<prefix>cover-writing-mode" content="".../>
			//
			metaElement = getMetaElementByName(prefix + "cover-writing-mode");

			if (metaElement == null) {
				return null;
			}

			return metaElement.getAttributeValue("content");
		}

		return metaElement.getText();
	}

	/**
	 * Gets the scroll axis.
	 * 
	 * @return the scroll axis.
	 */
	public String getScrollAxis() {
		String prefix = getPrefix(RDF_URL);

		if (prefix == null) {
			return null; // No prefix declared for the Apple vocabulary.
		}

		Element metaElement = getMetaElement(prefix + "scroll-axis");

		// The property form wins, as in getCoverWritingMode.
		if (metaElement == null) {
			// Fallback: Try to get a metadata element similar to <meta name="<prefix>scroll-axis" content="".../>
			//
			metaElement = getMetaElementByName(prefix + "scroll-axis");

			if (metaElement == null) {
				return null;
			}

			return metaElement.getAttributeValue("content");
		}

		return metaElement.getText();
	}

	/**
	 * Gets the search index.
	 * 
	 * @return the search index.
	 */
	public OPFManifestItem getSearchIndex() {
		// The bare "ibooks:" name is tried first even when no prefix is declared; only after that
		// the declared prefix is used.
		Element metaElement = getMetaElementByName("ibooks:searchIndex"); // non-standard form without a declared prefix
		if (metaElement == null) {
			// Preferred ibooks: way, by standard prefix. Did the prefix attribute exist?
			String prefix = getPrefix(RDF_URL);

			if (prefix == null) {
				return null; // No, unable to determine search index.

			}

			// Does the meta element exist?
			metaElement = getMetaElementByName(prefix + "searchIndex");

			// If no meta element with the "searchIndex" name is present, we can't return a search index.
			if (metaElement == null) {
				return null;
			}
		}

		// Get the value.
		String id = metaElement.getAttributeValue("content");

		if (id == null) {
			return null;
		}

		return getManifestItem(id);
	}

	/**
	 * Gets the search reference text.
	 * 
	 * @return the search refText
	 */
	public OPFManifestItem getSearchRefText() {
		// The lookup order is the same as getSearchIndex: first the bare "ibooks:" name, then the
		// declared prefix.
		Element metaElement = getMetaElementByName("ibooks:searchReferenceText");
		// non-standard form without a declared prefix

		if (metaElement == null) {
			// Preferred ibooks: way, by standard prefix. Did the prefix attribute exist?
			String prefix = getPrefix(RDF_URL);

			if (prefix == null) {
				return null; // No, unable to determine search reference text.
			}

			// Does the meta element exist?
			metaElement = getMetaElementByName(prefix + "searchReferenceText");

			// If no meta element with the "searchReferenceText" name is present, we can't return a search ref text.
			if (metaElement == null) {
				return null;
			}
		}

		// Get the value.
		String id = metaElement.getAttributeValue("content");

		if (id == null) {
			return null;
		}

		return getManifestItem(id);
	}

	public String getContentVersions() {
		// Same lookup order as getSearchIndex, but the value may come from the content attribute
		// or else from the element text.
		Element metaElement = getMetaElementByName("ibooks:contentVersions");
		// non-standard form without a declared prefix

		if (metaElement == null) {
			// Preferred ibooks: way, by standard prefix. Did the prefix attribute exist?
			String prefix = getPrefix(RDF_URL);

			if (prefix == null) {
				return null; // No, unable to determine content versions.

			}

			// Does the meta element exist?
			metaElement = getMetaElementByName(prefix + "contentVersions");

			// If no meta element with the "contentVersions" name is present, we can't return content versions.
			if (metaElement == null) {
				return null;
			}
		}

		// Get the value, from the content attribute or else from the element text.
		String content = metaElement.getAttributeValue("content");

		if (content == null) {
			content = metaElement.getText();
		}

		if (content == null) {
			return null;
		}

		return content;
	}

	/**
	 * Gets the prefix, if any, defined in the OPF document.
	 * 
	 * @param uri
	 *            the URI referenced by the prefix.
	 * @return the assigned prefix, or null if there is none.
	 */
	public String getPrefix(String uri) {
		// e.g. <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
		// <package version="3.0"
		// xmlns="http://www.idpf.org/2007/opf"
		// xmlns:dc="http://purl.org/dc/elements/1.1/"
		// prefix="ibooks: http://vocabulary.itunes.apple.com/rdf/ibooks/vocabulary-extensions-1.0
		// rendition:
		// http://www.idpf.org/vocab/rendition/#"
		// unique-identifier="BookId" xml:lang="en">

		Element rootElement = document.getRootElement();

		// Get the value of the prefix attribute on the package element.
		//
		Attribute prefix = rootElement.getAttribute("prefix");

		if (prefix == null) {
			return null;
		}

		// Parse out the prefix, value pairs.
		//
		String[] prefixes = prefix.getValue().split("\\s+");

		for (int i = 1; i < prefixes.length; i += 2) {
			// The match is a prefix match on the lower-cased declared URI, so a declared URI that
			// only begins with the requested one also counts; the first pair that matches wins.
			if (prefixes[i].toLowerCase().startsWith(uri)) {
				return prefixes[i - 1];
			}
		}

		return null;
	}

	/**
	 * Adds a prefix, value pair to the OPF document package element.
	 * <p />
	 * e.g. addPrefix("ibooks", http://vocabulary.itunes.apple.com/rdf/ibooks/vocabulary-extensions-1.0");
	 * 
	 * @param name
	 *            the prefix name such as "ibooks"
	 * @param uri
	 *            the url, such as "http://vocabulary.itunes.apple.com/rdf/ibooks/vocabulary-extensions-1.0"
	 */
	public void addPrefix(String name, String uri) {
		// The stored name always ends with one colon, matching the form getPrefix returns.
		if (!name.endsWith(":")) {
			name = name + ":";
		}

		Element rootElement = document.getRootElement();

		// Get the value of the prefix attribute on the package element.
		//
		Attribute prefix = rootElement.getAttribute("prefix");
		String value;

		if (prefix == null) {
			prefix = new Attribute("prefix", "");
			rootElement.setAttribute(prefix);
			value = ""; // was null.
		} else {
			// A new pair is appended after a space; existing pairs are kept, and a pair already
			// declared is added again.
			value = prefix.getValue() + " ";
		}

		prefix.setValue(value + name + " " + uri);
	}

	/**
	 * Gets the authors.
	 * 
	 * @return the list of authors.
	 */
	public Collection<String> getAuthors() {
		List<String> result = new ArrayList<String>();

		List<Element> elements = getCreatorAuthorElements();

		for (Element element : elements) {
			result.add(element.getTextNormalize());
		}

		return result;
	}

	/**
	 * Gets all creators and contributors.
	 * 
	 * @return the all creators and contributors.
	 */
	public Collection<String> getAllCreatorsAndContributors() {
		List<String> result = new ArrayList<String>();

		List<Element> elements = getAllCreatorElements();

		for (Element element : elements) {
			result.add(element.getTextNormalize());
		}

		List<Element> elements2 = getAllContributorElements();

		for (Element element : elements2) {
			result.add(element.getTextNormalize());
		}

		return result;
	}

	/**
	 * Gets the identifiers.
	 * 
	 * @return the identifiers.
	 */
	public List<String> getUniqueIdentifiers() {
		List<String> result = new ArrayList<String>();

		List<Element> identifierElements = getIdentifierElements();

		for (Element element : identifierElements) {
			String value = element.getTextNormalize();

			if (value == null) {
				continue;
			}

			String key = element.getAttributeValue(ID_ATTRIBUTE);

			// Keys are matched as substrings ignoring case, so ids like "BookId", "pub-uid" or
			// "uuid_id" all qualify.
			boolean keyContains = (key != null) && ((key.toUpperCase().contains(BOOK_ID_VALUE)) || (key.toUpperCase().contains(UID_VALUE)));

			if (keyContains) {
				result.add(value);
			}
		}

		return result;
	}

	/**
	 * Gets the isbns.
	 * 
	 * @return the isbns.
	 */
	public Collection<String> getIsbns() {
		List<String> result = new ArrayList<String>();

		List<Element> identifierElements = getIdentifierElements();

		for (Element element : identifierElements) {
			String value = element.getTextNormalize();

			if (value == null) {
				continue;
			}

			String key = element.getAttributeValue(ID_ATTRIBUTE);

			// An identifier counts as an ISBN candidate when either its id or its text mentions
			// "ISBN", ignoring case.
			boolean keyContains = (key != null) && (key.toUpperCase().contains("ISBN"));
			boolean valueContains = value.toUpperCase().contains("ISBN");

			if ((keyContains) || (valueContains)) {
				// Hyphens are taken out before matching, so "ISBN 978-0-306-40615-7" yields
				// "9780306406157"; the text must hold exactly one run of 10 or 13 digits, the last
				// of which may be X.
				Matcher matcher = ISBN_PATTERN.matcher(value.replace("-", ""));
				boolean matches = matcher.matches();
				if (matches) {
					String isbn = matcher.group(1);
					result.add(isbn);
				}
			}
		}

		return result;
	}

	/**
	 * Gets the description.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		Element descriptionElement = getDescriptionElement();

		if (descriptionElement == null) {
			return null;
		}

		return descriptionElement.getText();
	}

	/**
	 * Gets the dates.
	 * 
	 * @return the dates.
	 */
	public Collection<String> getDates() {
		List<String> result = new ArrayList<String>();

		List<Element> elements = getDateElements();

		for (Element element : elements) {
			result.add(element.getTextNormalize());
		}

		return result;
	}

	/**
	 * Gets the book producers.
	 * 
	 * @return the book producers.
	 */
	public Collection<String> getBookProducers() {
		List<String> result = new ArrayList<String>();

		List<Element> elements = getBookProducerElements();

		for (Element element : elements) {
			result.add(element.getTextNormalize());
		}

		return result;
	}

	/**
	 * Gets the rights.
	 *
	 * @return the rights
	 */
	public String getRights() {
		Element rightsElement = getRightsElement();

		if (rightsElement == null) {
			return null;
		}

		return rightsElement.getText();
	}

	/**
	 * Gets the language.
	 *
	 * @return the language
	 */
	public String getLanguage() {
		Element languageElement = getLanguageElement();

		if (languageElement == null) {
			return null;
		}

		return languageElement.getText();
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		Element titleElement = getTitleElement();

		if (titleElement == null) {
			return null;
		}

		return titleElement.getText();
	}

	/**
	 * Gets the cover item.
	 * 
	 * @return the cover item
	 */
	public OPFManifestItem getCoverItem() {
		// New EPUB 3.0 specification link to the cover.
		List<OPFManifestItem> coverItems = getManifestItemsByProperty("cover-image");

		// An EPUB 3 cover-image property wins over the EPUB 2 cover meta, and the first such item
		// in manifest order is used.
		if ((coverItems != null) && !coverItems.isEmpty()) {
			// Pick the first on the list for now.
			//
			return coverItems.get(0);
		}

		// EPUB 2 spec link to the cover.
		//
		Element element = getCoverMetaElement();

		if (element == null) {
			return null;
		}

		// In the EPUB 2 form the content attribute holds a manifest id, not a path.
		String content = element.getAttributeValue("content");

		if (content == null) {
			return null;
		}

		return getManifestItem(content);
	}

	/**
	 * Returns the content attribute of the cover meta-data element as is.
	 * 
	 * @return the content of the cover meta-data element, or null if there is none.
	 */
	public String getCoverItemHrefIfFileDirectlyReferencedInMetadata() {
		Element element = getCoverMetaElement();

		if (element == null) {
			return null;
		}

		// The value is returned as it stands; it may be a manifest id or an href, and it is not
		// checked against the manifest.
		return element.getAttributeValue("content");
	}

	/**
	 * Gets the modified.
	 * 
	 * @return the modified.
	 */
	public String getModified() {
		Element modElement = getMetaElement("dcterms:modified");

		if (modElement == null) {
			return null;
		}

		return modElement.getText();
	}

	/**
	 * Gets the ibooks author version.
	 * 
	 * @return the ibooks author version.
	 */
	public String getIbooksAuthorVersion() {
		Collection<String> bookProducers = getBookProducers();

		if (bookProducers != null) {
			// The whole producer string must match, for example "iBooks Author v2.1" gives "2.1";
			// the version group can be empty.
			Pattern p = Pattern.compile("(?i)iBooks Author [v]?([\\d\\.]*)");

			for (String bkp : bookProducers) {
				Matcher m = p.matcher(bkp);

				// Does the book producer match the pattern?

				if (m.matches()) {
					// Can be empty.
					//
					return m.group(1);
				}
			}
		}

		return null;
	}

	/**
	 * Gets a meta element by property from the OPF document.
	 * 
	 * @param property
	 *            the property, for example the property of "meta" in <meta property="value">value</meta>
	 * @return the meta document element.
	 */
	public Element getMetaElement(String property) {
		return getMetaElementByAttributeNameAndValue("property", property);
	}

	/**
	 * Adds a meta element with the given property and text to the metadata element, if there is one.
	 * 
	 * @param name
	 *            the property of the new meta element.
	 * @param data
	 *            the text of the new meta element.
	 */
	public void addMetaElement(String name, String data) {
		// Without a metadata element nothing is added and no error is raised.
		Element metadataElem = (Element) xpathFactory.selectSingleNode("/opf:package/opf:metadata", getDocument());
		if(metadataElem  == null) {
			return;
		}
		// The meta element takes the package's namespace so the "opf:" XPath queries can find it.
		Element metaElem = new Element("meta",document.getRootElement().getNamespace());
		metaElem.setAttribute("property", name);
		metaElem.setText(data);
		metadataElem.addContent(metaElem);
		
	}

	/**
	 * Gets a meta element by attribute name and value. Performs case-insensitive search.
	 * 
	 * @param attributeName
	 *            the attribute name.
	 * @param attributeValue
	 *            the attribute value.
	 * @return the meta document element.
	 */
	protected Element getMetaElementByAttributeNameAndValue(String attributeName, String attributeValue) {
		// The first test is an exact match; the second compares both sides lower-cased. Only the
		// first matching meta element is returned.
		String path = String.format(
				"/opf:package/opf:metadata/opf:meta[@%1$s='%2$s' or lower-case(@%1$s)=lower-case('%2$s')]", attributeName,
				attributeValue);
		return (Element) xpathFactory.selectSingleNode(path, getDocument());
	}
	

	/**
	 * Gets the meta element by name from the OPF document.
	 *
	 * @param name
	 *            the name, for example, the name of the element in <meta name="value"/>
	 * @return the meta document element.
	 */
	protected Element getMetaElementByName(String name) {
		return getMetaElementByAttributeNameAndValue("name", name);
	}

	/**
	 * Gets the cover meta element. Performs case-insensitive search. Searches for <meta name="cover"></meta>.
	 *
	 * @return the cover meta element.
	 */
	protected Element getCoverMetaElement() {
		return (Element) xpathFactory.selectSingleNode(
				"/opf:package/opf:metadata/opf:meta[lower-case(@name)='cover']", getDocument());
	}

	/**
	 * Gets the title element.
	 *
	 * @return the title element
	 */
	protected Element getTitleElement() {
		return (Element) xpathFactory.selectSingleNode("/opf:package/opf:metadata/dc:title", getDocument());
	}

	/**
	 * Gets the language element.
	 *
	 * @return the language element
	 */
	protected Element getLanguageElement() {
		return (Element) xpathFactory.selectSingleNode("/opf:package/opf:metadata/dc:language", getDocument());
	}

	/**
	 * Gets the subject element.
	 *
	 * @return the subject element
	 */
	protected Element getSubjectElement() {
		return (Element) xpathFactory.selectSingleNode("/opf:package/opf:metadata/dc:subject", getDocument());
	}

	/**
	 * Gets the rights element.
	 *
	 * @return the rights element
	 */
	protected Element getRightsElement() {
		return (Element) xpathFactory.selectSingleNode("/opf:package/opf:metadata/dc:rights", getDocument());
	}

	/**
	 * Gets the description element.
	 *
	 * @return the description element
	 */
	protected Element getDescriptionElement() {
		return (Element) xpathFactory.selectSingleNode("/opf:package/opf:metadata/dc:description", getDocument());
	}

	/**
	 * Gets the identifier elements.
	 * 
	 * @return the identifier elements
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getIdentifierElements() {
		return xpathFactory.selectNodes("/opf:package/opf:metadata/dc:identifier", getDocument());
	}

	/**
	 * Gets the date elements.
	 * 
	 * @return the date elements
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getDateElements() {
		return xpathFactory.selectNodes("/opf:package/opf:metadata/dc:date", getDocument());
	}

	/**
	 * Gets all the elements which correspond to the Book Producer for the OPF document.
	 * 
	 * @return the book producer elements.
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getBookProducerElements() {
		return xpathFactory.selectNodes("/opf:package/opf:metadata/dc:contributor[@opf:role='bkp']", getDocument());
	}

	/**
	 * Gets the creator author elements.
	 * 
	 * @return the creator author elements
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getCreatorAuthorElements() {
		return xpathFactory.selectNodes("/opf:package/opf:metadata/dc:creator[@opf:role='aut']", getDocument());
	}

	/**
	 * Gets the creator elements.
	 * 
	 * @return the creator elements
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getAllCreatorElements() {
		return xpathFactory.selectNodes("/opf:package/opf:metadata/dc:creator", getDocument());
	}

	/**
	 * Gets the contributor elements.
	 * 
	 * @return the contributor elements
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getAllContributorElements() {
		return xpathFactory.selectNodes("/opf:package/opf:metadata/dc:contributor", getDocument());
	}

	@SuppressWarnings("unchecked")
	protected List<Attribute> getCreatorRoleAttributes() {
		return xpathFactory.selectNodes("/opf:package/opf:metadata/dc:creator/@opf:role", getDocument());
	}

	@SuppressWarnings("unchecked")
	protected List<Element> getSpineItemElements() {
		return xpathFactory.selectNodes("/opf:package/opf:spine/opf:itemref", getDocument());
	}

	public List<String> getSpineIdentifiers() {
		List<String> result = new ArrayList<String>();

		List<Element> elementList = getSpineItemElements();

		for (Element item : elementList) {
			String idref = item.getAttributeValue("idref");

			// A spine entry without an idref is treated as malformed and throws, whereas cleanup
			// just skips such entries.
			if (idref == null) {
				throw new IllegalStateException("Unable to get idref for node: " + item);
			}

			result.add(idref);
		}

		return result;
	}

	public List<String> getXHTMLSpineIdentifiers() throws EPUBException {
		List<String> spine = getSpineIdentifiers();
		List<String> xhtmlSpine = new ArrayList<String>();

		for (String id : spine) {
			OPFManifestItem opfMainfestItem = getManifestItem(id);

			// Every spine id must exist in the manifest; a missing one throws instead of being
			// skipped.
			if (opfMainfestItem == null) {
				throw new EPUBException("Book manifest file has a <spine><itemref idref=\"" + id
						+ "\"> but no matching <manifest><item id=\"" + id + "\">");
			}

			if (opfMainfestItem.isXHTML()) {
				xhtmlSpine.add(id);
			}
		}

		return xhtmlSpine;
	}

	/**
	 * Gets the table of conents item, either the ePub3 nav document or the ePub2 NCX referenced by the spine.
	 * 
	 * @return the table of conents item.
	 */
	public OPFManifestItem getTableOfConentsItem() {
		// Get the table of contents item id.
		//
		String tocId = getTableOfConentsId();

		if (tocId == null) {
			return null;
		}

		// Find the item in the manifest which has that id.
		//
		OPFManifestItem tocItem = getManifestItem(tocId);

		// A TOC id that the manifest does not hold is treated as a broken package and throws
		// instead of returning null.
		if (tocItem == null) {
			throw new IllegalStateException("Table of contents with id '" + tocId
					+ "' referenced by spine but not present in manifest.");
		}

		return tocItem;
	}

	/**
	 * Sets the table of contents item. If there is no spine element, the method returns without doing anything.
	 * 
	 * @param item
	 *            the new table of contents item
	 */
	private void setTableOfContentsItem(OPFManifestItem item) {
		Element spine = getSpineElement();

		if (spine == null) {
			return;
		}

		// Set the spine's "toc" attribute to the item id.
		//
		spine.setAttribute("toc", item.getId());
	}

	public Element getSpineElement() {
		return (Element) xpathFactory.selectSingleNode("/opf:package/opf:spine", getDocument());
	}

	/**
	 * Returns the ID of ePub3 Table of Contents OR if not present the ID of a ePub2 NCX document.
	 * 
	 * @return the id of the table of contents item.
	 */
	public String getTableOfConentsId() {
		// The EPUB 3 nav document is preferred; the spine's toc attribute is consulted only when
		// there is none.
		String toc = getXHTMLNavId();
		if (toc == null) {
			toc = getNCXNavId();
		}
		return toc;
	}

	/**
	 * Returns the ID of ePub3 Table of Contents OR null if not present.
	 * 
	 * @return the id of the table of contents item.
	 */
	public String getXHTMLNavId() {
		// contains() is a substring test on the whole properties value, so any property that has
		// "nav" inside it also matches; the first such item is used.
		Attribute tocAttribute = (Attribute) xpathFactory.selectSingleNode(
				"/opf:package/opf:manifest/opf:item[contains(@properties,'nav')]/@id", getDocument());

		if (tocAttribute == null) {
			return null;
		}

		return tocAttribute.getValue();
	}

	/**
	 * Returns the ID of a ePub2 NCX document OR null if not present.
	 * 
	 * @return the id of the table of contents item.
	 */
	public String getNCXNavId() {
		Attribute tocAttribute = (Attribute) xpathFactory.selectSingleNode("/opf:package/opf:spine/@toc", getDocument());

		if (tocAttribute == null) {
			return null;
		}

		return tocAttribute.getValue();
	}

	/**
	 * Unlike the method without arguments, this looks only at the requested kind and never falls
	 * back to the other.
	 */
	public OPFManifestItem getTableOfConentsItem(NavDocumentBuilder.NavType type) {
		String tocId = null;
		switch (type) {
		case NCX:
			tocId = getNCXNavId();
			break;
		case XHTML:
			tocId = getXHTMLNavId();
			break;
		}
		if (tocId == null) {
			return null;
		}
		OPFManifestItem tocItem = getManifestItem(tocId);

		if (tocItem == null) {
			throw new IllegalStateException("Table of contents with id '" + tocId
					+ "' referenced but not present in manifest.");
		}

		return tocItem;
	}

	/**
	 * Gets the version. If there is no version attribute, then returns null.
	 *
	 * @return the version.
	 */
	public String getVersion() {
		// /opf:package/@version
		//
		Attribute versionAttribute = (Attribute) xpathFactory.selectSingleNode("/opf:package/@version", getDocument());

		if (versionAttribute == null) {
			return null;
		}

		return versionAttribute.getValue();
	}

	/**
	 * Detatches the ibooks:version meta element, if present.
	 */
	public void detatchVersionElement() {
		// This uses the literal "ibooks:" prefix rather than the declared one, so a version meta
		// under some other prefix name is kept.
		Element versionElem = getMetaElement("ibooks:version");
		if (versionElem != null) {
			versionElem.detach();
		}
	}

	/**
	 * Gets the page map item.
	 * 
	 * @return the page map item represents the page where appropriate. Returns null if no page map is available.
	 */
	public OPFManifestItem getPageMap() {
		Element spine = getSpineElement();
		// This needs a spine element; without one a NullPointerException is thrown here, unlike
		// setTableOfContentsItem, which checks for it.
		String map = spine.getAttributeValue("page-map");

		// An empty page-map attribute is treated the same as a missing one.
		if ((map == null) || (map.length() < 1)) {
			return null;
		}

		return getManifestItem(map);
	}

	/**
	 * Gets the page progression direction.
	 * 
	 * @return the page progression direction.
	 */
	public String getPageProgressionDirection() {
		// This also needs a spine element; a missing attribute returns null.
		Element spine = getSpineElement();
		return spine.getAttributeValue("page-progression-direction");
	}

	/**
	 * Gets all manifest items.
	 *
	 * @return the all manifest items
	 */
	@SuppressWarnings("unchecked")
	public List<OPFManifestItem> getAllManifestItems() {
		List<OPFManifestItem> result = new ArrayList<OPFManifestItem>();

		// Each item is wrapped in a new OPFManifestItem that refers to the live element, so
		// changes made through it change this document.
		List<Element> nodes = xpathFactory.selectNodes("/opf:package/opf:manifest/opf:item", getDocument());

		for (Element element : nodes) {
			OPFManifestItem manifestItem = new OPFManifestItem(this, element);

			result.add(manifestItem);
		}

		return result;
	}
	
	/**
	 * For each href to a local file, checks whether its decoded path is normalized
	 * and, if so, whether the file exists on disk.
	 * 
	 * @param opfFile the opf file
	 * @return a list of decoded paths that are not in normalized form, or that are
	 * normalized but do not exist on disk.
	 */
	public List<String> getLocalManifestItemsUrisWithPotentialNormalizationProblems(File opfFile) {
		List<String> result = new ArrayList<String>();
		for (OPFManifestItem item: getLocalManifestItems()) {
			String decodedPath = FileUtilities.decodeURIPath(item.getHref());
			// is the path normalized?
			if (Normalizer.isNormalized(decodedPath, Normalizer.Form.NFC) &&
					Normalizer.isNormalized(decodedPath, Normalizer.Form.NFD)) {
				File referencedFile = new File(opfFile.getParentFile(), decodedPath);
				if (!referencedFile.exists()) {
					result.add(decodedPath);
				}
			} else {				
				// Paths that normalization would change are reported without checking the disk,
				// because the file name on disk may use the other form.
				result.add(decodedPath);
			}
		}
		return result;
	}
	
	public List<String> getLocalManifestItemsUrisWithNonFileTargets(File opfFile) {
		List<String> result = new ArrayList<String>();
		for (OPFManifestItem item: getLocalManifestItems()) {
			String decodedPath = FileUtilities.decodeURIPath(item.getHref());
			File referencedFile = new File(opfFile.getParentFile(), decodedPath);
			// isFile() is false both for a missing path and for a directory, so both are reported.
			if (!referencedFile.isFile()) {				
				result.add(decodedPath);
			}
		}
		return result;
	}

	/**
	 * Gets all local manifest items.
	 *
	 * @return the local manifest items
	 */
	@SuppressWarnings("unchecked")
	public List<OPFManifestItem> getLocalManifestItems() {
		List<OPFManifestItem> result = new ArrayList<OPFManifestItem>();

		List<Element> nodes = xpathFactory.selectNodes("/opf:package/opf:manifest/opf:item", getDocument());

		for (Element element : nodes) {
			OPFManifestItem manifestItem = new OPFManifestItem(this, element);

			if (isLocalFileHref(manifestItem.getHref())) {
				result.add(manifestItem);
			}
		}

		return result;
	}

	/**
	 * Gets all remote manifest items.
	 *
	 * @return the remote manifest items
	 */
	@SuppressWarnings("unchecked")
	public List<OPFManifestItem> getRemoteManifestItems() {
		List<OPFManifestItem> result = new ArrayList<OPFManifestItem>();

		List<Element> nodes = xpathFactory.selectNodes("/opf:package/opf:manifest/opf:item", getDocument());

		for (Element element : nodes) {
			OPFManifestItem manifestItem = new OPFManifestItem(this, element);

			if (!isLocalFileHref(manifestItem.getHref())) {
				result.add(manifestItem);
			}
		}

		return result;
	}

	// Returns true if the href is a local file, or returns false if it for example
	// starts with "http://".
	//
	private static final Pattern URI_PATTERN = Pattern.compile("\\w+?://", Pattern.CASE_INSENSITIVE);

	/**
	 * A null href is treated as not local, so items without an href show up in
	 * getRemoteManifestItems and never in getLocalManifestItems.
	 */
	private static boolean isLocalFileHref(String href) {
		if (href == null) {
			return false;
		}

		// The pattern is searched anywhere in the href, not only at its start, so a "://" in the
		// middle of a path also makes it count as having a scheme.
		Matcher matcher = URI_PATTERN.matcher(href);

		if (matcher.find()) {
			// href contains some kind of protocol including file, http, ftp, etc, or any other unknown
			// protocol. Only "file://" counts as local.
			//
			String s = matcher.group(0);
			return s.equals("file://");
		} else {
			// href has no protocol, so it is a local path.
			// For example: /test/readme.txt
			//
			return true;
		}
	}

	/**
	 * Gets the manifest item.
	 *
	 * @param id
	 *            the id
	 * @return the manifest item
	 */
	public OPFManifestItem getManifestItem(String id) {
		Element element = (Element) xpathFactory.selectSingleNode("/opf:package/opf:manifest/opf:item[@id='"
				+ XMLUtilities.xpathEscape(id) + "']", getDocument());

		if (element == null) {
			return null;
		}

		return new OPFManifestItem(this, element);
	}

	/**
	 * Gets the manifest item.
	 *
	 * @param gItem
	 *            the gItem
	 * @return the manifest item
	 */
	public OPFManifestItem getManifestItem(GuideItem gItem) {

		String gURI = gItem.getURI();

		if (gURI == null)
			return null;

		// Any fragment is cut off because manifest hrefs name whole files; "ch1.xhtml#p3" becomes
		// "ch1.xhtml".
		if (gURI.contains("#"))
			gURI = gURI.substring(0, gURI.indexOf("#"));

		String navId = getXHTMLNavId();
		// Without a nav document the guide URI is matched against manifest hrefs as it is,
		// relative to the OPF.
		if (navId == null) {// using NCX.
			return getManifestItemByHref(gURI);
		}
		OPFManifestItem navItem = getManifestItem(navId);

		String navURI = navItem.getHref();

		// With a nav document the guide URI is taken as relative to the nav document's folder: nav
		// "nav/toc.xhtml" and guide "../text/a.xhtml" give "text/a.xhtml".
		navURI = FilenameUtils.getPath(navURI);// directory of the nav document
		String filename = FilenameUtils.concat(navURI, gURI);

		// FilenameUtils.concat gives null when the relative path climbs above the root, and that
		// is returned as no match.
		if (filename == null) {
			return null;
		}

		return getManifestItemByHref(filename);
	}

	/**
	 * Gets the manifest item by href.
	 *
	 * @param href
	 *            the href
	 * @return the manifest item
	 */
	public OPFManifestItem getManifestItemByHref(String href) {
		String xpathString;

		// A single quote cannot sit inside a single-quoted XPath literal, so such hrefs are
		// wrapped in double quotes instead.
		if (href.contains("'")) {
			xpathString = "/opf:package/opf:manifest/opf:item[@href=\"" + href + "\"]";
		} else {
			xpathString = "/opf:package/opf:manifest/opf:item[@href='" + XMLUtilities.xpathEscape(href) + "']";
		}

		Element element = (Element) xpathFactory.selectSingleNode(xpathString, getDocument());

		if (element == null) {
			return null;
		}

		return new OPFManifestItem(this, element);
	}

	/**
	 * Resolves the CFI to a manifest item, if any.
	 * 
	 * @param cfi
	 *            the Canonical Fragment Identifier that must be resolved to a manifest item.
	 * @return the manifest item, or null if the CFI does not resolve to a spine itemref.
	 */

	public OPFManifestItem getManifestItem(CFI cfi) {
		if (cfi == null) {
			// A null CFI is rejected up front instead of resolving to null.
			throw new IllegalArgumentException("Parameter cfi cannot be null.");
		}

		Element element = cfi.resolveToElement(document.getRootElement());

		// Only a CFI that lands on a spine itemref maps to a manifest item; any other target gives
		// null.
		if ((element == null) || (!"itemref".equals(element.getName()))) {
			return null; // Not resolved to a spine itemref.
		}

		// The idref points to the manifest item.
		//
		return getManifestItem(element.getAttributeValue("idref"));
	}

	/**
	 * Gets the hrefs from the link elements in the metadata of the OPF
	 * 
	 * @return the hrefs from the link elements
	 */
	@SuppressWarnings("unchecked")
	public List<String> getMetadataLinksHrefs() {
		List<String> result = new ArrayList<String>();

		List<Element> references = xpathFactory.selectNodes("/opf:package/opf:metadata/opf:link", getDocument());

		for (Element reference : references) {
			String href = reference.getAttributeValue("href");

			result.add(href);
		}

		return result;
	}

	/**
	 * Gets the manifest items, if any, that have the specified property, such as "cover-image", "nav" or "scripted".
	 * 
	 * @param property
	 *            the specified property.
	 * @return the manifest items with the specified property, or an empty list if there are none.
	 */
	@SuppressWarnings("unchecked")
	public List<OPFManifestItem> getManifestItemsByProperty(String property) {
		List<OPFManifestItem> result = new ArrayList<OPFManifestItem>();

		// This is a substring match, so asking for "cover" also returns items whose properties
		// hold "cover-image".
		List<Element> nodes = xpathFactory.selectNodes("/opf:package/opf:manifest/opf:item[contains(@properties,'"
				+ XMLUtilities.xpathEscape(property) + "')]", getDocument());

		for (Element element : nodes) {
			result.add(new OPFManifestItem(this, element));
		}

		return result;
	}

	/**
	 * Gets the manifest items, if any, that have the specified media type. Media type, for instance, can be any valid
	 * MIME content type including "text/css", "image/jpeg", "image/tiff", or any other media type in the EPUB
	 * specification.
	 * 
	 * @param mediaType
	 *            the media type specification such as the MIME content type.
	 * @return the manifest items with the specified media, or an empty list if there are none.
	 */
	@SuppressWarnings("unchecked")
	public List<OPFManifestItem> getManifestItemsByMediaType(String mediaType) {
		List<OPFManifestItem> result = new ArrayList<OPFManifestItem>();

		// This is a substring match as well, so "image/" returns every image type.
		List<Element> nodes = xpathFactory.selectNodes("/opf:package/opf:manifest/opf:item[contains(@media-type,'"
				+ XMLUtilities.xpathEscape(mediaType) + "')]", getDocument());

		for (Element element : nodes) {
			result.add(new OPFManifestItem(this, element));
		}

		return result;
	}

	/**
	 * Gets the spine item.
	 * 
	 * @param id
	 *            the id
	 * @return the spine item
	 */
	public OPFSpineItem getSpineItem(String id) {
		Element element = (Element) xpathFactory.selectSingleNode("/opf:package/opf:spine/opf:itemref[@idref='"
				+ XMLUtilities.xpathEscape(id) + "']", getDocument());

		if (element == null) {
			return null;
		}

		return new OPFSpineItem(this, element);
	}

	/**
	 * Returns the document.
	 * 
	 * @return the document
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * Delete manifest item.
	 *
	 * @param id
	 *            the id
	 */
	public void deleteManifestItem(String id) {
		// Both the manifest item and any spine itemref using the id are removed, so no spine entry
		// is left pointing at a missing item. Only the first itemref with that id is removed.
		OPFManifestItem manifestItem = getManifestItem(id);

		if (manifestItem != null) {
			Element element = manifestItem.getElement();
			element.detach();
		}

		OPFSpineItem spineItem = getSpineItem(id);

		if (spineItem != null) {
			Element element = spineItem.getElement();
			element.detach();
		}
	}

	/**
	 * Gets the first page href: the href of the first guide reference whose type is one of the preferred types.
	 * 
	 * @return the first page href
	 */
	@SuppressWarnings("unchecked")
	public String getFirstPageHref() {
		List<Element> references = xpathFactory.selectNodes("/opf:package/opf:guide/opf:reference", getDocument());

		for (Element reference : references) {
			String type = reference.getAttributeValue("type");
			String href = reference.getAttributeValue("href");

			// Guide references are checked in document order and the first one whose type is in
			// this list wins; the order of this list does not rank them.
			String[] preferedTypes = new String[] { "text", "start", "acknowledgements", "dedication", "foreword",
					"preface" };

			for (String preferedType : preferedTypes) {
				if (preferedType.equalsIgnoreCase(type)) {
					return href;
				}
			}
		}

		return null;
	}

	/**
	 * Gets the guide.
	 * 
	 * @return the guide
	 */
	public EPUBGuide getGuide() {
		// The guide is built once on first use and cached for the life of this object.
		if (guide == null) {
			guide = new OPFGuide(getDocument());
		}

		return guide;
		
	}

	/**
	 * Gets the manifest item with fallback id.
	 *
	 * @param id
	 *            the id
	 * @return the manifest item
	 */
	public OPFManifestItem getManifestItemWithFallback(String id) {
		Element element = (Element) xpathFactory.selectSingleNode("/opf:package/opf:manifest/opf:item[@fallback='"
				+ XMLUtilities.xpathEscape(id) + "']", getDocument());

		if (element == null) {
			return null;
		}

		return new OPFManifestItem(this, element);
	}

	/**
	 * Gets the manifest item with fallback-style id.
	 *
	 * @param id
	 *            the id
	 * @return the manifest item
	 */
	public OPFManifestItem getManifestItemWithFallbackStyle(String id) {
		Element element = (Element) xpathFactory.selectSingleNode(
				"/opf:package/opf:manifest/opf:item[@fallback-style='" + XMLUtilities.xpathEscape(id) + "']",
				getDocument());

		if (element == null) {
			return null;
		}

		return new OPFManifestItem(this, element);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final OPFDocument other = (OPFDocument) obj;
		// Equality and the hash depend only on the wrapped document, so two wrappers of equal
		// documents are equal.
		if (this.document != other.document && (this.document == null || !this.document.equals(other.document))) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 17 * hash + (this.document != null ? this.document.hashCode() : 0);
		return hash;
	}

    /**
     * Returns true if the rendition:layout property is set to "pre-paginated".
     * <p>
     * If the property is not found or has an empty value, false is returned.
     * 
     * @returns true if the book is fixed layout.
     */
    public boolean isRenditionLayoutFixed() {
        // The comparison is exact and case-sensitive; surrounding whitespace in the text stops it
        // matching.
        return getMetaPropertyValue(RENDITION_LAYOUT)
                .map(value -> PRE_PAGINATED.equals(value))
                .orElse(false);
    }

    /**
     * Returns true if the rendition:spread property is set to "none".
     * <p>
     * If the property is not found or has an empty value, false is returned.
     * 
     * @returns true if the book's spread property is none.
     */
    public boolean isRenditionSpreadNone() {
        return getMetaPropertyValue(RENDITION_SPREAD)
                .map(value -> NONE.equals(value))
                .orElse(false);
    }

    /**
     * Returns true if the rendition:flow property is set to "scrolled-continuous".
     * 
     * @returns true if the book's rendition:flow property is scrolled-continuous.
     */
    public boolean isRenditionFlowScrolledContinuous() {
        return getMetaPropertyValue(RENDITION_FLOW) 
                .map(value -> SCROLLED_CONTINUOUS.equals(value))
                .orElse(false);
    }

    private Optional<String> getMetaPropertyValue(String property) {
        return Optional.ofNullable(getMetaElement(property))
                .map(Element::getText)
                .filter(text -> text != null && !text.isEmpty());
    }

    /*
     *  Correct "dangling" refines attributes
     *  Deletes any elements with a refines attribute that do not have a
     *  corresponding element with an id.
     */
	private void removeDanglingRefines() {
		// Only refines values of the form "#id" are checked; any other refines value is left
		// alone.
		List<?> refinesList = xpathFactory.selectNodes("//*[@refines and starts-with(@refines,'#')]", getDocument());
		for (Object refines: refinesList) {
			if (refines instanceof Element) {
				Element refinesElement = (Element)refines;
				// substring(1) drops the leading '#' that the XPath filter guarantees, leaving the
				// id to look up anywhere in the document.
				String refinesValue = refinesElement.getAttribute("refines").getValue().substring(1);
				List<?> targetList = xpathFactory.selectNodes("//*[@id='" + XMLUtilities.xpathEscape(refinesValue) + "']", getDocument());
				// An element is detached only when no element in the whole document carries the
				// referenced id, not just elements in the metadata.
				if (null == targetList || targetList.size() == 0) {
					refinesElement.detach();
				}
			}
		}
	}

	protected Element getMetadataElement() {
		return (Element) xpathFactory.selectSingleNode("/opf:package/opf:metadata", getDocument());
	}

	public String getMetadataXml() {
		XMLOutputter outputter = new XMLOutputter();
		// The compact format trims whitespace, so the result is not a byte-for-byte copy of the
		// source.
		outputter.setFormat(Format.getCompactFormat());
		
		return outputter.outputString(getMetadataElement());
	}

	public String getCreatorOrGenerator() {
		// The first book producer wins over a generator meta element.
		if(getBookProducers().size() > 0) {
			return getBookProducers().iterator().next();
		}
		//Support for book producers that follow the generator convention such as
		//ibooks-reflowable-import-wpd <meta name="generator" content="ibooks-reflowable-import-wpd"/>
		Element generatorElement = getMetaElementByName("generator");
		if( generatorElement != null) {
			return generatorElement.getAttributeValue("content");
		}
		return null;
	}
	
	public void detachiTunesArtworkManifestItem(File ePubFolder, File opfFile) {
		File iTunesArtworkAtRoot = new File(ePubFolder, "iTunesArtwork");
		List<OPFManifestItem> manifestItems = getLocalManifestItems();
		for (OPFManifestItem item : manifestItems) {
			String href = item.getHref();
            if (href == null) {
                continue;
            }
            File referencedFile = new File(opfFile.getParentFile(), FileUtilities.decodeURIPath(href));
            // Canonical paths are compared so that hrefs with "..", "." or links still match the
            // iTunesArtwork file at the package root.
            try {
                String iTunesArtworkAtRootCanonicalPath = iTunesArtworkAtRoot.getCanonicalPath();
                String referencedFileCanonicalPath = referencedFile.getCanonicalPath();
                if (iTunesArtworkAtRootCanonicalPath.equals(referencedFileCanonicalPath)) {
                    // Only the manifest entry is detached; the file on disk is left alone.
                    item.getElement().detach();
                    logger.debug("DETACH_MANIFEST_ITEM_WITH_ITUNESARTWORK_HREF");
                }
            } catch (IOException e) {
                // A failure to resolve one path is logged and skipped; the remaining items are
                // still checked.
                logger.error("CANNOT_GET_CANONICAL_PATH", e);
            }
		}
	}
}
