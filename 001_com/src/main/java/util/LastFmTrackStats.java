/*
 * Mutable holder that LastFmLookup.getTrackStat fills with a cover image URL, a track statistics
 * HTML fragment and a similar-artists HTML fragment. Each field is null until set. The image
 * location stays null when no image is found, while similarArtist is set to an empty string when
 * the panel is missing. toString shows all three values.
 */
package util;

public class LastFmTrackStats {
    private String albumImageLocation;
    private String trackStats;
    private String similarArtist;

    public String getAlbumImageLocation() {
        return albumImageLocation;
    }

    public void setAlbumImageLocation(String albumImageLocation) {
        this.albumImageLocation = albumImageLocation;
    }

    public String getTrackStats() {
        return trackStats;
    }

    public void setTrackStats(String trackStats) {
        this.trackStats = trackStats;
    }

    public String getSimilarArtist() {
        return similarArtist;
    }

    public void setSimilarArtist(String similarArtist) {
        this.similarArtist = similarArtist;
    }

    @Override
    public String toString() {
        return "LastFmTrackStats{" +
                "albumImageLocation='" + albumImageLocation + '\'' +
                ", trackStats='" + trackStats + '\'' +
                ", similarArtist='" + similarArtist + '\'' +
                '}';
    }
}
