/*
 * Carries one song's details as plain text fields: artist and title are fixed at construction, the
 * rest are filled in later through setters and printed together by toString.
 */
package util;

/**
 * What is known of one song: the artist and title the page sends, and what the look-ups add.
 * Fields never set stay null.
 */
public class SongInfo {
    /**
     * Artist and title have no setters, so they stay exactly as passed to the constructor, null
     * included.
     */
    private String artist;
    private String title;
    private String album;
    private String stationName;
    /**
     * Written by setLable and read back only through toString; no getter exists for it.
     */
    private String lable;
    /**
     * Year and track number are kept as strings, so nothing here checks them as numbers; a value
     * such as "2007" or "3" passes through as given.
     */
    private String year;
    private String trackNumber;
    private String genre;

    public SongInfo(String artist, String title) {
        this.artist = artist;
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    @Override
    public String toString() {
        // Unset fields print as the text null, for example album='null' before setAlbum is called.
        return "SongInfo{" +
                "artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", album='" + album + '\'' +
                ", stationName='" + stationName + '\'' +
                ", lable='" + lable + '\'' +
                ", year='" + year + '\'' +
                ", trackNumber='" + trackNumber + '\'' +
                ", genre='" + genre + '\'' +
                '}';
    }
}
