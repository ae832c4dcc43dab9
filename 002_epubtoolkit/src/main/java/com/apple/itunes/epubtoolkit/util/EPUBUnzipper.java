/*
 * Contract for extracting an archive from a file or a stream into a directory, and for packing a
 * directory into an archive file.
 */
package com.apple.itunes.epubtoolkit.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface EPUBUnzipper {

    void unzip(File zipFile, File outputDir) throws IOException;

    void zip(File inputDir, File outputFile) throws IOException;

    void unzip(InputStream is, File destination) throws IOException;

}
