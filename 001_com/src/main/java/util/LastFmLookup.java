/*
 * Scrapes last.fm web pages for an artist's bio, a track's top fans and a track's statistics,
 * submits played tracks to the Audioscrobbler service, and reads a Pandora station name from a
 * user's RSS feed. Scraping works by locating fixed marker strings in the raw page text and
 * cutting out the HTML between them. getTrackStat chains three helpers, each starting its search
 * where the previous one stopped, so their order matters. addTrack reads the current SongInfo from
 * the request's session and runs a handshake before submitting. The md5 and hex helpers build the
 * submission's authentication token.
 */
package util;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import server.Request;

public class LastFmLookup {
    private static Log LOG = LogFactory.getLog(LastFmLookup.class);
    public static final String ERROR_BIO_NOT_FOUND = "band info not found";
    public static final String ERROR_NOT_FRIENDS_NOT_FOUND = "top friends not found";

    /**
     * Finds the "View wiki recent changes page" marker, then cuts from just after the next
     * "</div>" up to the following "<div style". Any missing marker throws a RuntimeException
     * carrying ERROR_BIO_NOT_FOUND.
     */
    public static String getBio(String artist) throws IOException,SAXException{
        WebConversation wc = new WebConversation();
        WebRequest req = null;
        WebResponse resp = null;
        // URLEncoder turns spaces into "+", so "Daft Punk" becomes "Daft+Punk" in the path.
        req = new GetMethodWebRequest( "http://www.last.fm/music/" + URLEncoder.encode(artist,"UTF-8") + "/+wiki" );
        resp = wc.getResponse( req );
        String text = resp.getText();
        int i = text.indexOf("View wiki recent changes page");
        if(i == -1) {
            throw new RuntimeException(ERROR_BIO_NOT_FOUND);
        }
        text = text.substring(i);
        String startSearchString = "</div>";
        String endSearchString = "<div style";
        int startBioIndex = text.indexOf(startSearchString);
        if(startBioIndex == -1) {
            throw new RuntimeException(ERROR_BIO_NOT_FOUND);
        }
        startBioIndex += startSearchString.length();
        int endBioIndex = text.indexOf(endSearchString,startBioIndex);
        if(endBioIndex == -1) {
            throw new RuntimeException(ERROR_BIO_NOT_FOUND);
        }
        return Util.addLastFmUrl(text.substring(startBioIndex,endBioIndex));
    }
    /**
     * Returns the HTML between the fans-panel marker and the next "mozillasucks" span, excluding
     * the start marker; either marker missing throws ERROR_NOT_FRIENDS_NOT_FOUND.
     */
    public static String getTopFans(String artist,String song) throws IOException, SAXException {
        LOG.info("looking up top fans");
        WebConversation wc = new WebConversation();
        WebRequest req = null;
        WebResponse resp = null;
        String s = "http://www.last.fm/music/" + URLEncoder.encode(artist,"UTF-8") + "/_/" + URLEncoder.encode(song,"UTF-8");
        req = new GetMethodWebRequest(s);
        resp = wc.getResponse( req );
        String text = resp.getText();
        String startSearch = "c_fanspanel\" >";
        int startTopArtistIndex = text.indexOf(startSearch);
        if(startTopArtistIndex == -1) {
            throw new RuntimeException(ERROR_NOT_FRIENDS_NOT_FOUND);
        }
        int endTopArtistIndex = text.indexOf("<span class=\"mozillasucks\">",startTopArtistIndex);
        if(endTopArtistIndex == -1) {
            throw new RuntimeException(ERROR_NOT_FRIENDS_NOT_FOUND);
        }
        return Util.addLastFmUrl(text.substring(startTopArtistIndex + startSearch.length(),endTopArtistIndex));
    }

     public static LastFmTrackStats getTrackStat(String artist,String song) throws IOException,SAXException {
        LastFmTrackStats lastFmTrackStats = new LastFmTrackStats();
        WebConversation wc = new WebConversation();
        // HttpUnitOptions settings are static, so this turns off page scripting for every later
        // conversation in the process, not just this one.
        HttpUnitOptions.setScriptingEnabled(false);
        WebRequest req = null;
        WebResponse resp = null;
         String s = "http://www.last.fm/music/" + URLEncoder.encode(artist,"UTF-8") + "/_/" + URLEncoder.encode(song,"UTF-8");
        req = new GetMethodWebRequest( s);
        LOG.info("fetching stats: " + s);
        resp = wc.getResponse( req );
        String text = resp.getText();
        // Each helper returns an index that the next uses as its search start, so the image is
        // looked for after the stats and the similar artists after the image.
        int endStatIndex = setTrackStats(text, lastFmTrackStats);
        int endImageIndex = setAlbumImageLocation(text, endStatIndex, lastFmTrackStats);
        setSimilarArtist(text, endImageIndex, lastFmTrackStats);
        return lastFmTrackStats;
    }

