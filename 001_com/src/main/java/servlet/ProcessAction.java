/*
 * Does the work behind each server action: tagging and archiving the current MP3 found by
 * Mp3Processor, serving static files under the working directory, and relaying artist and track
 * lookups as response text. Every method writes straight to the connection's DataOutputStream.
 * handleMP3Request and handleStaticRequest write their own response headers, while getStats,
 * getVersion and the stream-taking addTrackToLastFm write plain text with no header. Song details
 * gathered for an MP3 are stored in the requester's session, and downloaded album art is saved
 * beside the song before tags are added.
 */
package servlet;

import enums.FileType;
import enums.MethodEnum;
import enums.ReturnCodes;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.blinkenlights.jid3.ID3Exception;
import org.xml.sax.SAXException;

import server.Request;

import util.CddbLookUp;
import util.Constants;
import util.LastFmLookup;
import util.LastFmTrackStats;
import util.Mp3Processor;
import util.SafeString;
import util.SongInfo;
import util.Util;

public class ProcessAction {
    private static Log LOG = LogFactory.getLog(ProcessAction.class);

    /**
     * The file from findCurrentMP3 is deleted in the finally block on success and failure alike,
     * after saveMP3 has run or the failure has occurred.
     */
    public static void handleMP3Request(DataOutputStream output, MethodEnum method, Request request) throws IOException, ID3Exception {
        LOG.info("handling mp3 request");

        File currentMP3 = null;
        File coverArt = null;
        try {

            LOG.info("Finding current mp3");
            currentMP3 = Mp3Processor.findCurrentMP3();
            String title = request.getParamter(Constants.PARAM_TITLE);
            String artist = request.getParamter(Constants.PARAM_ARTIST);
            String stationId = request.getParamter(Constants.PARAM_STATION_ID);
            String pandoraUserName = request.getParamter(Constants.PARAM_PANDORA_USER_NAME);
            String cddbLookUp = request.getParamter(Constants.PARAM_CDDB_LOOKUP);
            String addToItunes = request.getParamter(Constants.PARAM_ADD_TO_ITUNES);
            // SongInfo starts from the client-supplied artist and title; the optional lookups
            // below are given it to fill in further details.
            SongInfo songInfo = new SongInfo(artist, title);

            boolean addToItunesFlag = false;
            // These flags count only when the value is exactly on; any other value, or no
            // parameter at all, leaves them off.
            if (addToItunes != null && addToItunes.equals("on")) {
                addToItunesFlag = true;
            }

            if (cddbLookUp != null && cddbLookUp.equals("on")) {
                // A failed lookup is logged and ignored, so tagging goes ahead with whatever
                // SongInfo already holds.
                try {
                    LOG.info("looking up ID3 tag info 4 [" + artist + "|" + title + "]");
                    CddbLookUp.lookup(songInfo);
                } catch (Exception e) {
                    LOG.warn("failed lookup -- no biggy: " + e.getMessage());
                }
            }

            // The station name is looked up only when both the station id and the user name were
            // sent.
            if (stationId != null && pandoraUserName != null) {
                LOG.info("Finding Station Name");
                try {
                    String stationName = LastFmLookup.getStationName(pandoraUserName, stationId);
                    songInfo.setStationName(stationName);
                } catch (Exception e) {
                    LOG.warn("unable to lookup station name", e);
                }
            }
            // Stored in the session before tagging, so it is already there if a later step throws.
            request.getSession().setAttribute(Constants.ATTR_SONG_INFO, songInfo);

            String albumImgLoc = request.getParamter(Constants.PARAM_ALBUM_IMG_LOC);
            // The image file is named after the album, so art needs an album name. With no album
            // or no image location, tagging proceeds with coverArt left null.
            if (songInfo.getAlbum() != null && albumImgLoc != null) {
                LOG.info("Finding Album Art");
                try {
                    coverArt = saveAlbumImage(songInfo, albumImgLoc);
                } catch (Exception e) {
                    LOG.warn("unable to save img - albumImgLoc: " + albumImgLoc + " songInfo: " + songInfo + ". error: " + e.getMessage());
                }
            } else {
                LOG.warn("unable to save img - albumImgLoc: " + albumImgLoc + " songInfo: " + songInfo);
            }

            Mp3Processor.addID3Tags(currentMP3, coverArt, request.getParamter(Constants.PARAM_COMMENT), songInfo);


            LOG.debug("cruise on - dealing with file manually");
            // The OK header goes out before saveMP3, which is handed the same stream for the body.
            output.writeBytes(Util.writeResponseHeader(ReturnCodes.OK, FileType.HTML, null));
            LOG.info("Moving current mp3 to folder");
            Mp3Processor.saveMP3(songInfo, currentMP3, FileType.MP3, output, addToItunesFlag);

        } finally {
            if (currentMP3 != null)
                currentMP3.delete();
        }
    }

