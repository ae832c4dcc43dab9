/*
 * Stand-in for JID3's ID3V2_3_0Tag (org.blinkenlights.jid3.v2), which no registry serves; see the README.
 * Collects the fields that are set; MP3File.sync() writes them as an ID3v2.3 tag through mp3agic.
 */
package org.blinkenlights.jid3.v2;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v23Tag;

public class ID3V2_3_0Tag {
    private String album;
    private String artist;
    private String comment;
    private String genre;
    private String title;
    private Integer trackNumber;
    private Integer year;
    private APICID3V2Frame picture;

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void addAPICFrame(APICID3V2Frame frame) {
        this.picture = frame;
    }

    /** Builds the mp3agic tag that holds the fields set here. */
    public AbstractID3v2Tag toMp3agicTag() {
        Tag tag = new Tag();
        tag.setAlbum(album);
        tag.setArtist(artist);
        tag.setComment(comment);
        tag.setTitle(title);
        if (trackNumber != null) {
            tag.setTrack(trackNumber.toString());
        }
        if (year != null) {
            tag.setYear(year.toString());
        }
        if (genre != null) {
            if (ID3v1Genres.matchGenreDescription(genre) >= 0) {
                tag.setGenreDescription(genre);
            } else {
                tag.setText(AbstractID3v2Tag.ID_GENRE, genre);
            }
        }
        if (picture != null) {
            tag.setAlbumImage(picture.pictureData, picture.mimeType, picture.pictureType.getValue(), picture.description);
        }
        return tag;
    }

    /** Gives access to mp3agic's frame writing for a genre that has no ID3v1 number. */
    private static class Tag extends ID3v23Tag {
        void setText(String frameId, String text) {
            EncodedText encoded = new EncodedText(text);
            byte[] body = encoded.toBytes(true, false);
            byte[] data = new byte[body.length + 1];
            data[0] = encoded.getTextEncoding();
            System.arraycopy(body, 0, data, 1, body.length);
            addFrame(createFrame(frameId, data), true);
        }
    }
}
