/*
 * Builds small EPUB books on disk for tests. chapters makes chapter bodies; epub3 and epub2 hand
 * them to the private write, which lays down the mimetype, container.xml, one c<n>.xhtml per body
 * and the OPF, and then each adds its own navigation: an XHTML nav with toc and landmarks, or an
 * NCX plus an OPF guide. insert edits a written file in place, and zip packs the folder into an
 * .epub.
 */
package com.apple.itunes.epubtoolkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.StringJoiner;

import com.apple.itunes.epubtoolkit.util.CommonsCompressZipUtil;

/** Writes small EPUB books for the tests: unpacked folders and zipped .epub files. */
public class Books {
    /** A paragraph of 200 letters in 40 words. */
    public static final String WORDS = "abcd ".repeat(40).trim();

    /** Chapter bodies: a heading and paragraphs p1..pN, each of WORDS. */
    public static String[] chapters(int count, int paragraphs) {
        String[] bodies = new String[count];
        for (int c = 0; c < count; c++) {
            // Each chapter has the ids top and p1..pN, so tests can link to targets such as
            // c2.xhtml#p3.
            StringBuilder body = new StringBuilder("<h1 id=\"top\">Chapter " + (c + 1) + "</h1>");
            for (int p = 1; p <= paragraphs; p++) {
                body.append("<p id=\"p").append(p).append("\">").append(WORDS).append("</p>");
            }
            bodies[c] = body.toString();
        }
        return bodies;
    }

    /** An EPUB 3 book with an XHTML nav (toc and landmarks) and chapters c1.xhtml... */
    public static File epub3(File dir, String... bodies) throws IOException {
        // The nav item carries properties="nav" and no guide is written, as an EPUB 3 book has
        // landmarks instead.
        File book = write(dir, "3.0", "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>", "", bodies);
        StringBuilder toc = new StringBuilder();
        for (int c = 1; c <= bodies.length; c++) {
            // One toc entry per body, numbered from 1 to match c1.xhtml, c2.xhtml and so on.
            toc.append("<li><a href=\"c").append(c).append(".xhtml\">Chapter ").append(c).append("</a></li>");
        }
        write(new File(book, "OEBPS/nav.xhtml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Contents</title></head><body>"
                + "<nav epub:type=\"toc\"><ol>" + toc + "</ol></nav>"
                + "<nav epub:type=\"landmarks\"><ol><li><a epub:type=\"bodymatter\" href=\"c1.xhtml\">Start</a></li></ol></nav></body></html>");
        return book;
    }

    /** An EPUB 2 book with an NCX, a guide and chapters c1.xhtml... */
    public static File epub2(File dir, String... bodies) throws IOException {
        // The NCX manifest item and a guide pointing at c1.xhtml.
        File book = write(dir, "2.0", "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>",
                "<guide><reference type=\"text\" title=\"Start\" href=\"c1.xhtml\"/></guide>", bodies);
        StringBuilder navMap = new StringBuilder();
        for (int c = 1; c <= bodies.length; c++) {
            // navPoint ids n1..nN and playOrder values count from 1 in chapter order.
            navMap.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>Chapter ")
                    .append(c).append("</text></navLabel><content src=\"c").append(c).append(".xhtml\"/></navPoint>");
        }
        write(new File(book, "OEBPS/toc.ncx"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>Test</text></docTitle>"
                + "<navMap>" + navMap + "</navMap></ncx>");
        return book;
    }

    /**
     * dir is the book folder itself; every path below is relative to it.
     */
    private static File write(File book, String version, String navItem, String guide, String... bodies) throws IOException {
        write(new File(book, "mimetype"), "application/epub+zip");
        write(new File(book, "META-INF/container.xml"), "<?xml version=\"1.0\"?>\n"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        StringJoiner manifest = new StringJoiner("");
        StringJoiner spine = new StringJoiner("");
        for (int c = 1; c <= bodies.length; c++) {
            String body = bodies[c - 1];
            // Manifest ids c1..cN match the spine idrefs and the chapter file names.
            manifest.add("<item id=\"c" + c + "\" href=\"c" + c + ".xhtml\" media-type=\"application/xhtml+xml\"" + properties(version, body) + "/>");
            spine.add("<itemref idref=\"c" + c + "\"/>");
            write(new File(book, "OEBPS/c" + c + ".xhtml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter " + c + "</title></head><body>" + body + "</body></html>");
        }
        write(new File(book, "OEBPS/content.opf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version + "\" unique-identifier=\"BookId\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">"
                + "<dc:title>Test Book</dc:title><dc:identifier id=\"BookId\">urn:uuid:1234</dc:identifier><dc:language>en</dc:language>"
                + "</metadata><manifest>" + navItem + manifest + "</manifest>"
                + "<spine" + (version.equals("2.0") ? " toc=\"ncx\"" : "") + ">" + spine + "</spine>" + guide + "</package>");
        return book;
    }

    /** The EPUB 3 properties an authoring tool gives a chapter with this body. */
    private static String properties(String version, String body) {
        StringJoiner properties = new StringJoiner(" ");
        // Plain substring tests: a body containing "<script" and "<svg" gets properties="scripted
        // svg"; EPUB 2 books get no properties attribute.
        if (body.contains("<script")) {
            properties.add("scripted");
        }
        if (body.contains("<math")) {
            properties.add("mathml");
        }
        if (body.contains("<svg")) {
            properties.add("svg");
        }
        if (body.contains("src=\"http")) {
            properties.add("remote-resources");
        }
        return version.equals("3.0") && properties.length() > 0 ? " properties=\"" + properties + "\"" : "";
    }

    public static void write(File file, String content) throws IOException {
        // Parent folders are created first, and an existing file is overwritten; Files.writeString
        // writes UTF-8.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    /** Adds text before a marker in one of the book's files. */
    public static void insert(File book, String path, String marker, String text) throws IOException {
        File file = new File(book, path);
        // Every occurrence of the marker gets the text; with no marker the file is written back
        // unchanged.
        write(file, Files.readString(file.toPath()).replace(marker, text + marker));
    }

    /** Zips the unpacked book, mimetype first, as an EPUB file. */
    public static File zip(File book, File epub) throws IOException {
        new CommonsCompressZipUtil().zip(book, epub);
        // Returns the target file so calls can be chained.
        return epub;
    }
}
