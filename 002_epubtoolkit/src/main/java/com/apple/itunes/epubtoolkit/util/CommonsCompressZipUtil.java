/*
 * Packs and unpacks EPUB-style zip archives with Apache Commons Compress. Both unzip variants pass
 * every entry name through getOutpuFile before writing, and it rejects names that resolve outside
 * the destination. zip writes the mimetype file and then the META-INF tree, both uncompressed.
 * Only then does it switch the stream to deflate for everything else, so those two, when present,
 * lead the archive. For uncompressed entries, appendEpubFileTree calls calculateCRC first, because
 * size and CRC must be known before the entry header is written.
 */
package com.apple.itunes.epubtoolkit.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Enumeration;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class CommonsCompressZipUtil implements EPUBUnzipper {

    @Override
    public void unzip(File zipFile, File outputDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile);) {
            // One 64 KB buffer is reused for every entry; FileUtilities.write only borrows it.
            byte[] buffer = new byte[65536];
            for (Enumeration<ZipArchiveEntry> entries = zip.getEntries(); entries.hasMoreElements();) {
                ZipArchiveEntry entry = entries.nextElement();
                // The name is resolved and checked before the entry type is looked at, so even a
                // directory entry pointing outside outputDir aborts the whole extraction with a
                // SecurityException.
                File outputFile = getOutpuFile(outputDir, entry);
                if (entry.isDirectory()) {
                    outputFile.mkdirs();
                } else {
                    try (InputStream entryContent = zip.getInputStream(entry);) {
                        FileUtilities.write(outputFile, entryContent, buffer);
                    }
                }
            }
        }
    }

    @Override
    public void zip(File inputDir, File outputFile) throws IOException {
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(outputFile);) {
            // Entries get no method of their own, so the stream's default decides compression: it
            // must be STORED while mimetype and META-INF are written, and the later setMethod call
            // switches it.
            zip.setMethod(ZipArchiveOutputStream.STORED);
            byte[] buffer = new byte[65536];
            // put mimetype and META-INF first
            appendEpubFileTree(inputDir, new File(inputDir, "mimetype"), zip, buffer, ZipArchiveOutputStream.STORED);
            // A missing mimetype or META-INF is neither a file nor a directory, so nothing is
            // added for it.
            appendEpubFileTree(inputDir, new File(inputDir, "META-INF"), zip, buffer, ZipArchiveOutputStream.STORED);
            // put all of the other files (these are deflated)
            zip.setMethod(ZipArchiveOutputStream.DEFLATED);
            // The two top-level names already written are filtered out so their files are not
            // added twice.
            File[] remainingFiles = inputDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return !(name.equals("mimetype") || name.equals("META-INF"));
                }
            });
            for (File f : remainingFiles) {
                appendEpubFileTree(inputDir, f, zip, buffer, ZipArchiveOutputStream.DEFLATED);
            }
        }
    }

    private void appendEpubFileTree(File root, File file, ZipArchiveOutputStream zip, byte[] buffer, int method)
            throws IOException {
        if (file.isFile()) {
            if (file.getName().endsWith("/rsrc")) {
                return;
            }
            String absolutePath = file.getAbsolutePath();
            // Drops root's path plus one separator: root /x/book and file /x/book/OEBPS/a.xhtml
            // give OEBPS/a.xhtml.
            String relativePath = absolutePath.substring(root.getAbsolutePath().length() + 1);
            // Names are stored in decomposed Unicode form, so é becomes e followed by a combining
            // accent.
            String relativePathNFD = Normalizer.normalize(relativePath, Normalizer.Form.NFD);
            ZipArchiveEntry entry = new ZipArchiveEntry(relativePathNFD);
            // STORED entries need size and CRC set before putArchiveEntry, which costs an extra
            // full read of the file.
            if (method == ZipArchiveOutputStream.STORED) {
                entry.setSize(file.length());
                entry.setCrc(calculateCRC(file).getValue());
            }
            zip.putArchiveEntry(entry);
            try (InputStream inputStream = new FileInputStream(file);) {
                int byteReadCount;
                while ((byteReadCount = inputStream.read(buffer)) > 0) {
                    zip.write(buffer, 0, byteReadCount);
                }
            } finally {
                zip.closeArchiveEntry();
            }

        } else if (file.isDirectory()) {
            File[] contents = file.listFiles();
            for (File item : contents) {
                appendEpubFileTree(root, item, zip, buffer, method);
            }
        }
    }

    @Override
    public void unzip(InputStream is, File destination) throws IOException {
        // Streaming read: names are decoded as UTF-8, Unicode extra fields are honoured, and
        // stored entries that use a data descriptor are accepted.
        try (ZipArchiveInputStream zis = new ZipArchiveInputStream(is, "UTF-8", true, true);) {
            ZipArchiveEntry entry;
            while ((entry = zis.getNextZipEntry()) != null) {
                // Directory entries are skipped; folders come into being through mkdirs on each
                // file's parent.
                if (!entry.isDirectory()) {
                    File outputFile = getOutpuFile(destination, entry);
                    outputFile.getParentFile().mkdirs();
                    final byte[] data = new byte[8192];
                    try (OutputStream dest = new BufferedOutputStream(new FileOutputStream(outputFile), data.length);) {
                        int count;
                        while ((count = zis.read(data, 0, data.length)) != -1) {
                            dest.write(data, 0, count);
                        }
                        dest.flush();
                    }
                }
            }
        }
    }

    /**
     * Reads the whole file in 1 KB blocks and returns the checksum object; callers take getValue.
     */
    public static CRC32 calculateCRC(File file) throws IOException {
        CRC32 result = new CRC32();
        try (InputStream inputStream = new FileInputStream(file);) {
            byte[] buffer = new byte[1024];
            int readCount = inputStream.read(buffer);
            while (readCount > 0) {
                result.update(buffer, 0, readCount);
                readCount = inputStream.read(buffer);
            }
            return result;
        }
    }

    static File getOutpuFile(File destinationDir, ZipArchiveEntry entry) throws IOException {
        File outputFile = new File(destinationDir, entry.getName());
        String canonicalDestinationDir = destinationDir.getCanonicalPath();
        String canonicalOutputFile = outputFile.getCanonicalPath();
        // The separator is appended so a sibling such as /out2 does not pass for /out, and an
        // entry that resolves to the directory itself fails; entry ../x under /tmp/out resolves to
        // /tmp/x and throws.
        if (!canonicalOutputFile.startsWith(canonicalDestinationDir + File.separator)) {
            throw new SecurityException("An attempt to extract outside of target directory: " + entry.getName());
        }
        return outputFile;
    }
}