    /**
     * When the similar-artists panel is missing, the field is set to an empty string rather than
     * left null; otherwise the panel text gets a fixed heading prepended.
     */
    private static void setSimilarArtist(String text, int endImageIndex, LastFmTrackStats lastFmTrackStats) {
        String startSimilar = "c_simpanel\" >";
        int startSimilarIndex = text.indexOf(startSimilar,endImageIndex);
        if(startSimilarIndex == -1) {
            LOG.info("no similar artists found");
            lastFmTrackStats.setSimilarArtist("");
            return;
        }
        startSimilarIndex += startSimilar.length();
        int endSimilarIndex = text.indexOf("</div>",startSimilarIndex);
        lastFmTrackStats.setSimilarArtist("<span>Similar Artists:</span> <br/>" + Util.addLastFmUrl(text.substring(startSimilarIndex,endSimilarIndex).trim()));
    }

    /**
     * Prefers a last.fm cover art URL and falls back to an Amazon image URL. If neither is found,
     * it returns endStatIndex unchanged so the next search starts from the same point, and the
     * image location stays null.
     */
    private static int setAlbumImageLocation(String text, int endStatIndex, LastFmTrackStats lastFmTrackStats) {
        int endImageIndex;
        int startImageIndex = text.indexOf("http://static.last.fm/coverart/",endStatIndex);
        if(startImageIndex == -1) {
            startImageIndex = text.indexOf("http://images.amazon.com/images/",endStatIndex);
            if(startImageIndex == -1) {
                endImageIndex = endStatIndex;
                LOG.info("no image found");
            }
            else {
                endImageIndex = getImgLoc(text, lastFmTrackStats, startImageIndex, true);
            }
        }
        else {
            endImageIndex = getImgLoc(text, lastFmTrackStats, startImageIndex,false);
        }
        return endImageIndex;
    }

    /**
     * Throws if "Track Statistics" is absent. It stores the first "<p>...</p>" block after it,
     * including the closing tag, and returns where "</p>" begins.
     */
    private static int setTrackStats(String text, LastFmTrackStats lastFmTrackStats) {
        int startTracjInfo = text.indexOf("Track Statistics");
        if(startTracjInfo == -1) {
            throw new RuntimeException("Song info not found");
        }
        String endSearch = "</p>";
        int startStatIndex = text.indexOf("<p>", startTracjInfo);
        int endStatIndex = text.indexOf(endSearch,startStatIndex);
        lastFmTrackStats.setTrackStats(Util.addLastFmUrl(text.substring(startStatIndex,endStatIndex + endSearch.length()).trim()));
        return endStatIndex;
    }

    /**
     * The URL runs from its start up to the next "\" alt". If that is missing, nothing is stored
     * and the start index is returned so later searches still move forward.
     */
    private static int getImgLoc(String text, LastFmTrackStats lastFmTrackStats, int startImageIndex,boolean fromAmazon) {
        int endImageIndex = text.indexOf("\" alt", startImageIndex);
        LOG.debug("startImageIndex = " + startImageIndex);
        LOG.debug("endImageIndex = " + endImageIndex);
        if(endImageIndex == -1) {
            LOG.info("no image found");
            return startImageIndex;
        }
        String imgLoc = text.substring(startImageIndex,endImageIndex).trim();
        lastFmTrackStats.setAlbumImageLocation(imgLoc);
        LOG.info("got image location from " + (fromAmazon ? "Amazon" : "last.fm") + ": " + imgLoc);
        return endImageIndex;
    }

