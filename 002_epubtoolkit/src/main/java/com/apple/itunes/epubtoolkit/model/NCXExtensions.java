/*
 * Reads the property-list XML file that the NCX document names, resolving it against the OPF
 * directory, into one record per navPoint id plus a few book-wide values and page and heading
 * totals. All the work happens in the constructor: load the file, collect the NCX navPoint ids,
 * walk the root dict and its navMap dict, then sum the per-entry counts. Problems become entries
 * in a shared error list rather than exceptions. When validateContents is false, only failures to
 * find or parse the file are recorded, and malformed structure or values are silently skipped.
 */
package com.apple.itunes.epubtoolkit.model;

import com.apple.itunes.epubtoolkit.EPUBException;
import com.apple.itunes.epubtoolkit.EPUBInfoError;
import com.apple.itunes.epubtoolkit.EPUBInfoErrorEnum;
import com.apple.itunes.epubtoolkit.util.XMLUtilities;
import com.apple.itunes.epubtoolkit.util.XPathFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.IllegalAddException;
import org.jdom2.IllegalDataException;
import org.jdom2.IllegalNameException;
import org.jdom2.IllegalTargetException;
import org.jdom2.JDOMException;

public class NCXExtensions {

	/**
	 * Gates every error added after the file is loaded; errors from locating or parsing the file
	 * are recorded regardless.
	 */
	private final boolean validateContents;	// flag for validating content together with structure


	// Information and attributes about this NCX Extensions file

	private final List<EPUBInfoError> errorList = new ArrayList<EPUBInfoError>();			// list of errors for report output

	/**
	 * The extensions file name is resolved against this directory, while thumbnail paths are
	 * resolved against its parent.
	 */
	private final File baseDir;			// base directory of the EPUB package (directory with OPF document)
	private final String extensionsFileName;		// file name as specified in OPF document

	/**
	 * Null when the name was blank, the file was absent or parsing failed; the constructor then
	 * skips all parsing, so every parsed value stays null and every collection stays empty.
	 */
	private final Document ncxExtensionsDocument;	// the Document containing the NCXExtensions file contents

	/**
	 * Filled before the plist is walked, because processNavMap checks each of these ids against
	 * the navMap keys.
	 */
	private final List<Attribute> navPointIdAttributes = new ArrayList<Attribute>();	// list of id attributes within the navMap

	// NavMapEntry is for each Nav Point entry
	public static class NavMapEntry {

		private final String key;				// map key (in NavPoint XML this is the "id" attribute of the <navPoint> element that this Extension record applies to
		/**
		 * Each property stays null when its key is absent from the entry's dict or its value fails
		 * the checks in the matching process method.
		 */
		private String sectionIdentifier;
		private String displayNumberFormat;
		private Integer displayStartPageNumber;
		private Boolean includeInTOC;

		private Integer numberOfPages;
		private Integer numberOfTOCHeadings;

		/**
		 * Paths are appended in document order and are kept even when the file they name does not
		 * exist.
		 */
		private List<String> tinyThumbs = new ArrayList<String>();
		private List<String> largerThumbs = new ArrayList<String>();


		/**
		 * There are no setters; the outer class's process methods assign these fields directly.
		 */
		public NavMapEntry(final String key) {
			this.key = key;
		}


		public String getKey() {
			return key;
		}

		public String getSectionIdentifier() {
			return sectionIdentifier;
		}

		public String getDisplayNumberFormat() {
			return displayNumberFormat;
		}

		public Integer getDisplayStartPageNumber() {
			return displayStartPageNumber;
		}

		public Boolean getIncludeInTOC() {
			return includeInTOC;
		}

		public Integer getNumberOfPages() {
			return numberOfPages;
		}

		public Integer getNumberOfTOCHeadings() {
			return numberOfTOCHeadings;
		}

		public List<String> getTinyThumbs() {
			return tinyThumbs;
		}

		public List<String> getLargerThumbs() {
			return largerThumbs;
		}

	}

	// Parsed values from PLIST file
	private String ibooksCurrentVersion;
	private String ibooksRequiredVersion;
	/**
	 * Like the two version strings, this is the trimmed text of whatever element follows the key,
	 * whatever that element's type.
	 */
	private String tocHeaderImage;
	/**
	 * Derived from an element name, not its text, so it is TRUE only for an element named true (in
	 * any case) and null when the key is absent.
	 */
	private Boolean showPageNumbers;

