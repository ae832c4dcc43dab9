/*
 * Static helpers for the toolkit's file work: temp directories, stream and XML writing, copying,
 * recursive deletion, line-based text and regex searches, and href handling. urlDecode is the
 * percent-decoder behind containsText and decodeURIPath; it copies literal runs through
 * prepareBuffer and converts hex pairs with hex. createScrubValue builds a path to a threshold
 * file relative to a scrub file's folder and, in the href variant, matches that href's double
 * escaping. getFtyp reads the brand from a file whose first box is ftyp.
 */
package com.apple.itunes.epubtoolkit.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class FileUtilities {
    public static File createTempDirectory(final String prefix, String extension) throws IOException {
        File t = null;
        try {
            // The temp file only reserves a unique name; a directory with that name plus "." and
            // the extension is created beside it, so prefix book.epub. and extension unpacked give
            // <tmp>/book.epub.<n>.dir.unpacked.
            t = File.createTempFile(prefix, ".dir");
            File d = new File(t.getAbsolutePath() + "." + extension);
            if (!d.exists()) {
                if (!d.mkdirs()) {
                    throw new IOException("Problem creating " + d.getAbsolutePath()
                            + ".  If you are using an ext3 filesystem, there may be too many files or directories in your temp folder");
                }
            }

            return d;
        } catch (IOException e) {
            // capture current temp directory and prepare a general error
            // message
            String systemTempDir = System.getProperty("java.io.tmpdir");
            String IOErrorSuggestion = e.getMessage() + ".  Could not create temp directory (prefix=\"" + prefix
                    + "\", extension=\"" + extension + "\") under " + systemTempDir + ".  Please ensure that "
                    + systemTempDir + " exists, that you have write access, and that the disk or folder is not full.";
            throw new IOException(IOErrorSuggestion, e);
        } finally {
            // The placeholder file is removed on success and failure alike; the returned directory
            // is not affected.
            if (t != null) {
                t.delete();
            }
        }
    }

    /**
     * Copies stream to outputFile until read returns 0 or -1, creating missing parent folders
     * first. The caller owns stream and buffer: the stream is left open, and one large buffer can
     * be passed to many calls.
     */
    public static void write(final File outputFile, final InputStream stream, final byte[] buffer) throws IOException {
        File directory = outputFile.getParentFile();
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            int byteReadCount = stream.read(buffer);
            while (byteReadCount > 0) {
                out.write(buffer, 0, byteReadCount);
                byteReadCount = stream.read(buffer);
            }
        } finally {
            out.close();
        }
    }

    public static void write(File file, final String string, final String encoding) throws IOException {
        final FileOutputStream metadataStream = new FileOutputStream(file);
        try {
            OutputStreamWriter metadataOut = new OutputStreamWriter(metadataStream, encoding);
            try {
                metadataOut.append(string);
                metadataOut.close();
                metadataStream.close();
            } finally {
                metadataOut.close();
            }
        } finally {
            metadataStream.close();
        }
    }

    public static void write(File file, final Document document) throws IOException {
        final FileOutputStream stream = new FileOutputStream(file);
        try {
            XMLOutputter outputter = new XMLOutputter();
            // Raw format keeps the document's own whitespace, and expanded empty elements are
            // written as <p></p> rather than <p/>.
            outputter.setFormat(Format.getRawFormat().setExpandEmptyElements(true));
            outputter.output(document, stream);
        } finally {
            stream.close();
        }
    }

    public static void copy(File input, File output) throws IOException {
        final FileInputStream stream = new FileInputStream(input);
        try {
            final byte[] buffer = new byte[65536];
            write(output, stream, buffer);
        } finally {
            stream.close();
        }
    }

    public static void deleteRecursively(File file) {
        // Children go first because a directory that still has entries cannot be deleted. Failed
        // deletions are ignored, and a null listing just skips to deleting the directory.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }
    }

    public static boolean containsText(File file, String text) throws IOException {
        // Both the search text and every line are percent-decoded, so %20 in the file matches a
        // space in text and the reverse; a match must fall within one line.
        text = urlDecode(text);
        try (BufferedReader reader = new BufferedReader(new FileReader(file));) {
            String line = reader.readLine();
            while (line != null) {
                line = urlDecode(line);
                if (line.contains(text)) {
                    return true;
                }
                line = reader.readLine();
            }
            return false;
        }
    }

    public static boolean containsRegex(File file, String regex, int end) throws IOException {
        Pattern regexp = Pattern.compile(regex);
        try (BufferedReader in = new BufferedReader(new FileReader(file));) {
            int count = 0;
            String line = in.readLine();
            while (line != null) {
                if (end >= 0 && end <= count)
                    break;
                count++;
                boolean contains = regexp.matcher(line).find();
                if (contains) {
                    return contains;
                }
                line = in.readLine();
            }
        }
        return false;
    }

    public static String createScrubValue(File opf, File thresholdFile, File scrubFile, String scrubAnchor, String thresholdHref) {
        String scrubValue = createScrubValue(opf, thresholdFile, scrubFile, scrubAnchor);
        if (scrubValue != null && thresholdHref != null) {
            // If the href is double-escaped but the built value is not, each % plus two digits
            // gains 25, so a%20b becomes a%2520b.
            if (containsDoubleEscapedCharacter(thresholdHref) && !containsDoubleEscapedCharacter(scrubValue)) {
                scrubValue = scrubValue.replaceAll("%(:?\\d\\d)", "%25$1");
            }
        }
        return scrubValue;
    }

    /**
     * Search for %25## pattern as will be present in double-encoded files
     */
    private static Pattern containsDoubleEscapedCharacterRexexPattern = Pattern.compile("(%25\\d\\d)");

    public static boolean containsDoubleEscapedCharacter(String s) {
        return containsDoubleEscapedCharacterRexexPattern.matcher(s).find();
    }

    /**
     * Returns null without a threshold file, and the threshold path as given without a scrub file.
     * Otherwise both paths are resolved against the OPF's folder and normalized, and the threshold
     * is made relative to the scrub file's parent. With the OPF in /b/OEBPS, threshold
     * text/c2.xhtml, scrub nav/s.xhtml and anchor p1, the result is ../text/c2.xhtml#p1.
     */
    static String createScrubValue(File opfFile, File thresholdFile, File scrubFile, String scrubAnchor) {
        if (thresholdFile == null) {
            return null;
        }

        if (scrubFile == null) {
            return appendAnchor(thresholdFile.getPath(), scrubAnchor);
        }

        File opfDir = opfFile.getParentFile();

        URI thresholdUri = new File(opfDir, thresholdFile.getPath()).toURI().normalize();
        URI scrubUri = new File(opfDir, scrubFile.getPath()).toURI().normalize();
        Path scrubParentPath = new File(scrubUri).getParentFile().toPath();
        Path thresholdPath = new File(thresholdUri).toPath();

        String resultUri = scrubParentPath.relativize(thresholdPath).toString();
        return appendAnchor(resultUri, scrubAnchor);
    }

    private static String appendAnchor(String file, String anchor) {
        // A null anchor leaves the path unchanged; an empty one still adds '#'.
        return anchor == null ? file : file + '#' + anchor;
    }

    /**
     * Method to decode a file @href.
     */
    public static String decodeURIPath(String href) {
        return urlDecode(href);
    }

    /**
     * Method to sanitize ebook @href.
     */
    public static String cleanURL(String href) {
        if (href == null) {
            return null;
        }
        // Only spaces and square brackets are escaped: my file[1].html becomes
        // my%20file%5B1%5D.html.
        href = href.replaceAll(" ", "%20").replace("[", "%5B").replace("]", "%5D");
        return href;
    }

    /**
     * Append the contents of sourceFile to targetFile, from start to end.
     * Starting from line 0.
     * 
     * @param targetFile
     * @param sourceFile
     * @param start
     * @param end
     *            -1 for forever
     * @throws IOException
     */
    public static void append(File targetFile, File sourceFile, int start, int end) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(sourceFile));
                FileWriter out = new FileWriter(targetFile, true);) {
            int skip = 0;
            String line = in.readLine();
            while (line != null && start > skip) {
                line = in.readLine();
                skip++;
            }
            while (line != null && !(end >= 0 && end < skip)) {
                skip++;
                out.append(line);
                line = in.readLine();
            }
        }
    }

    /**
     * Write the contents of the sourceFile into the targetFile with optional
     * substitution of sourceRegex by replacement.
     * 
     * @param sourceFile
     * @param targetFile
     * @param regex
     *            if null no replacement occurs
     * @param replacement
     *            if null no replacement occurs.
     * @throws IOException
     */
    public static void writeReplace(File sourceFile, File targetFile, String regex, String replacement)
            throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(sourceFile))) {
            // Substitution needs both regex and replacement; with either one null, lines are
            // copied unchanged.
            boolean hasReplacement = regex != null && replacement != null;
            // The target is opened in append mode, so existing content is kept, and every line is
            // written with '\n' whatever the source used.
            try (FileWriter out = new FileWriter(targetFile, true);) {
                String line = in.readLine();
                while (line != null) {
                    if (hasReplacement)
                        line = line.replaceAll(regex, replacement);
                    out.append(line).append('\n');
                    line = in.readLine();
                }
            }
        }
    }

    public static String readFileAsString(File file) throws IOException {
        try (BufferedInputStream f = new BufferedInputStream(new FileInputStream(file))) {
            return IOUtils.toString(f, "UTF-8");
        }
    }

    public static String getFtyp(File source) throws IOException {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));) {
            byte[] buffer = new byte[12];
            int total = 0;
            // Loops until 12 bytes are in or read returns 0 or -1; a -1 only lowers total, which
            // is already short, so the next check returns null.
            for (int count = 1; count > 0 && total < buffer.length; total += count = in
                    .read(buffer, total, buffer.length - total));
            if (total < buffer.length) {
                return null;
            }
            // Bytes 4 to 7 must spell ftyp, and bytes 8 to 11 are returned as the brand; bytes 0
            // to 3 are not examined.
            String ftyp = new String(Arrays.copyOfRange(buffer, 4, 8));
            if (!"ftyp".equals(ftyp)) {
                return null;
            }
            String brand = new String(Arrays.copyOfRange(buffer, 8, 12));
            return brand;
        }
    }

    public static String fileExtension(String name) {
        // Text after the last dot: a.tar.gz gives gz, while name. and a name without a dot both
        // give an empty string.
        int index = name.lastIndexOf(".");
        if (index == -1) {
            return "";
        }
        return name.substring(index + 1);
    }

    static String urlDecode(String input) {
        return urlDecode(input, false);
    }

    /**
     * Lightweight url decoder. All percent-encoded bytes are decoded as UTF-8.
     * 
     * @param input
     *            input string to be url decoded
     * @param decodePlus
     *            true to decode '+' as a space
     * @return the decoded string, or input itself if nothing was decoded
     */
    static String urlDecode(String input, boolean decodePlus) {
        // buf stays null until something is decoded, so an input without escapes is returned as
        // the same object.
        StringBuilder buf = null;
        byte[] utf8bytes = null;
        int length = input.length();
        int start = 0;
        for (int i = 0; i < length; i++) {
            char ch = input.charAt(i);
            if (decodePlus && ch == '+') {
                buf = prepareBuffer(buf, input, start, i);
                buf.append(' ');
                start = i + 1;
            } else if (ch == '%') {
                int accBytes = 0;
                int end = i;
                // A run of consecutive escapes is gathered into one byte array so multibyte UTF-8
                // sequences decode together. A % within the last two characters, or one followed
                // by a non-hex character, ends the run and stays literal.
                while (ch == '%' && i + 2 < length) {
                    int v1 = hex(input.charAt(i + 1));
                    int v2 = hex(input.charAt(i + 2));
                    if (v1 < 0 || v2 < 0) {
                        break;
                    }
                    if (utf8bytes == null) {
                        // pessimistically allocate bytes since the string
                        // contains a lot of encoding
                        utf8bytes = new byte[length / 3];
                    }
                    // Each byte takes three input characters, so at most length / 3 bytes fit; the
                    // array is reused for later runs because accBytes restarts at 0.
                    utf8bytes[accBytes++] = (byte) ((v1 << 4) + v2);
                    i += 3;
                    if (i >= length) {
                        break;
                    }
                    ch = input.charAt(i);
                }
                if (accBytes > 0) {
                    buf = prepareBuffer(buf, input, start, end);
                    // A single byte becomes the char with that code, so %E9 gives é, while longer
                    // runs are decoded as UTF-8, so %C3%A9 gives é as well.
                    if (accBytes == 1) {
                        buf.append((char) (utf8bytes[0] & 0xFF));
                    } else {
                        try {
                            buf.append(new String(utf8bytes, 0, accBytes, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    // i now points just past the run and is stepped back because the for loop
                    // increments it. For a%20b the run ends at i = 4, a and a space are appended,
                    // start becomes 4, and the tail b is added after the loop.
                    start = i;
                    i--;
                }
            }
        }
        if (buf != null) {
            if (start < length) {
                buf.append(input, start, length);
            }
            return buf.toString();
        } else {
            return input;
        }
    }

    /**
     * Creates the builder on first use, sized to the whole input, and copies the pending literal
     * text from start up to end.
     */
    private static StringBuilder prepareBuffer(StringBuilder buf, String source, int start, int end) {
        if (buf == null) {
            buf = new StringBuilder(source.length());
        }
        if (end > start) {
            buf.append(source, start, end);
        }
        return buf;
    }

    /**
     * Value of one hex digit in either case, or -1 for any other character, which urlDecode treats
     * as not an escape.
     */
    static int hex(char ch) {
        switch (ch) {
            case '0':
                return 0x0;
            case '1':
                return 0x1;
            case '2':
                return 0x2;
            case '3':
                return 0x3;
            case '4':
                return 0x4;
            case '5':
                return 0x5;
            case '6':
                return 0x6;
            case '7':
                return 0x7;
            case '8':
                return 0x8;
            case '9':
                return 0x9;
            case 'a':
            case 'A':
                return 0xA;
            case 'b':
            case 'B':
                return 0xB;
            case 'c':
            case 'C':
                return 0xC;
            case 'd':
            case 'D':
                return 0xD;
            case 'e':
            case 'E':
                return 0xE;
            case 'f':
            case 'F':
                return 0xF;
        }
        return -1;
    }
}
