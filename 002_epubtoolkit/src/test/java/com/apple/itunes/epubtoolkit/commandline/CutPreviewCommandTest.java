/*
 * Runs the preview command through Cli on generated books and inspects the output zip. It checks
 * which spine items survive, where the last kept chapter is cut, and how links, nav entries,
 * manifest properties and entity references come out. book builds the shared ten-chapter input,
 * spine reduces the output OPF's spine to its idrefs, and entry, borrowed from LintCommandTest,
 * reads one zip entry as text.
 */
package com.apple.itunes.epubtoolkit.commandline;

import static com.apple.itunes.epubtoolkit.commandline.LintCommandTest.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.apple.itunes.epubtoolkit.Books;

class CutPreviewCommandTest {
    /**
     * The greedy group spans from the first spine tag to the last closing tag; with a single spine
     * in the OPF, that is its whole content.
     */
    private static final Pattern SPINE = Pattern.compile("<spine[^>]*>(.*)</spine>");

    @TempDir
    File dir;

    /**
     * Ten chapters of five paragraphs; the first links to a paragraph of chapter 8 and an anchor mid chapter 2, and
     * chapter 2 uses an entity its DOCTYPE declares.
     */
    File book(boolean epub3) throws Exception {
        // Chapter 1 gets two links: one to c8#p2, which the cut removes, and one to a mid anchor
        // placed in c2's third paragraph. c2 gets an entity reference plus a DOCTYPE declaring it,
        // so the output can show whether the reference survives unexpanded.
        String[] chapters = Books.chapters(10, 5);
        chapters[0] += "<p>See <a href=\"c8.xhtml#p2\">later</a> and <a href=\"c2.xhtml#mid\">here</a>.</p>";
        chapters[1] = chapters[1].replace("<p id=\"p3\">", "<p id=\"p3\"><a id=\"mid\"></a>").replace("<p id=\"p1\">", "<p id=\"p1\">By &author;. ");
        File book = epub3 ? Books.epub3(new File(dir, "b"), chapters) : Books.epub2(new File(dir, "b"), chapters);
        Books.insert(book, "OEBPS/c2.xhtml", "<html", "<!DOCTYPE html [<!ENTITY author \"Jane Doe\">]>\n");
        return Books.zip(book, new File(dir, "in.epub"));
    }

    static String spine(File epub) throws Exception {
        Matcher m = SPINE.matcher(entry(epub, "OEBPS/content.opf"));
        assertTrue(m.find());
        // Each itemref written with an explicit end tag becomes its idref plus a space, so the
        // kept spine reads as, for example, c1 c2.
        return m.group(1).replaceAll("<itemref idref=\"(\\w+)\"></itemref>", "$1 ").trim();
    }

    @Test
    void previewKeepsTheStartCutsAtTheThresholdAndRedirectsLinks() throws Exception {
        File out = new File(dir, "out.epub");
        // At -p 15 the output keeps c1 and part of c2. c2 keeps p2 but loses p5, and its entity
        // reference stays as written.
        Cli cli = Cli.run("preview", "-p", "15", book(true).getPath(), out.getPath());
        assertEquals(0, cli.exit, cli.err);

        assertEquals("c1 c2", spine(out));
        assertNull(entry(out, "OEBPS/c3.xhtml"));
        String cut = entry(out, "OEBPS/c2.xhtml");
        assertTrue(cut.contains("<p id=\"p2\">") && !cut.contains("<p id=\"p5\">"), cut);
        assertTrue(cut.contains("<p id=\"p1\">By &author;. abcd"), cut);
        // An end anchor is added where c2 is cut, and the link from c1 into the removed c8 is
        // redirected to it.
        assertTrue(cut.contains("<a id=\"com_apple_itunes_epub_end0000\"></a>"), cut);
        assertTrue(entry(out, "OEBPS/c1.xhtml").contains("<a href=\"c2.xhtml#com_apple_itunes_epub_end0000\">later</a>"));
        String nav = entry(out, "OEBPS/nav.xhtml");
        assertTrue(nav.contains("<a href=\"c2.xhtml\">Chapter 2</a>"), nav);
        // Nav entries for kept chapters stay as they were, while the entry for removed Chapter 5
        // points at a numbered end anchor in c2.
        assertTrue(nav.contains("<a href=\"c2.xhtml#com_apple_itunes_epub_end0004\">Chapter 5</a>"), nav);
    }

