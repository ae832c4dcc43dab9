/*
 * Locates an MP3 in the system temp directory, waits until it is stable, copies it out, tags it
 * and files it into the song archive. findCurrentMP3 drives the capture: it scans the temp tree
 * through joinMp3s, which keeps files whose content contains the text LAME. It sorts them newest
 * first and picks the second-newest, then re-scans each second until a scan picks the same name as
 * the first one, and copies that file. addID3Tags writes a fresh ID3v2.3 tag onto a file, and
 * saveMP3 copies a file into the directory tree built by Util.createSongHierarchy. The class keeps
 * no state besides its constants and logger.
 */
package util;

import enums.FileType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.blinkenlights.jid3.ID3Exception;
import org.blinkenlights.jid3.MP3File;
import org.blinkenlights.jid3.MediaFile;
import org.blinkenlights.jid3.v2.APICID3V2Frame;
import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;

import properties.DefaultProperties;

public class Mp3Processor {

    /**
     * Used both when no temp directory variable is set and when a scan finds fewer than two MP3s.
     */
    private static String ERR_TMP_NOT_FOUND =
            "unable to find file make sure you have Pandora running in a FIRFOX browser";

    private static Log LOG = LogFactory.getLog(Mp3Processor.class);

    public static File findCurrentMP3() throws IOException {
        LOG.info("locating mp3");

        File  currentTmpMp3 = findCurrentTmpMp3();
        LOG.debug("checking file integrity for file: " + currentTmpMp3.getName());

        int loopCount = 0;
        // An interrupted sleep is ignored and the loop simply re-scans. loopCount is checked
        // before it is incremented, so the exception fires on the 42nd mismatching re-scan, when
        // loopCount is 41.
        while (true) {
            try {
                LOG.debug("sleeping for a second");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            File currentMp3Refetched = findCurrentTmpMp3();
            if (currentMp3Refetched.getName().equals(currentTmpMp3.getName())) {
                LOG.debug("file integrity check complete");
                // Only names are compared, so a match copies the File found by the first scan into
                // a fixed-name copy in the same directory, overwriting any earlier copy, and
                // returns that copy.
                return copyFile(currentTmpMp3, new File(currentTmpMp3.getParent(), "pandorasJarTmpFile.mp3"));
            }
            if (loopCount > 40) {
                throw new RuntimeException("File integrity could not be confirmed after 40 loops - process aborted");
            }
            loopCount++;
        }
    }

    /**
     * Retries the full scan up to getTmpMp3RetryCount times, one second apart, and returns the
     * second-newest MP3. Any exception, including the fewer-than-two-files error, counts as a
     * failed attempt, and the last one is rethrown as a RuntimeException carrying only the
     * message. Example: with a retry count of 3, two failed scans and then a success give two
     * sleeps, then index 1 is returned. A retry count below 1 skips the loop and indexes the empty
     * array.
     */
    private static File findCurrentTmpMp3() {
        int retryCount = DefaultProperties.getTmpMp3RetryCount();
        File[] mp3Files = {};
        int x = 0;
        while (x < retryCount) {
            try {
                mp3Files = getJoinedPandoraMp3FilesInDecendingOrder();
            } catch (Exception e) {
                if ((x + 1) == retryCount) {
                    throw new RuntimeException(e.getMessage());
                }
                LOG.info("Mp3 file was not located retrying after 1 second. loop count: " + (x + 1));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
                x++;
                continue;
            }
            break;
        }
        return mp3Files[1];
    }

    /**
     * Collects every detected MP3 under the temp directory and sorts the combined list newest
     * first, since each directory was ordered separately. It requires at least two entries so that
     * index 1 exists for the caller.
     */
    private static File[] getJoinedPandoraMp3FilesInDecendingOrder() throws IOException {
        List<File> mp3s = new ArrayList<File>();

        File tempDir = findTempDir();

        joinMp3s(mp3s, tempDir);
        File[] joinedMp3s = mp3s.toArray(new File[mp3s.size()]);
        sortFilesByLastModified(joinedMp3s);
        if (joinedMp3s.length < 2) {
            throw new RuntimeException(ERR_TMP_NOT_FOUND);
        }
        return joinedMp3s;
    }

    /**
     * TEMP is preferred, and TMP is consulted when TEMP is unset or empty. Only a missing TMP
     * fails, with the same error as an empty scan.
     */
    private static File findTempDir() {
        String tmpDir = System.getenv("TEMP");
        if (tmpDir == null || tmpDir.length() == 0) {
            tmpDir = System.getenv("TMP");
        }
        if (tmpDir == null) {
            throw new RuntimeException(ERR_TMP_NOT_FOUND);
        }
        return new File(tmpDir);
    }

    /**
     * True when the file was modified less than three hours before now. Example: modified at
     * 10:00, a check at 12:59 gives true and a check at 13:00 gives false, because before is
     * strict. A file with no readable time reports 0 and counts as old.
     */
    private static boolean isFileRecent(File file) {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(file.lastModified()));
        calendar.add(Calendar.HOUR, 3);
        return now.before(calendar.getTime());
    }

