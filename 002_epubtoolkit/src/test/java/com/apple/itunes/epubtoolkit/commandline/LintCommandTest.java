/*
 * Runs the lint command on generated books and reads the output zip back to check the cleaned
 * result. The checks cover mimetype as the first entry, removal of a malformed date and of a
 * duplicate spine itemref, deletion of unmanifested files except those an expression spares, and
 * folder runs that report a broken input and carry on. entry returns null for a missing zip entry,
 * which is how deletions are asserted, and CutPreviewCommandTest imports it too.
 */
package com.apple.itunes.epubtoolkit.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.text.Normalizer;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.apple.itunes.epubtoolkit.Books;

class LintCommandTest {
    @TempDir
    File dir;

    static String entry(File epub, String name) throws Exception {
        try (ZipFile zip = new ZipFile(epub)) {
            // Entry bytes are decoded with the platform charset; the callers compare ASCII markup
            // and the fake file contents.
            return zip.getEntry(name) == null ? null : new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
        }
    }

    @Test
    void lintWritesACleanedEpubWithMimetypeFirst() throws Exception {
        File book = Books.epub3(new File(dir, "b"), Books.chapters(2, 1));
        // Two dates in different forms are added, and a second itemref for c1 is appended to the
        // spine. The malformed date must go, the ISO-form date must stay, and c1 must be
        // referenced only once.
        Books.insert(book, "OEBPS/content.opf", "</metadata>", "<dc:date>12-23-2010</dc:date><dc:date>2010-12-23</dc:date>");
        Books.insert(book, "OEBPS/content.opf", "</spine>", "<itemref idref=\"c1\"/>");
        File out = new File(dir, "out.epub");

        Cli cli = Cli.run("lint", Books.zip(book, new File(dir, "in.epub")).getPath(), out.getPath());
        assertEquals(0, cli.exit, cli.err);
        // Only the first entry is read, because the zip must begin with mimetype.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(out))) {
            assertEquals("mimetype", zip.getNextEntry().getName());
        }
        String opf = entry(out, "OEBPS/content.opf");
        assertFalse(opf.contains("12-23-2010"), opf);
        assertTrue(opf.contains("<dc:date>2010-12-23</dc:date>"), opf);
        // Splitting on the idref text gives one piece more than the number of occurrences, so a
        // result of 1 means exactly one itemref for c1.
        assertEquals(1, opf.split("idref=\"c1\"").length - 1, opf);
    }

    @Test
    void lintDeletesUnmanifestedFilesButThoseTheExpressionKeeps() throws Exception {
        File book = Books.epub3(new File(dir, "b"), Books.chapters(1, 1));
        Books.write(new File(book, "OEBPS/junk.txt"), "junk");
        Books.write(new File(book, "OEBPS/keep.txt"), "keep");
        // The file on disk uses the decomposed form of é while the href uses the composed form;
        // keeping it shows that lint treats the two as the same name.
        String decomposed = Normalizer.normalize("OEBPS/caf\u00e9.png", Normalizer.Form.NFD);
        Books.write(new File(book, decomposed), "png");
        Books.insert(book, "OEBPS/content.opf", "</manifest>", "<item id=\"img\" href=\"caf\u00e9.png\" media-type=\"image/png\"/>");
        File out = new File(dir, "out.epub");

        // With -d true, junk.txt is deleted as unmanifested, while -e .*keep.* spares keep.txt.
        // The container and the chapter must remain.
        Cli cli = Cli.run("lint", "-d", "true", "-e", ".*keep.*", Books.zip(book, new File(dir, "in.epub")).getPath(), out.getPath());
        assertEquals(0, cli.exit, cli.err);
        assertNull(entry(out, "OEBPS/junk.txt"));
        assertEquals("keep", entry(out, "OEBPS/keep.txt"));
        assertNotNull(entry(out, "META-INF/container.xml"));
        assertNotNull(entry(out, "OEBPS/c1.xhtml"));
        assertEquals("png", entry(out, decomposed));
    }

    @Test
    void lintCleansEachEpubOfAFolderAndGoesOnAfterABrokenOne() throws Exception {
        File in = new File(dir, "in");
        File out = new File(dir, "out");
        out.mkdirs();
        in.mkdirs();
        Books.zip(Books.epub2(new File(dir, "b"), Books.chapters(1, 1)), new File(in, "good.epub"));
        // A text file named .epub cannot be opened as a zip. The run still exits 0, logs an error
        // naming that file, and writes the good book as good.epub.clean.epub.
        Books.write(new File(in, "broken.epub"), "not a zip");

        Cli cli = Cli.run("lint", "-c", "true", in.getPath(), out.getPath());
        assertEquals(0, cli.exit, cli.err);
        assertTrue(cli.err.contains("ERROR: Unable to clean " + new File(in, "broken.epub").getAbsolutePath()), cli.err);
        assertNotNull(entry(new File(out, "good.epub.clean.epub"), "OEBPS/toc.ncx"));
    }
}
