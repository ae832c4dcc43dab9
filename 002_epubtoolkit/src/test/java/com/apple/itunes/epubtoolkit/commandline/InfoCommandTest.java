/*
 * Runs the info command on generated books and matches fragments of its plain-text report. These
 * cover container and manifest counts, whether every manifest file exists, encryption, the spine,
 * and the raw NCX and XHTML nav documents, which are printed as null when absent. A folder
 * argument produces one report per book, each closed by an End Report For line, and a missing
 * input exits with code 2.
 */
package com.apple.itunes.epubtoolkit.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.apple.itunes.epubtoolkit.Books;

class InfoCommandTest {
    @TempDir
    File dir;

    @Test
    void infoReportsAnEpub3Book() throws Exception {
        File book = Books.epub3(new File(dir, "b3"), Books.chapters(3, 2));
        // The image name on disk contains a non-ASCII letter, while the manifest href writes it
        // percent-encoded as %E9; the report must still count every manifest document as found.
        Books.write(new File(book, "OEBPS/caf\u00e9.png"), "png");
        Books.insert(book, "OEBPS/content.opf", "</manifest>", "<item id=\"img\" href=\"caf%E9.png\" media-type=\"image/png\"/>");
        File epub = Books.zip(book, new File(dir, "b3.epub"));

        Cli cli = Cli.run("info", epub.getPath());
        assertEquals(0, cli.exit, cli.err);
        assertTrue(cli.out.contains("Info for: " + epub.getAbsolutePath()), cli.out);
        assertTrue(cli.out.contains("MIME: application/epub+zip\nRootfile Tag Count: 1\n"), cli.out);
        assertTrue(cli.out.contains("Manifest Document Count: 5\nAll Manifest Documents Found: YES\nSpine Document Count: 3\n"), cli.out);
        assertTrue(cli.out.contains("Has Encryption.xml: NO"), cli.out);
        assertTrue(cli.out.contains("<itemref idref=\"c3\""), cli.out);
        // An EPUB 3 book built here has no NCX, so that section prints null before the XHTML nav.
        assertTrue(cli.out.contains("NCX Nav:\nnull\nXHTML Nav:\n<?xml"), cli.out);
        assertTrue(cli.out.contains("<nav epub:type=\"toc\">"), cli.out);
    }

    @Test
    void infoReportsEachEpub2BookInAFolder() throws Exception {
        File books = new File(dir, "books");
        books.mkdirs();
        File one = Books.epub2(new File(dir, "b2"), Books.chapters(2, 1));
        // A manifest item with no file behind it makes this book's report say NO; the assertions
        // only need that NO, and the count of 4, somewhere in the combined output.
        Books.insert(one, "OEBPS/content.opf", "</manifest>", "<item id=\"gone\" href=\"gone.png\" media-type=\"image/png\"/>");
        Books.zip(one, new File(books, "one.epub"));
        Books.zip(Books.epub2(new File(dir, "b2b"), Books.chapters(2, 1)), new File(books, "two.epub"));

        Cli cli = Cli.run("info", books.getPath());
        assertEquals(0, cli.exit, cli.err);
        assertTrue(cli.out.contains("End Report For: " + new File(books, "one.epub").getAbsolutePath()), cli.out);
        assertTrue(cli.out.contains("End Report For: " + new File(books, "two.epub").getAbsolutePath()), cli.out);
        assertTrue(cli.out.contains("Spine Document Count: 2"), cli.out);
        // The two EPUB 2 reports print back to back, so these lines are checked against the whole
        // output rather than against one book.
        assertTrue(cli.out.contains("Manifest Document Count: 4\nAll Manifest Documents Found: NO\n"), cli.out);
        assertTrue(cli.out.contains("NCX Nav:\n<?xml"), cli.out);
        assertTrue(cli.out.contains("<content src=\"c2.xhtml\""), cli.out);
        assertTrue(cli.out.contains("XHTML Nav:\nnull"), cli.out);
    }

    @Test
    void infoOnAMissingInputExitsWith2() throws Exception {
        Cli cli = Cli.run("info", new File(dir, "none.epub").getPath());
        assertEquals(2, cli.exit);
        assertTrue(cli.err.contains("Input file does not exist"), cli.err);
    }
}