    /**
     * The path is the text between the first / and " HTTP". For example, "GET /css/site.css
     * HTTP/1.1" gives css/site.css and type CSS, and an empty path falls back to DEFAULT_PAGE. An
     * extension that names no FileType makes valueOf throw IllegalArgumentException, which the
     * IOException catch does not handle, so Server answers with a 500.
     */
    public static void handleStaticRequest(DataOutputStream output, MethodEnum method, String url) throws IOException {
        LOG.info("processing static request. path: " + url);
        String path = url.substring(url.indexOf("/") + 1, url.indexOf(" HTTP"));
        LOG.info("path = " + path);
        if (path.trim().length() == 0) {
            path = Constants.DEFAULT_PAGE;
        }
        LOG.debug("using path: " + path);
        FileInputStream fileInputStream = null;
        try {
            int beginIndex = path.lastIndexOf(".");
            // A path with no dot also throws outside the IOException handler, so it yields a 500
            // rather than a 404.
            if (beginIndex == -1)
                throw new RuntimeException("Invalid request: " + path);
            String documentType = path.substring(beginIndex + 1).toUpperCase();
            LOG.info("documentType = " + documentType);
            FileType fileType = FileType.valueOf(documentType);
            LOG.info("fileType = " + fileType);
            // An IOException here yields a 404, but the containment check inside throws a
            // RuntimeException, which goes back to Server as a 500.
            File staticFile = resolveStaticFile(path);
            // Opened before the OK header is written, so a missing file gets only the 404 answer.
            fileInputStream = new FileInputStream(staticFile);
            output.writeBytes(Util.writeResponseHeader(ReturnCodes.OK, fileType, null));
            // HEAD gets the header alone, with no body.
            if (method == MethodEnum.GET || method == MethodEnum.POST) {
                Util.writeBinary(fileInputStream, output);
            }
        } catch (IOException e) {
            output.writeBytes(Util.writeResponseHeader(ReturnCodes.NOT_FOUND, FileType.HTML, null));
            output.writeBytes("file not found");
        } finally {
            if (fileInputStream != null)
                fileInputStream.close();
        }

    }

    /**
     * Canonicalises both the working directory and the requested path, which resolves .. segments
     * and symbolic links, and accepts the file only if its path starts with the base path plus a
     * separator. For example, with base /srv/app, ../etc/x resolves to /srv/etc/x and is refused.
     * The separator suffix stops /srv/app2/x from passing as if it were inside /srv/app.
     */
    private static File resolveStaticFile(String path) throws IOException {
        File baseDir = new File(".").getCanonicalFile();
        File requested = new File(baseDir, path).getCanonicalFile();
        String basePath = baseDir.getPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        // A request that resolves to the base directory itself is also refused, since its path
        // lacks the trailing separator.
        if (!requested.getPath().startsWith(basePath))
            throw new RuntimeException("Invalid request: " + path);
        return requested;
    }

    /**
     * Wraps the bio text for the artist parameter in a reader and hands it to Util.writeFile along
     * with output; the reader is closed in finally.
     */
    public static void getArtistBio(Request request, DataOutputStream output) throws IOException, SAXException {
        BufferedReader bufferedReader = null;
        try {
            String bio = LastFmLookup.getBio(request.getParamter(Constants.PARAM_ARTIST));
            bufferedReader = new BufferedReader(new StringReader(bio));
            Util.writeFile(bufferedReader, output);
        } finally {
            if (bufferedReader != null)
                bufferedReader.close();
        }
    }

    /**
     * Same pattern as getArtistBio but keyed by artist and title; the local named bio holds the
     * top-fans text.
     */
    public static void getTopFans(Request request, DataOutputStream output) throws IOException, SAXException {
        BufferedReader bufferedReader = null;
        try {
            String bio = LastFmLookup.getTopFans(request.getParamter(Constants.PARAM_ARTIST), request.getParamter(Constants.PARAM_TITLE));
            bufferedReader = new BufferedReader(new StringReader(bio));
            Util.writeFile(bufferedReader, output);
        } finally {
            if (bufferedReader != null)
                bufferedReader.close();
        }
    }