    @Test
    void previewTakesStartIndexAnchorAndFixedLayoutOptions() throws Exception {
        File out = new File(dir, "out.epub");
        // On the EPUB 2 input, adding -s 2 and -a stop to the same -p 15 keeps four chapters. The
        // inserted anchors take the name stop, and the NCX points at them.
        Cli cli = Cli.run("preview", "-p", "15", "-s", "2", "-a", "stop", book(false).getPath(), out.getPath());
        assertEquals(0, cli.exit, cli.err);
        assertEquals("c1 c2 c3 c4", spine(out));
        assertTrue(entry(out, "OEBPS/c4.xhtml").contains("<a id=\"stop0000\"></a>"));
        assertTrue(entry(out, "OEBPS/toc.ncx").contains("<content src=\"c4.xhtml#stop0004\"></content>"));

        // The same output path is written again, now with -f true and -p 20. c2 is kept whole, p5
        // included, and the link to its mid anchor is left as it was.
        Cli fixed = Cli.run("preview", "-p", "20", "-f", "true", book(true).getPath(), out.getPath());
        assertEquals(0, fixed.exit, fixed.err);
        assertEquals("c1 c2", spine(out));
        assertTrue(entry(out, "OEBPS/c2.xhtml").contains("<p id=\"p5\">"));
        assertTrue(entry(out, "OEBPS/c2.xhtml").contains("<p id=\"p1\">By &author;. abcd"), entry(out, "OEBPS/c2.xhtml"));
        assertTrue(entry(out, "OEBPS/c1.xhtml").contains("<a href=\"c2.xhtml#mid\">here</a>"), entry(out, "OEBPS/c1.xhtml"));
    }

    @Test
    void previewCutsEachEpubOfAFolder() throws Exception {
        File in = new File(dir, "in");
        File out = new File(dir, "out");
        out.mkdirs();
        in.mkdirs();
        // The generated book is moved into the input folder, so the command receives two folders.
        book(true).renameTo(new File(in, "book.epub"));

        Cli cli = Cli.run("preview", "-p", "15", in.getPath(), out.getPath());
        assertEquals(0, cli.exit, cli.err);
        // For a folder input, each book is written to the output folder under its file name plus
        // .preview.epub.
        assertEquals("c1 c2", spine(new File(out, "book.epub.preview.epub")));
    }

    @Test
    void wrongArgumentCountsPrintTheUsage() throws Exception {
        // A single path after the options exits 1, with the error on stderr and the usage on
        // stdout; the form without -p also exits 1.
        Cli cli = Cli.run("preview", "-p", "10", "in.epub");
        assertEquals(1, cli.exit);
        assertTrue(cli.err.contains("Wrong number of arguments."), cli.err);
        assertTrue(cli.out.contains("Usage: "), cli.out);
        assertEquals(1, Cli.run("preview", "in.epub").exit);
    }

    @Test
    void theCutFileKeepsOnlyThePropertiesItsContentStillHas() throws Exception {
        String[] chapters = Books.chapters(4, 5);
        // Chapter 2 starts with an SVG and ends with MathML and a remote image. At -p 35 the
        // MathML is cut away, so c2's manifest item must keep svg as its only property.
        chapters[1] = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>" + chapters[1]
                + "<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mi>x</mi></math><img src=\"http://example.com/a.png\"/>";
        File in = Books.zip(Books.epub3(new File(dir, "b"), chapters), new File(dir, "in.epub"));
        File out = new File(dir, "out.epub");

        Cli cli = Cli.run("preview", "-p", "35", in.getPath(), out.getPath());
        assertEquals(0, cli.exit, cli.err);
        String opf = entry(out, "OEBPS/content.opf");
        assertTrue(opf.contains("<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\" properties=\"svg\">"), opf);
        assertFalse(entry(out, "OEBPS/c2.xhtml").contains("<math"));
        assertNotNull(entry(out, "OEBPS/c1.xhtml"));
    }
}