    /**
     * Walks lookinDir newest first, recursing into subdirectories in that order and appending
     * detected MP3s to mp3s. A recent non-MP3 file is skipped, but the first non-MP3 older than
     * three hours ends the scan of this directory only, and the caller's loop continues. Because
     * entries are newest first, nothing after that file is visited, including older
     * subdirectories.
     */
    public static void joinMp3s(List<File> mp3s, File lookinDir) throws IOException {
        LOG.debug("\n***processing directory: " + lookinDir.getName() + "***\n");
        // listFiles returns null when the path is not a readable directory, which is skipped.
        File[] files = lookinDir.listFiles();
        if (files == null) {
            return;
        }
        sortFilesByLastModified(files);
        for (File currentFile : files) {
            if (!currentFile.isDirectory()) {
                if (isMp3(currentFile)) {
                    LOG.debug("mp3 found adding currentFile: " + currentFile.getName());
                    mp3s.add(currentFile);
                } else {
                    if (isFileRecent(currentFile)) {
                        LOG.debug("recent non mp3 file found: " + currentFile.getName() + " - will continue to next file");
                        continue;
                    }
                    LOG.debug("no more mp3 found in dir");
                    return;
                }
            } else {
                joinMp3s(mp3s, currentFile);
            }
        }
        LOG.debug("no more mp3 found in dir");
    }

    private static void printFiles(File[] files) {
        LOG.debug("working with files");
        for (File file : files) {
            LOG.debug(file.getName());
        }
    }

