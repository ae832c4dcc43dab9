/*
 * Shared helpers for a small HTTP responder and for the song archive. writeResponseHeader builds a
 * complete HTTP/1.0 header block, writeFile and writeBinary stream text or bytes after it, and
 * createSongHierarchy creates the directory a song is saved into. The helpers are static and keep
 * no state besides the logger.
 */
package util;

import enums.FileType;
import enums.ReturnCodes;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import properties.DefaultProperties;

public class Util {


    private static Log LOG = LogFactory.getLog(Util.class);

    /**
     * Builds the status line, a Date header, a Content-Type and fixed caching and connection
     * headers, ending with the blank line that separates header from body. Example: OK, MP3 and
     * "My Song" give 200 OK and a Content-Disposition with filename=My_Song.
     */
    public static String writeResponseHeader(ReturnCodes returnCode, FileType fileType, String fileName) {
        StringBuilder header = new StringBuilder("HTTP/1.0 ");
        switch (returnCode) {
            case OK:
                header.append("200 OK");
                break;
            case BAD_REQUEST:
                header.append("400 Bad Request");
                break;
            case FORBIDDEN:
                header.append("403 Forbidden");
                break;
            case NOT_FOUND:
                header.append("404 Not Found");
                break;
            case INTERNAL_ERROR:
                header.append("500 Internal Server Error");
                break;
            case NOT_IMPLEMENTED:
                header.append("501 Not Implemented");
                break;
        }

        header.append("\r\n");
        header.append("Date: " + new Date() + "\r\n");

        switch (fileType) {
            case MP3:
                header.append("Content-Type: application/mp3\r\n");
                if (fileName != null) {
                    LOG.info("setting fileName: " + fileName);
                    // Spaces become underscores and CR/LF are removed, so the name cannot split
                    // into extra header lines.
                    header.append("Content-Disposition: attachment; filename=").append(fileName.replace(" ", "_").replaceAll("[\\r\\n]", "")).append("\r\n");
                }
                break;
            case JPEG:
                header.append("Content-Type: image/jpeg\r\n");
                break;
            case JPG:
                header.append("Content-Type: image/jpeg\r\n");
                break;
            case GIF:
                header.append("Content-Type: image/gif\r\n");
                break;
            case ZIP:
                header.append("Content-Type: application/x-zip-compressed\r\n");
                break;
            // Any file type without its own case here is sent as text/html.
            default:
                header.append("Content-Type: text/html\r\n");
        }

        header.append("Cache-Control: no-cache, no-store, must-revalidate, max-age=-1\r\n");
        header.append("Server: Pandora's Jar\r\n");
        header.append("Connection: close\r\n");
        header.append("\r\n");

        return header.toString();
    }

    /**
     * Re-terminates every line with CRLF whatever the source used. writeBytes keeps only the low
     * byte of each char.
     */
    public static void writeFile(BufferedReader bufferedReader, DataOutputStream output) throws IOException {
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            output.writeBytes(line + "\r\n");
        }
    }

    /**
     * Copies in 32 KB chunks until end of stream. Neither stream is closed, so the caller owns
     * both.
     */
    public static void writeBinary(InputStream fileInputStream, OutputStream output) throws IOException {
        byte[] buf = new byte[32768];
        int i;
        while ((i = fileInputStream.read(buf)) != -1) {
            output.write(buf, 0, i);
        }
    }

    /**
     * Only image and ZIP types count, and MP3 does not.
     */
    public static boolean isMultiMedia(FileType fileType) {
        return fileType == FileType.JPEG || fileType == FileType.JPG || fileType == FileType.GIF || fileType == FileType.ZIP;
    }

    /**
     * Every href=" gains a leading target="_blank" attribute and a fixed host prefix, so href="/x"
     * becomes target="_blank" href="<host>/x". The pattern has no regex metacharacters, so it
     * matches literally.
     */
    public static String addLastFmUrl(String text) {
        return text.replaceAll("href=\"", " target=\"_blank\" href=\"http://last.fm");
    }

    /**
     * Builds and creates mp3/[station]/artist/[album] under the configured archive path, or under
     * mp3 relative to the working directory when none is set, and returns the deepest level. Each
     * name passes through SafeString, existing directories are reused and mkdir results are
     * ignored. Example: station "Rock: Mix", artist "AC/DC" and no album give mp3/Rock Mix/ACDC.
     * The artist must be non-null.
     */
    public static File createSongHierarchy(SongInfo songInfo) {
        LOG.info(songInfo);
        File stationDir = null;
        String mp3ArchivePath = DefaultProperties.getMp3ArchivePath();
        LOG.info("Destination path: " + mp3ArchivePath);
        File mp3Dir;
        if (mp3ArchivePath != null) {
            File archiveDir = new File(mp3ArchivePath);
            if (!archiveDir.exists()) {
                // mkdirs creates any missing parents of the archive path. The levels below use
                // mkdir because each parent exists by then.
                archiveDir.mkdirs();
            }
            mp3Dir = new File(archiveDir, "mp3");
        } else {
            // default
            mp3Dir = new File("mp3");
        }

        if (!mp3Dir.exists()) {
            mp3Dir.mkdir();
        }

        if (songInfo.getStationName() != null) {
            stationDir = new File(mp3Dir, SafeString.getSafeFileName(songInfo.getStationName()));
            if (!stationDir.exists()) {
                stationDir.mkdir();
            }
        }

        File artistDir = new File((stationDir != null ? stationDir : mp3Dir), SafeString.getSafeFileName(songInfo.getArtist()));
        if (!artistDir.exists()) {
            artistDir.mkdir();
        }

        File saveDir = artistDir;

        String album = songInfo.getAlbum();
        LOG.info("album = " + album);
        if (album != null) {
            File albumDir = new File(artistDir, SafeString.getSafeFileName(album));
            if (!albumDir.exists()) {
                albumDir.mkdir();
            }
            saveDir = albumDir;
        }
        return saveDir;
    }
}