    /**
     * Two-step submission. A POST handshake must reply with at least three lines: the first
     * containing "UPTODATE", the second a challenge key and the third the submit URL. A GET to
     * that URL then sends one track as the [0]-indexed fields, with token md5(md5(password) +
     * key).
     */
    public static void addTrack(Request request) throws IOException,SAXException,NoSuchAlgorithmException {
        SongInfo songInfo = (SongInfo) request.getSession().getAttribute(Constants.ATTR_SONG_INFO);
        if(songInfo == null) {
            throw new RuntimeException("illegal call encountered: song info does not exist");
        }
        String userName = request.getParamter(Constants.PARAM_LAST_FM_USER_NAME);
        String password = request.getParamter(Constants.PARAM_LAST_FM_PASSWORD);
        LOG.debug("userName = " + userName);
        if(userName == null || password == null) {
            throw new RuntimeException("last.fm authentication impossible.");
        }
        WebConversation wc = new WebConversation();
        WebRequest req = new PostMethodWebRequest( "http://post.audioscrobbler.com" );
        req.setParameter("u", userName);
        req.setParameter("c", "pja");
        req.setParameter("hs", "true");
        req.setParameter("v", "0.1");
        req.setParameter("p", "1.1");
        WebResponse res = wc.getResponse( req );

        String text = res.getText();
        String key = "";
        // Both starting values are always replaced by the handshake reply before use, because a
        // short or rejected reply throws first.
        String lastFMUrl = "http://62.216.251.200/protocol_1.1";
        String strings[] = text.split("\n");
        LOG.debug(text);
        if(strings.length < 3 || strings[0].indexOf("UPTODATE")  == -1) {
            String msg = "Unable to authenticate to last.fm";
            LOG.warn("Unable to authenticate to last.fm: " + text);
            throw new RuntimeException(msg);
        }
        key = strings[1];
        lastFMUrl = strings[2];
        Date date = new Date();
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        req = new GetMethodWebRequest(lastFMUrl);
        req.setParameter("u", userName);
        String s =  md5(md5(password) + key);
        req.setParameter("s",s);
        req.setParameter("a[0]",songInfo.getArtist());
        req.setParameter("t[0]",songInfo.getTitle());

        // A missing album is sent as an empty string rather than omitted.
        req.setParameter("b[0]",songInfo.getAlbum() != null ? songInfo.getAlbum() : "");
        req.setParameter("m[0]","");
        // The length is fixed at 255. The timestamp is in UTC, as yyyy-MM-dd HH:mm:ss.
        req.setParameter("l[0]","255");
        req.setParameter("i[0]",simpleDateFormat.format(date));
        res = wc.getResponse( req );
        text = res.getText();
        // Success is judged only by "OK" appearing anywhere in the reply.
        if(text.indexOf("OK") == -1) {
            String msg = "a problem was encountered whille attempting to add track to last.fm: " + text;
            LOG.warn(msg);
            throw new RuntimeException(msg);
        }
        LOG.info("successfully added track to last.fm");
    }

    /**
     * Reads the user's station feed, capped at 100 entries. It returns the title of the first item
     * whose link contains stationId as a substring, so a shorter id can match a longer one, and
     * throws a RuntimeException if no item matches.
     */
    public static String getStationName(String pandoraUserName, String stationId) throws IOException,DocumentException {
        LOG.info("looking up station name for station with id: " + stationId + " user: " + pandoraUserName);
        URL url = new URL("http://feeds.pandora.com/feeds/people/" + pandoraUserName + "/stations.xml?max=100");
        Document document = parse(url);

        Iterator<Element> list = document.getRootElement().element("channel").elementIterator("item");
        while(list.hasNext()) {
            Element  o = list.next();
            String value = o.element("link").getText();
            if(value.indexOf(stationId) != -1) {
                String stationName = o.element("title").getText();
                LOG.info("found station name: " + stationName);
                return stationName;
            }
        }
        throw new RuntimeException("station with id: " + stationId + " not found. user: " + pandoraUserName);
    }

    /**
     * If the parser rejects one of these features, the SAXException is wrapped in a
     * DocumentException so callers handle a single exception type.
     */
    private static Document parse(URL url) throws DocumentException {
        SAXReader reader = new SAXReader();
        // external entities and DTDs are not resolved
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read( url);
    }

    /**
     * Hashes the CP1252 bytes of the message, so non-ASCII characters hash as that charset encodes
     * them; the result is 32 lowercase hex characters.
     */
    private static String md5(String message) throws NoSuchAlgorithmException,UnsupportedEncodingException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] digest = md5.digest(message.getBytes("CP1252"));
        return hex(digest);
    }

    /**
     * ORing with 0x100 forces three hex digits, and substring(1,3) keeps the last two, giving
     * zero-padded pairs: byte 0x0A becomes "10a" and then "0a", and byte -1 becomes "1ff" and then
     * "ff".
     */
    private static String hex(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).toLowerCase().substring(1,3));
        }
        return sb.toString();
    }}