    /**
     * Reads the file in 32 KB chunks, decodes each with the platform charset, and reports an MP3
     * when any chunk contains the text LAME. Read errors, including a file that cannot be opened,
     * yield false, and the stream is closed in finally either way.
     */
    private static boolean isMp3(File file) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[32768];
            String fragment;
            do {
                if (is.read(buffer) == -1) {
                    LOG.debug("file " + file.getName() + " is not an mp3");
                    return false;
                }
                fragment = new String(buffer);
            } while (fragment.indexOf("LAME") == -1);
            return true;
        } catch (IOException e) {
            LOG.debug("unable to parse file: " + file + " marking file as non-mp3");
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.info("unable to clode input stream: " + e.getMessage());
                }
            }
        }
    }

    // newest first
    public static void sortFilesByLastModified(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            // Orders by descending timestamp. Arrays.sort on objects is stable, so equal times
            // keep their listing order, and files whose time cannot be read report 0 and sort
            // last.
            public int compare(File o1, File o2) {

                if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                } else if (o1.lastModified() < o2.lastModified()) {
                    return +1;
                } else {
                    return 0;
                }

            }

        });
    }

    /**
     * Overwrites dst if it exists and returns it. Both streams are closed by try-with-resources
     * even when a read or write fails.
     */
    public static File copyFile(File src, File dst) throws IOException {
        LOG.info("copying file[" + src.getAbsolutePath() + "] to temp[" + dst.getAbsolutePath() + "]");
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            // Stops on the first read that returns zero or less.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        return dst;
    }

    /**
     * Replaces any existing tag with a new ID3v2.3 tag built only from the non-null fields of
     * songInfo, and sync then writes it into currentMP3.
     */
    public static void addID3Tags(File currentMP3, File coverArt, String comment, SongInfo songInfo) throws ID3Exception, IOException {
        LOG.info("adding ID3 tags: " + songInfo.toString());
        MediaFile oMediaFile = new MP3File(currentMP3);

        ID3V2_3_0Tag oID3V2_3_0Tag = new ID3V2_3_0Tag();

        if (coverArt != null) {
            LOG.info("setting ID3 cover art");
            // The whole cover image is read into memory and always labelled image/jpg. Its
            // description is the album name, or unknown when there is none.
            ByteArrayOutputStream imageBinary = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(coverArt)) {
                Util.writeBinary(in, imageBinary);
            }
            APICID3V2Frame apicid3V2Frame =
                    new APICID3V2Frame("image/jpg", APICID3V2Frame.PictureType.FrontCover,
                            songInfo.getAlbum() != null ? songInfo.getAlbum() : "unknown", imageBinary.toByteArray());
            oID3V2_3_0Tag.addAPICFrame(apicid3V2Frame);
        }

        if (songInfo.getAlbum() != null) {
            oID3V2_3_0Tag.setAlbum(songInfo.getAlbum());
        }

        if (songInfo.getArtist() != null) {
            oID3V2_3_0Tag.setArtist(songInfo.getArtist());
        }

        // The station name takes priority over the comment argument, but the comment field is set
        // only when that argument is non-null.
        if (comment != null) {
            if(songInfo.getStationName() != null){
                oID3V2_3_0Tag.setComment(songInfo.getStationName());
            } else {
                oID3V2_3_0Tag.setComment(comment);
            }
        }

        // A non-numeric track number throws NumberFormatException out of this method before the
        // tag is written, whereas a bad year below is silently dropped.
        if (songInfo.getTrackNumber() != null) {
            oID3V2_3_0Tag.setTrackNumber(Integer.parseInt(songInfo.getTrackNumber()));
        }

        if (songInfo.getGenre() != null) {
            oID3V2_3_0Tag.setGenre(songInfo.getGenre());
        }

        if (songInfo.getTitle() != null) {
            oID3V2_3_0Tag.setTitle(songInfo.getTitle());
        }

        if (songInfo.getYear() != null) {
            try {
                oID3V2_3_0Tag.setYear(Integer.parseInt(songInfo.getYear()));
            } catch (NumberFormatException e) {

            }
        }

        oMediaFile.setID3Tag(oID3V2_3_0Tag);


        oMediaFile.sync();
    }

    /**
     * Copies fileToSave to the song hierarchy as artist-title plus the lower-cased fileType string
     * as extension. Artist and title must be non-null because they are trimmed. Example: artist "
     * AC/DC " and title "T.N.T." give the base name ACDC-TNT, because the hyphen survives
     * SafeString while the slash and dots do not.
     */
    public static void saveMP3(SongInfo songInfo, File fileToSave,
                               FileType fileType, DataOutputStream output, boolean addToItunes) throws IOException {

        File file = new File(Util.createSongHierarchy(songInfo),
                SafeString.getSafeFileName(songInfo.getArtist().trim() + "-" +
                        songInfo.getTitle().trim()) + "." + fileType.toString().toLowerCase());

        Mp3Processor.copyFile(fileToSave, file);

        String mp3Path = file.getAbsolutePath();
        if (addToItunes) {
            ITunesManager.addTrackToItunes(mp3Path, songInfo.getStationName());
        }

        LOG.info("\nripped file to: " + mp3Path + "\nyea baby!!!\n");

        // Only MP3 saves report back to the client, as an HTML fragment holding the saved path,
        // and other types write nothing to output.
        if (fileType == FileType.MP3) {
            output.writeBytes("<span style=\"font: 12px arial\">MP3 tagged and saved:</span>" +
                    "<br/><span style=\"font: 12px arial\">" + mp3Path + "</span>");
        }
    }


}
