/*
 * Wraps XML input as both a SAX InputSource and a javax.xml.transform Source, fed either from a
 * file or from the bytes of a string or serialized JDOM document. File-based constructors open a
 * FileInputStream at once and keep it open. The caller must call cleanup once parsing is done, and
 * finalize logs a warning when that never happened.
 */
package com.apple.itunes.epubtoolkit.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.transform.Source;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public class DocumentInputSource extends InputSource implements Source {
    private static Logger log = LogManager.getLogger(DocumentInputSource.class);

    private File file;
    private FileInputStream fileInputStream;

    /**
     * The URL is turned into a URI and then into a File, so only file: locations can be used;
     * File(URI) rejects others.
     */
    public DocumentInputSource(URL url) throws FileNotFoundException, URISyntaxException {
        this(new URI(url.toExternalForm()));
    }

    public DocumentInputSource(URI uri) throws FileNotFoundException {
        this(new File(uri));
    }

    public DocumentInputSource(File file) throws FileNotFoundException {
        this.file = file;
        fileInputStream = new FileInputStream(file);
        setByteStream(fileInputStream);
    }

    public DocumentInputSource(String string) throws IOException {
        super(new ByteArrayInputStream(string.getBytes("UTF-8")));
    }

    public DocumentInputSource(String string, String charsetName) throws UnsupportedEncodingException {
        super(new ByteArrayInputStream(string.getBytes(charsetName)));
    }

    /**
     * The document is serialized with XMLOutputter's default format and passed on as a UTF-8
     * string.
     */
    public DocumentInputSource(Document document) throws IOException {
        this(new XMLOutputter().outputString(document));
    }

    @Override
    protected void finalize() throws Throwable {
        if (fileInputStream != null) {
            log.warn("DocumentInputSource FileInputStream for file: " + file.getName() + " was not closed");
        }
        super.finalize();
    }

    /**
     * Nulling the stream turns repeated calls into no-ops and silences the finalize warning;
     * string-based instances have no stream, so cleanup does nothing for them.
     */
    public void cleanup() {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (Exception e) {
                log.error("Cannot close FileInputStream for file: " + file.getName(), e);
            }
            fileInputStream = null;
        }
    }
}