    public static void getVersion(DataOutputStream output) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            // The " Ver: " literal plus the extra " " puts two spaces between the colon and the
            // version.
            sb.append(Constants.APP_NAME).append(" Ver: ").append(" ").append(Constants.APP_VERSION).append(" ").append(Constants.APP_RELEASE);
            output.writeBytes(sb.toString());
        } catch (Exception e) {
            output.writeBytes("Version information not found");
        }
    }

    /**
     * This overload writes its fixed success line only after LastFmLookup.addTrack returns. Any
     * exception propagates to Server, which wraps it.
     */
    public static void addTrackToLastFm(Request request, DataOutputStream response) throws IOException, SAXException, NoSuchAlgorithmException {
        LastFmLookup.addTrack(request);
        response.writeBytes("successfully added track to last.fm");
    }

    /**
     * Builds an HTML table fragment from the track stats. The image cell and the hidden input
     * holding the album image location appear only when that location is known. Any failure,
     * including a null lookup result, is answered with a fixed no-stats message.
     */
    public static void getStats(Request request, DataOutputStream response) throws IOException {
        try {
            LastFmTrackStats lastFmTrackStat = LastFmLookup.getTrackStat(request.getParamter(Constants.PARAM_ARTIST), request.getParamter(Constants.PARAM_TITLE));
            StringBuilder sb = new StringBuilder();
            sb.append("<table>");
            if (lastFmTrackStat.getAlbumImageLocation() != null)
                sb.append("<tr><td>").append("<img src=\"").append(lastFmTrackStat.getAlbumImageLocation()).append("\" border=\"0\"/><br/>").append("<input name=\"albumImgLocaction\" id=\"albumImgLocaction\" type=\"hidden\" value=\"").append(lastFmTrackStat.getAlbumImageLocation()).append("\"/>");
            sb.append("</td></tr>").append(lastFmTrackStat.getTrackStats()).append("</td></tr><tr><td>").append(lastFmTrackStat.getSimilarArtist()).append("</tr></td></table>");
            response.writeBytes(sb.toString());
        } catch (Exception e) {
            response.writeBytes("No song stats found for this artist");
        }
    }

    /**
     * This overload writes nothing. It throws if either credential parameter is missing, and
     * otherwise only logs the song title.
     */
    public static void addTrackToLastFm(Request request, SongInfo songInfo) throws NoSuchAlgorithmException, IOException, SAXException {
        String password = request.getParamter(Constants.PARAM_LAST_FM_PASSWORD);
        String userName = request.getParamter(Constants.PARAM_LAST_FM_USER_NAME);
        LOG.debug("userName [" + userName + "]");
        if (password == null || userName == null)
            throw new RuntimeException("unable to authenticate to last.fm");
        LOG.info("successfully addd track: " + songInfo.getTitle() + "\n\n");
    }

    /**
     * The file type is the text after the last dot of the location, so cover.jpg gives JPG, and an
     * unknown extension throws before any connection opens. The image is written into the folder
     * from Util.createSongHierarchy as the safe album name plus the lower-cased type, and that
     * File is returned.
     */
    public static File saveAlbumImage(SongInfo songInfo, String imgLocation) throws IOException {
        int index = imgLocation.lastIndexOf(".");
        if (index == -1)
            throw new RuntimeException("invalid coverArt name: " + imgLocation);
        String fileTypeString = imgLocation.substring(index + 1);
        FileType fileType = FileType.valueOf(fileTypeString.toUpperCase());
        HttpURLConnection httpConn = null;
        FileOutputStream fileOutputStream = null;
        File coverArt;
        try {

            URL url = new URL(imgLocation);
            URLConnection conn = url.openConnection();
            // The cast means only http or https locations work; any other scheme throws
            // ClassCastException here.
            httpConn = (HttpURLConnection) conn;
            // Redirects are not followed, so only the response from this exact location is read.
            httpConn.setInstanceFollowRedirects(false);
            conn.connect();
            InputStream in = conn.getInputStream();

            File songHierarchy = Util.createSongHierarchy(songInfo);
            coverArt = new File(songHierarchy, SafeString.getSafeFileName(songInfo.getAlbum()) + "." + fileType.toString().toLowerCase());

            fileOutputStream = new FileOutputStream(coverArt);
            // Copies the download in 32 KB (32768-byte) chunks until read returns -1.
            byte[] buf = new byte[1024 * 32];
            int i;
            while ((i = in.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, i);
            }
            LOG.info("saved album image: " + coverArt.getAbsolutePath());
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return coverArt;
    }
}
