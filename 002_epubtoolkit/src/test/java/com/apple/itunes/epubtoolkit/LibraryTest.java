/*
 * Exercises the toolkit's public entry points the way a calling program would. Each test builds a
 * small book under the temporary directory with the Books helper and edits a file or two. It then
 * checks what one entry point reports or writes. Books stay unpacked for the cleaner, the scrubber
 * and the model-based readers, and are zipped first for the extractor, FileWithEpubData, the
 * stripper and the validator, matching what each constructor is handed. Objects with a cleanup
 * method are released in finally blocks, so a failed assertion still runs their cleanup.
 */
package com.apple.itunes.epubtoolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.model.NCXDocument;
import com.apple.itunes.epubtoolkit.model.NCXExtensions;
import com.apple.itunes.epubtoolkit.model.NavDocumentBuilder;
import com.apple.itunes.epubtoolkit.model.SearchIndex;
import com.apple.itunes.epubtoolkit.util.CommonsCompressZipUtil;
import com.apple.itunes.epubtoolkit.util.FileWithEpubData;

/** The toolkit as a library: what a calling program gets from each entry point. */
class LibraryTest {
    /**
     * JUnit injects a fresh temporary directory for each test and removes it afterwards, so every
     * book built under dir is private to one test.
     */
    @TempDir
    File dir;

    @Test
    void extractorAndFileWithEpubDataGiveInfoAndModel() throws Exception {
        // A two-chapter EPUB 2 book is unpacked under dir/b, and only chapter 1 gets a viewport
        // meta; that is what makes c1 the single file flagged VIEWPORT further down.
        File book = Books.epub2(new File(dir, "b"), Books.chapters(2, 1));
        Books.insert(book, "OEBPS/c1.xhtml", "</head>", "<meta name=\"viewport\" content=\"width=600, height=800\"/>");
        File epub = Books.zip(book, new File(dir, "b.epub"));

        // The extractor reads the zipped book. The expected values pin the spec version from the
        // OPF, c1 as the first chapter found through an OPF guide reference, and the word count of
        // the generated chapters.
        EPUBInfo info = new EPUBInfoExtractor(epub).extract();
        assertEquals("2.0", info.getEpubSpecVersion());
        assertEquals("c1.xhtml", info.getFirstChapterFile());
        assertEquals(EPUBInfo.FirstChapterQuality.OPF_GUIDE_REFERENCE, info.getFirstChapterQuality());
        assertEquals(84L, info.getWordCount());
        // File paths come back rooted with a leading slash, and the NCX must be marked both as a
        // manifest item and as XML.
        assertTrue(info.getFiles().stream().anyMatch(f -> f.getPath().equals("/OEBPS/toc.ncx") && f.isManifestItem() && f.isXml()));
        // Filtering on the VIEWPORT property must give exactly one path, the chapter that received
        // the meta.
        assertEquals(List.of("/OEBPS/c1.xhtml"), info.getFiles().stream()
                .filter(f -> f.fileProperties().contains(EPUBInfo.FileProperties.VIEWPORT)).map(EPUBInfo.EPUBFile::getPath).toList());

        // FileWithEpubData opens the same zip and exposes both the info and the parsed model;
        // cleanup sits in finally, so it runs even when an assertion throws.
        FileWithEpubData withData = new FileWithEpubData(epub);
        try {
            assertEquals(2, withData.getInfo().getSpineItemCount());
            assertEquals("Test Book", withData.getModel().getOPF().getTitle());
        } finally {
            withData.cleanup();
        }
    }