	private final LinkedHashMap<String, NavMapEntry> navMap = new LinkedHashMap<String, NavMapEntry>();	// map keyed by navPoint id and containing navMapEntry records


	// Summary values
	private long numberOfPagesTotal = 0;
	/**
	 * Both totals stay 0 when the document could not be loaded or the navMap was missing or
	 * invalid.
	 */
	private long numberOfTOCHeadingsTotal = 0;



	/**
	 * Constructor
	 *
	 * @param model valid EPUB model object
	 * @param ncxDocument parsed NCX document
	 * @param validateContents validates the contents relative to other parts of the document
	 * @throws EPUBException
	 */
	public NCXExtensions(final EPUBModel model, final NCXDocument ncxDocument, final boolean validateContents) throws EPUBException {


		// Verify and store values from the NCXExtensions

		this.validateContents = validateContents;

		// getParentFile returns null when the OPF path has no parent component, and File(null,
		// name) then resolves against the working directory.
		baseDir = model.getOPFFile().getParentFile();

		// get NCX Extensions file name from NCX document
		extensionsFileName = ncxDocument.getNCXAdditions();
		ncxExtensionsDocument = getNCXExtensionsDocument(baseDir, extensionsFileName);
		// The order matters: the ids must exist before processPlist validates navMap keys, and the
		// totals can only be summed once navMap is filled.
		if (ncxExtensionsDocument != null) {

			// populate navPoint id attributes
			populateNavPointIdAttributes(ncxDocument);

			processPlist();

			// Compute the summary information for the Summary to output
			computeSummaryAttributes();

		}

	}

	// returns XML Document for the NCX Extensions file
	private Document getNCXExtensionsDocument(final File baseDir, final String extensionsFileName) {
		// A name made only of whitespace counts as unspecified, the same as null or empty.
		if ((extensionsFileName == null) || (extensionsFileName.trim().length() == 0)) {
			EPUBInfoError error = new EPUBInfoError(EPUBInfoErrorEnum.NO_NCX_EXTENSIONS_DOCUMENT_SPECIFIED, extensionsFileName, "No NCX Extensions Document specified");
			errorList.add(error);
			return null;
		} else {
			// Create a File object for the NCX Extensions file
			File ncxExtensionsFile = new File(baseDir, extensionsFileName);

			// The name may contain subdirectories; for example, "toc/ext.plist" is looked up under
			// baseDir/toc.
			if (!ncxExtensionsFile.exists()) {
				EPUBInfoError error = new EPUBInfoError(EPUBInfoErrorEnum.NO_NCX_EXTENSIONS_DOCUMENT_FILE, extensionsFileName, "No NCX Extensions file found at:" + extensionsFileName);
				errorList.add(error);
				return null;
			} else {
				// Use the parser to build the Document
				try {
					// The specific JDOM runtime exceptions are caught before the broad Exception
					// clause because Java rejects a catch of a subtype placed after its supertype.
					return XMLUtilities.createDocument(ncxExtensionsFile);
				} catch (IllegalAddException e) {
					EPUBInfoError error = new EPUBInfoError(EPUBInfoErrorEnum.ILLEGAL_RUNTIME_EXCEPTION_IN_PARSING_XML, extensionsFileName, e.getMessage());
					errorList.add(error);
					return null;
				} catch (IllegalDataException e) {
					EPUBInfoError error = new EPUBInfoError(EPUBInfoErrorEnum.ILLEGAL_RUNTIME_EXCEPTION_IN_PARSING_XML, extensionsFileName, e.getMessage());
					errorList.add(error);
					return null;
				} catch (IllegalNameException e) {
					EPUBInfoError error = new EPUBInfoError(EPUBInfoErrorEnum.ILLEGAL_RUNTIME_EXCEPTION_IN_PARSING_XML, extensionsFileName, e.getMessage());
					errorList.add(error);
					return null;
				} catch (IllegalTargetException e) {
					EPUBInfoError error = new EPUBInfoError(EPUBInfoErrorEnum.ILLEGAL_RUNTIME_EXCEPTION_IN_PARSING_XML, extensionsFileName, e.getMessage());
					errorList.add(error);
					return null;
				} catch (JDOMException e) {
					EPUBInfoError error = new EPUBInfoError(EPUBInfoErrorEnum.JDOM_EXCEPTION_IN_PARSING_XML, extensionsFileName, e.getMessage());
					errorList.add(error);
					return null;
				} catch (IOException e) {
					EPUBInfoError error = new EPUBInfoError(EPUBInfoErrorEnum.IO_EXCEPTION_IN_PARSING_XML, extensionsFileName, e.getMessage());
					errorList.add(error);
					return null;
				} catch (Exception e) {
					// Anything not matched above, such as another RuntimeException, ends up here
					// with a fixed message instead of the exception's own message.
					EPUBInfoError error = new EPUBInfoError(EPUBInfoErrorEnum.CANNOT_CREATE_DOC_FOR_NCX_EXTENSIONS, extensionsFileName, "Cannot create Document for this Content XHTML");
					errorList.add(error);
					return null;
				}

			}
		}
	}


