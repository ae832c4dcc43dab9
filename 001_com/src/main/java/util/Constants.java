/*
 * Shared string constants: the application name and version, the request parameter names, the
 * action values, the session key for song info, and the default page.
 */
package util;

public class Constants {
    public static final String APP_NAME = "Pandora's Jar";
    public static final String APP_VERSION = "7.3.1";
    public static final String APP_RELEASE = "Beta";

    /**
     * These values are the exact keys read from incoming requests, for example by
     * LastFmLookup.addTrack for the last.fm user name and password; changing one changes what
     * callers must send.
     */
    public static final String PARAM_ARTIST = "artist";
    public static final String PARAM_ALBUM = "album";
    public static final String PARAM_GENRE = "genre";
    public static final String PARAM_COMMENT = "comment";
    public static final String PARAM_YEAR = "year";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_CRUISE = "cruise";
    public static final String PARAM_ALBUM_IMG_LOC = "albumImgLocaction";
    public static final String PARAM_LAST_FM_PASSWORD = "lastFmPassword";
    public static final String PARAM_LAST_FM_USER_NAME = "lastFmUserName";
    public static final String PARAM_STATION_ID = "stationId";
    public static final String PARAM_PANDORA_USER_NAME = "pandoraUserName";
    public static final String PARAM_CDDB_LOOKUP = "cddbLookUp";
    public static final String PARAM_ADD_TO_ITUNES = "addToItunes";

    /**
     * Values expected in the "action" parameter to select an operation.
     */
    public static final String ACTION_GRAB_MP3 = "grab";
    public static final String ACTION_GET_BIO = "getBio";
    public static final String ACTION_GET_STATS = "getStats";
    public static final String ACTION_TOP_FRIENDS = "getTopFans";
    public static final String ACTION_ADD_TRACK = "addTrack";
    public static final String ACTION_GET_VERSION = "version";

    /**
     * Session attribute under which a SongInfo is stored; LastFmLookup.addTrack fails if it is
     * absent.
     */
    public static final String ATTR_SONG_INFO = "songInfo";
    public static final String DEFAULT_PAGE = "pandoraGrabber.html";

}