    @Test
    void importCleanerFixesTheUnpackedBookInPlace() throws Exception {
        // The cleaner gets two things to repair: a stray Thumbs.db, and a nav whose landmarks list
        // has lost its bodymatter entry for c1.
        File book = Books.epub3(new File(dir, "b"), Books.chapters(2, 1));
        Books.write(new File(book, "Thumbs.db"), "x");
        File nav = new File(book, "OEBPS/nav.xhtml");
        Books.write(nav, Files.readString(nav.toPath()).replace("<li><a epub:type=\"bodymatter\" href=\"c1.xhtml\">Start</a></li>", ""));

        // Setting the body matter start item to 2 is what makes the rebuilt landmark point at c2
        // rather than c1; the other two setters turn on expanded empty elements and the
        // specified-fonts metadata.
        EPUBImportCleaner cleaner = new EPUBImportCleaner(book);
        cleaner.setExpandEmptyElementsInOpfNcxApplePub(true);
        cleaner.setShouldAddSpeficiedFonts(true);
        cleaner.setBodyMatterStartItem(2);
        cleaner.clean();

        // Everything up to the landmarks nav is cut away, so the match checks that the list now
        // holds one entry, to c2, labelled Main Content.
        String landmarks = Files.readString(nav.toPath()).replaceAll("(?s).*<nav epub:type=\"landmarks\">", "");
        assertTrue(landmarks.matches("(?s)<ol><li><a [^>]*href=\"c2.xhtml\"[^>]*>Main Content</a></li></ol></nav>.*"), landmarks);

        String opf = Files.readString(new File(book, "OEBPS/content.opf").toPath());
        // With expansion on, the OPF must contain no self-closing tag at all. The fonts option
        // must add both the vocabulary prefix on the package and the specified-fonts meta set to
        // true.
        assertFalse(opf.contains("/>"), opf);
        assertTrue(opf.contains("prefix=\"ibooks: http://vocabulary.itunes.apple.com/rdf/ibooks/vocabulary-extensions-1.0\""), opf);
        assertTrue(opf.contains("<meta property=\"ibooks:specified-fonts\">true</meta>"), opf);
        assertFalse(new File(book, "Thumbs.db").exists());

        // A second cleaner over the already cleaned folder, with only version detaching enabled,
        // must remove a version meta added after the first run.
        Books.insert(book, "OEBPS/content.opf", "</metadata>", "<meta property=\"ibooks:version\">1.0</meta>");
        EPUBImportCleaner detacher = new EPUBImportCleaner(book);
        detacher.setDetachVersionMetadataElement(true);
        detacher.clean();
        assertFalse(Files.readString(new File(book, "OEBPS/content.opf").toPath()).contains("ibooks:version"));
    }

    @Test
    void referenceScrubberWithoutAThresholdKeepsAriaReferences() throws Exception {
        // The paragraph gains an aria-describedby attribute. The scrubber is then given the
        // chapter, a target of c1.xhtml#end and null as its fifth argument, and the attribute must
        // come through unchanged.
        File book = Books.epub3(new File(dir, "b"), Books.chapters(1, 1)[0].replace("<p id=\"p1\">", "<p id=\"p1\" aria-describedby=\"top\">"));
        File chapter = new File(book, "OEBPS/c1.xhtml");

        new XHTMLReferenceScrubber(book, chapter, "c1.xhtml#end", "end", null, new EPUBModel(book)).scrub();
        assertTrue(Files.readString(chapter.toPath()).contains("<p id=\"p1\" aria-describedby=\"top\">"));
    }

    @Test
    void nonTextFileStripperCopiesTheBookWithoutMedia() throws Exception {
        // A PNG file is written and declared in the manifest, giving the stripper one media file
        // to drop while c1 stays.
        File book = Books.epub3(new File(dir, "b"), Books.chapters(1, 1));
        Books.write(new File(book, "OEBPS/cover.png"), "png");
        Books.insert(book, "OEBPS/content.opf", "</manifest>", "<item id=\"img\" href=\"cover.png\" media-type=\"image/png\"/>");

        // The stripper is driven in this order: strip the zipped book into a copy, add a metadata
        // file, then seal. After that, getStrippedEPubFile names a zip that holds the chapter and
        // the new metadata file under META-INF, but not the image.
        EPUBNonTextFileStripper stripper = new EPUBNonTextFileStripper();
        stripper.stripNonTextFiles(Books.zip(book, new File(dir, "b.epub")), book, true);
        stripper.addMetadataAsFile("<metadata/>");
        stripper.sealThePub();
        try (ZipFile zip = new ZipFile(stripper.getStrippedEPubFile())) {
            assertTrue(zip.getEntry("OEBPS/c1.xhtml") != null);
            assertTrue(zip.getEntry("META-INF/com.apple.ibooks.metadata.xml") != null);
            assertTrue(zip.getEntry("OEBPS/cover.png") == null);
        } finally {
            stripper.cleanup();
        }
    }