	// populate the attribute list with id attributes
	private void populateNavPointIdAttributes(final NCXDocument ncxDocument) {

		final XPathFactory ncxDocumentXPathFactory = new XPathFactory();
		// Only navPoints in this namespace match, so an NCX written with no namespace or a
		// different one contributes no ids.
		ncxDocumentXPathFactory.addNamespace("ncx", "http://www.daisy.org/z3986/2005/ncx/");

		// The leading "//" makes nested navPoints count as well, so each sub-entry also needs its
		// own extension record when validating.
		navPointIdAttributes.addAll(ncxDocumentXPathFactory.selectNodes("//ncx:navPoint/@id", ncxDocument.getDocument()));
	}


	@SuppressWarnings("unchecked")
	private void processPlist() {
		//find the top level dict element
		final Element rootElement = ncxExtensionsDocument.getRootElement();

		// getChildren(name) matches only direct children with no namespace, so a dict nested
		// deeper or in a namespace is not found.
		final List<Element> rootDictionaryElements = rootElement.getChildren("dict");
		if (rootDictionaryElements.isEmpty()) {

			if (validateContents) {
				errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.INVALID_NCX_EXTENSIONS_STRUCTURE, extensionsFileName, "No <dict> element found in NCX Extensions document"));
			}
			return;

		} else if (rootDictionaryElements.size() > 1) {

			if (validateContents) {
				errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.INVALID_NCX_EXTENSIONS_STRUCTURE, extensionsFileName, "Multiple <dict> elements found in NCX Extensions document"));
			}
			return;

		} else {

			final Element rootDictionaryElement = rootDictionaryElements.get(0);

			// If a key appears twice, the later value wins and the key keeps its first position in
			// the map.
			final LinkedHashMap<String, Element> rootDictionary = convertToDictionary(rootDictionaryElement);

			if (rootDictionary.isEmpty()) {

				if (validateContents) {
					errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.INVALID_NCX_EXTENSIONS_STRUCTURE, extensionsFileName, "Empty <dict> element found in NCX Extensions document"));
				}
				return;

			} else {

				// A missing key yields null instead of an exception, because getElementTextTrim
				// passes null through.
				this.ibooksCurrentVersion = getElementTextTrim(rootDictionary.get("ibooks:currentVersion"));

				this.ibooksRequiredVersion = getElementTextTrim(rootDictionary.get("ibooks:requiredVersion"));

				this.tocHeaderImage = getElementTextTrim(rootDictionary.get("tocHeaderImage"));

				// For example, <key>showPageNumbers</key><false/> gives FALSE, and a following
				// <string>true</string> also gives FALSE, because only the element name "string"
				// is examined.
				this.showPageNumbers = getBooleanFromElementName(rootDictionary.get("showPageNumbers"));

				final Element navMapElement = rootDictionary.get("navMap");
				if (navMapElement == null) {
					if (validateContents) {
						errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.INVALID_NCX_EXTENSIONS_STRUCTURE, extensionsFileName, "No <navMap> element found in <dict> element in NCX Extensions document"));
					}
					return;
				} else {

					processNavMap(navMapElement);
				}
			}

		}

	}


	// process the <navMap> element in the PList
	private void processNavMap(final Element navMapElement) {

		// The value paired with the navMap key must itself be a dict; any other element type ends
		// processing with nothing parsed.
		if (!navMapElement.getName().equals("dict")) {
			if (validateContents) {
				errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.INVALID_NCX_EXTENSIONS_STRUCTURE, extensionsFileName, "No <dict> element found for <navMap> element in NCX Extensions document"));
			}
			return;
		}

		final LinkedHashMap<String, Element> navDictionary = convertToDictionary(navMapElement);

		// validateContents: flag NavPoint IDs not having Extension entry
		if (validateContents) {
			// Only the NCX side is checked: each navPoint id without an entry produces one error
			// (a repeated id produces one per occurrence), while entries with no matching navPoint
			// are not reported.
			for (Attribute navPointIdAttribute : navPointIdAttributes) {
				String idValue = navPointIdAttribute.getValue();
				if (!navDictionary.containsKey(idValue)) {
					errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.NO_NCX_EXTENSION_FOUND_FOR_NAVPOINT, extensionsFileName, "No NCX Extension found for NavPoint id=" + idValue));
				}
			}
		}

		// process the Navigation entries
		for (final Map.Entry<String, Element> navEntry : navDictionary.entrySet()) {
			// The dictionary is a LinkedHashMap, so entries are handled and stored in navMap in
			// document order.
			processNavEntry(navEntry);
		}

	}


	// process a <dict> for each navMap entry
	private void processNavEntry(final Map.Entry<String, Element> navElementEntry) {

		final String navKey = navElementEntry.getKey();
		final Element navElement = navElementEntry.getValue();

		// A non-dict value is skipped and never added to navMap, so it contributes nothing to the
		// totals.
		if (!navElement.getName().equals("dict")) {
			if (validateContents) {
				errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.INVALID_NCX_EXTENSIONS_STRUCTURE, extensionsFileName, "No <dict> element found for <navMap> key " + navKey + " in NCX Extensions document"));
			}
			return;
		}

		final NavMapEntry navMapEntry = new NavMapEntry(navKey);
		// The entry is stored before its values are parsed, so it stays in navMap with null fields
		// even if every value is rejected.
		navMap.put(navKey, navMapEntry);

		// Keys that match none of the branches below are ignored without any error.
		final LinkedHashMap<String, Element> dictionary = convertToDictionary(navElement);

		// process elements under this <dict>
		for (final Map.Entry<String, Element> dictionaryEntry : dictionary.entrySet()) {

			// key (sectionIdentifier)
			if (dictionaryEntry.getKey().equals("sectionIdentifier")) {

				processSectionIdentifier(navMapEntry, dictionaryEntry.getValue());

			} else

			// key (displayNumberFormat)
			if (dictionaryEntry.getKey().equals("displayNumberFormat")) {

				processDisplayNumberFormat(navMapEntry, dictionaryEntry.getValue());

			} else

			// key (displayStartPageNumber)
			if (dictionaryEntry.getKey().equals("displayStartPageNumber")) {

				processDisplayStartPageNumber(navMapEntry, dictionaryEntry.getValue());

			} else

			// key (includeInTOC)
			if (dictionaryEntry.getKey().equals("includeInTOC")) {

				processIncludeInTOC(navMapEntry, dictionaryEntry.getValue());

			} else

			// key (numberOfPages)
			if (dictionaryEntry.getKey().equals("numberOfPages")) {

				processNumberOfPages(navMapEntry, dictionaryEntry.getValue());

			} else

			// key (numberOfTOCHeadings)
			if (dictionaryEntry.getKey().equals("numberOfTOCHeadings")) {

				processNumberOfTOCHeadings(navMapEntry, dictionaryEntry.getValue());

			} else

			// key (tinyThumbs)
			if (dictionaryEntry.getKey().equals("tinyThumbs")) {

				processTinyThumbs(navMapEntry, dictionaryEntry.getValue());

			} else

			// key (largerThumbs)
			if (dictionaryEntry.getKey().equals("largerThumbs")) {

				processLargerThumbs(navMapEntry, dictionaryEntry.getValue());

			}

		}

	}


	// Stores the sectionIdentifier (content not checked)
	private void processSectionIdentifier(final NavMapEntry navMapEntry, final Element element) {
		// Any element type is accepted; for example, <integer>5</integer> gives the string "5".
		navMapEntry.sectionIdentifier = element.getTextTrim();
	}


	private void processDisplayNumberFormat(final NavMapEntry navMapEntry, final Element element) {
		if (element.getName().equals("string")) {
			// The trimmed text is stored as it is; its value is never checked against any set of
			// formats.
			navMapEntry.displayNumberFormat = element.getTextTrim();

		} else if (validateContents) {
			errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.NCX_EXTENSIONS_INVALID_NAV_POINT_ENTRY, extensionsFileName, "displayNumberFormat for key " + navMapEntry.getKey() + " is invalid: " + element.getTextTrim()));
		}
	}


	private void processDisplayStartPageNumber(final NavMapEntry navMapEntry, final Element element) {
		// The pattern allows only ASCII digits, so "-3" and "+3" are rejected while "007" becomes
		// 7. A digit string above Integer.MAX_VALUE still passes the pattern, and Integer.valueOf
		// then throws NumberFormatException, which nothing here catches.
		if (element.getName().equals("integer") && element.getTextTrim().matches("\\d+")) {
			navMapEntry.displayStartPageNumber = getIntegerFromElementText(element);

		} else if (validateContents) {
			errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.NCX_EXTENSIONS_INVALID_NAV_POINT_ENTRY, extensionsFileName, "displayStartPageNumber for key " + navMapEntry.getKey() + " is invalid: " + element.getTextTrim()));
		}
	}


	private void processIncludeInTOC(final NavMapEntry navMapEntry, final Element element) {
		// For example, <true/> gives TRUE and <false/> gives FALSE, but <string>yes</string> also
		// gives FALSE, because the element's text is ignored.
		navMapEntry.includeInTOC = getBooleanFromElementName(element);
	}


	private void processNumberOfPages(final NavMapEntry navMapEntry, final Element element) {
		if (element.getName().equals("integer") && element.getTextTrim().matches("\\d+")) {
			// The value is validated the same way as displayStartPageNumber, and only values that
			// pass are counted in numberOfPagesTotal.
			navMapEntry.numberOfPages = getIntegerFromElementText(element);

		} else if (validateContents) {
			errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.NCX_EXTENSIONS_INVALID_NAV_POINT_ENTRY, extensionsFileName, "numberOfPages for key " + navMapEntry.getKey() + " is invalid: " + element.getTextTrim()));
		}
	}


	private void processNumberOfTOCHeadings(final NavMapEntry navMapEntry, final Element element) {
		if (element.getName().equals("integer") && element.getTextTrim().matches("\\d+")) {
			// Only a value that passes is counted in numberOfTOCHeadingsTotal; a rejected one
			// leaves the field null, and the summing step skips it.
			navMapEntry.numberOfTOCHeadings = getIntegerFromElementText(element);

		} else if (validateContents) {
			errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.NCX_EXTENSIONS_INVALID_NAV_POINT_ENTRY, extensionsFileName, "numberOfTOCHeadings for key " + navMapEntry.getKey() + " is invalid: " + element.getTextTrim()));
		}
	}


	private void processTinyThumbs(final NavMapEntry navMapEntry, final Element element) {
		if (element.getName().equals("array")) {
			// Only string children are read; any other child of the array is skipped without
			// error, and an empty array leaves the list empty.
			final List<Element> stringChildrenElements = element.getChildren("string");
			for (final Element stringChildElement : stringChildrenElements) {
				final String relativePath = stringChildElement.getTextTrim();
				navMapEntry.tinyThumbs.add(relativePath);

				// thumbnail paths are resolved against the parent of the base directory
				if (validateContents) {
					// If baseDir has no parent, getParentFile returns null and the path is
					// resolved against the working directory.
					final File file = new File(baseDir.getParentFile(), relativePath);
					if (!file.exists()) {
						errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.NCX_EXTENSIONS_INVALID_NAV_POINT_ENTRY, extensionsFileName, "tinyThumbs file for key " + navMapEntry.getKey() + " does not exist: " + relativePath));
					}
				}
			}

		} else if (validateContents) {
			errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.NCX_EXTENSIONS_INVALID_NAV_POINT_ENTRY, extensionsFileName, "tinyThumbs for key " + navMapEntry.getKey() + " does not have an array element child"));
		}
	}


	private void processLargerThumbs(final NavMapEntry navMapEntry, final Element element) {
		if (element.getName().equals("array")) {
			// Handled exactly like tinyThumbs: string children only, the paths kept in order, and
			// existence checked only when validating.
			final List<Element> stringChildrenElements = element.getChildren("string");
			for (final Element stringChildElement : stringChildrenElements) {
				final String relativePath = stringChildElement.getTextTrim();
				navMapEntry.largerThumbs.add(relativePath);

				// thumbnail paths are resolved against the parent of the base directory
				if (validateContents) {
					final File file = new File(baseDir.getParentFile(), relativePath);
					if (!file.exists()) {
						errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.NCX_EXTENSIONS_INVALID_NAV_POINT_ENTRY, extensionsFileName, "largerThumbs file for key " + navMapEntry.getKey() + " does not exist: " + relativePath));
					}
				}
			}

		} else if (validateContents) {
			errorList.add(new EPUBInfoError(EPUBInfoErrorEnum.NCX_EXTENSIONS_INVALID_NAV_POINT_ENTRY, extensionsFileName, "largerThumbs for key " + navMapEntry.getKey() + " does not have an array element child"));
		}
	}


    // compute summary the Numbers of Pages and Numbers of TOC Headings from the per-entry details
    private void computeSummaryAttributes() {
        // Entries whose counts were absent or rejected are null and are skipped. For example,
        // entries with pages 10, null and 5 give a total of 15.
        for (final NavMapEntry navMapEntry : navMap.values()) {
            if (navMapEntry.getNumberOfPages() != null) {
                // The Integer is unboxed and widened into the long running total, so summing many
                // int-sized counts cannot overflow the total.
                this.numberOfPagesTotal += navMapEntry.getNumberOfPages();
            }
            if (navMapEntry.getNumberOfTOCHeadings() != null) {
                this.numberOfTOCHeadingsTotal += navMapEntry.getNumberOfTOCHeadings();
            }
        }
    }




    // ----------------------------
    //  Utility methods
    // ----------------------------

    private static String getElementName(final Element element) {
        return (element == null) ? null : element.getName();
    }


    private static Boolean getBooleanFromElementName(final Element element) {
        String elementNameString = getElementName(element);
        // Boolean.valueOf is case-insensitive, so elements named "true" and "TRUE" both give TRUE,
        // and any other name gives FALSE.
        return (elementNameString == null) ? null : Boolean.valueOf(elementNameString);
    }

    private static String getElementTextTrim(final Element element) {
        return (element == null) ? null : element.getTextTrim();
    }

    private static Integer getIntegerFromElementText(final Element element) {
        String elementText = getElementTextTrim(element);
        // The text must already be a valid decimal int; every caller checks it against the digit
        // pattern first.
        return (elementText == null) ? null : Integer.valueOf(elementText);
    }


    @SuppressWarnings("unchecked")
	private static LinkedHashMap<String, Element> convertToDictionary(final Element element) {

        LinkedHashMap<String, Element> dictionary = new LinkedHashMap<String, Element>();

        // Children are treated as alternating key and value elements, in the layout of a
        // property-list dict.
        final List<Element> childrenElements = element.getChildren();

        for (int i=0; i<childrenElements.size(); i++) {

            Element childElement = childrenElements.get(i);
            String tag = childElement.getName();

            // getTextTrim never returns null, so null here means only that the child is not a key;
            // an empty key element still produces the key "".
            String keyTagContent = tag.equals("key") ? childElement.getTextTrim() : null;
            if (keyTagContent != null) {
                // The value is consumed here, so it is never examined as a possible key;
                // <key>a</key><key>b</key> maps "a" to the second key element.
                i++;    // advance to the next element
                // A trailing key with no element after it is dropped, and a value with no key
                // before it is skipped, since only key elements start a pair.
                if (i < childrenElements.size()) {
                    Element nextElement = childrenElements.get(i);
                    dictionary.put(keyTagContent, nextElement);
                }
            }
        }


        return dictionary;
    }




    // ----------------------------
    //  Accessor methods
    // ----------------------------

    // List of errors found in this NCXExtensions file
	public List<EPUBInfoError> getErrors() {
		// The list is returned as the object itself, so errors added by a caller show up in later
		// calls.
		return errorList;
	}


	// Numbers
	public Long getNumberOfPagesTotal() {
		// The primitive total is autoboxed, so this method never returns null, even when no file
		// was loaded.
		return numberOfPagesTotal;
	}

	public Long getNumberOfTOCHeadingsTotal() {
		return numberOfTOCHeadingsTotal;
	}


	// Misc Attributes
	public String getIbooksCurrentVersion() {
		return ibooksCurrentVersion;
	}

	public String getIbooksRequiredVersion() {
		return ibooksRequiredVersion;
	}

	public String getTocHeaderImage() {
		return tocHeaderImage;
	}

	public Boolean getShowPageNumbers() {
		return showPageNumbers;
	}


	// NavMap entries
	public LinkedHashMap<String, NavMapEntry> getNavMap() {
		// The internal map is returned as the object itself, in document order; changes made
		// through it alter this object's state.
		return navMap;
	}


}