    @Test
    void internalsValidatorRunsTheCallersRuleOverEachFile() throws Exception {
        // The rule below accepts only spine items, so of all the book's files only c1 and c2 reach
        // validate; each one records its path in seen and as an offender in the shared result.
        File epub = Books.zip(Books.epub3(new File(dir, "b"), Books.chapters(2, 1)), new File(dir, "b.epub"));
        List<String> seen = new ArrayList<>();
        EPUBInternalsValidator validator = new EPUBInternalsValidator(epub, new CommonsCompressZipUtil());
        validator.addRule(new EPUBInternalsValidationRule() {
            public boolean shouldValidate(File root, EPUBInfo.EPUBFile file) {
                return file.isSpineItem();
            }

            public void validate(File root, EPUBInfo.EPUBFile file, EPUBInternalsValidationResult result) {
                seen.add(file.getPath());
                result.addFile(file.getPath());
            }

            public boolean isFullePub() {
                return true;
            }

            public String getMessage() {
                return "spine";
            }

            public String getType() {
                return "test";
            }

            public int getCode() {
                return 1;
            }

            // The rule returns null here, yet the last assertion expects the result itself to
            // report tickets required once it holds offenders.
            public Boolean ticketsRequired(EPUBInternalsValidationResult result) {
                return null;
            }
        });

        // One added rule yields one result, carrying both spine offenders.
        List<EPUBInternalsValidationResult> results = validator.execute();
        assertEquals(1, results.size());
        assertEquals(2, results.get(0).getOffenders().size());
        assertTrue(seen.contains("/OEBPS/c2.xhtml"), seen.toString());
        assertTrue(results.get(0).ticketsRequired());
    }

    @Test
    void searchIndexReadsTheIndexTheOpfNames() throws Exception {
        File book = Books.epub3(new File(dir, "b"), Books.chapters(1, 1));
        // The OPF names the index through a meta whose content is a manifest id. That item's href
        // is percent-encoded while the file on disk has a real space, so finding it depends on
        // decoding the href.
        Books.insert(book, "OEBPS/content.opf", "</metadata>", "<meta name=\"ibooks:searchIndex\" content=\"si\"/>");
        Books.insert(book, "OEBPS/content.opf", "</manifest>", "<item id=\"si\" href=\"search%20index.xml\" media-type=\"application/xml\"/>");
        Books.write(new File(book, "OEBPS/search index.xml"), "<index><ts><t>abcd<i/><i/></t><t>chapter<i/></t></ts><rs><r/></rs></index>");

        SearchIndex index = new SearchIndex(new EPUBModel(book));
        // getPath gives back the href as written in the manifest, still encoded.
        assertEquals("search%20index.xml", index.getPath());
        // The index text holds two t elements, three i instances across them (2 + 1) and one r
        // element; these are the three sizes checked.
        assertEquals(2, index.getTermElements().size());
        assertEquals(3, index.getInstances().size());
        assertEquals(1, index.getReftextTerms().size());
    }

    @Test
    void ncxExtensionsReadTheAdditionsTheNcxNames() throws Exception {
        File book = Books.epub2(new File(dir, "b"), Books.chapters(2, 1));
        // The NCX names a plist of additions through a meta inserted at its docTitle. The plist
        // carries a version string, a true flag and a navMap of two entries with 3 and 4 pages.
        Books.insert(book, "OEBPS/toc.ncx", "<docTitle>", "<meta name=\"ibooks:ncxAdditions\" content=\"additions.plist\"/>");
        Books.write(new File(book, "OEBPS/additions.plist"), "<plist><dict><key>ibooks:currentVersion</key><string>2.1</string>"
                + "<key>showPageNumbers</key><true/><key>navMap</key><dict>"
                + "<key>n1</key><dict><key>numberOfPages</key><integer>3</integer></dict>"
                + "<key>n2</key><dict><key>numberOfPages</key><integer>4</integer></dict></dict></dict></plist>");

        EPUBModel model = new EPUBModel(book);
        // The NCX document is fetched from the model's navs by type and cast, because the
        // extensions are built over the NCX itself.
        NCXExtensions extensions = new NCXExtensions(model, (NCXDocument) model.getNavs().get(NavDocumentBuilder.NavType.NCX), true);
        assertEquals("2.1", extensions.getIbooksCurrentVersion());
        assertEquals(Boolean.TRUE, extensions.getShowPageNumbers());
        // navMap keys must keep the plist's order, n1 then n2, and the page total sums their
        // counts, 3 + 4 = 7.
        assertEquals(List.of("n1", "n2"), new ArrayList<>(extensions.getNavMap().keySet()));
        assertEquals(7L, extensions.getNumberOfPagesTotal());
        assertTrue(extensions.getErrors().isEmpty(), extensions.getErrors().toString());
    }
}
