/*
 * Checks the grab action end to end. cacheSongs fills the browser cache folder with MP3s of known
 * ages, a GET makes the running program pick one, and the test reads the saved path from the
 * answer and the ID3v2 tag with mp3agic. Further cases add a station, cddbLookUp, a cover image
 * and the hand-off to InMemoryITunes, each checking the folder layout and tag fields that result.
 */
package servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import com.apple.itunes.IITUserPlaylist;
import com.apple.itunes.IiTunes;

import client.RunningJar;
import stubs.itunes.InMemoryITunes;

public class GrabTest {
    private static final String SONG = "/?action=grab&artist=Test+Band&title=First+Song&comment=nice+%26+loud";

    /**
     * Fills the browser's cache with MP3s and returns the second-newest, which sits in a sub-folder
     * and holds the song twice, so that it can be told from the others.
     */
    public static File cacheSongs(int count) throws Exception {
        File cache = RunningJar.browserCache();
        // Paths sorted in reverse put every child before its parent, so each folder is already
        // empty when deleted; the cache folder itself goes too, and mkdirs rebuilds it.
        if (cache.exists()) {
            try (var files = Files.walk(cache.toPath())) {
                files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            }
        }
        File sub = new File(cache, "sub");
        sub.mkdirs();
        byte[] song = GrabTest.class.getResourceAsStream("/song.mp3").readAllBytes();
        File secondNewest = null;
        for (int i = 0; i < count; i++) {
            // Modification times rise with i, so index count - 2 is the second-newest. With count
            // 3, song1 goes into sub, dated two minutes back, between song0 at three and song2 at
            // one.
            boolean second = i == count - 2;
            File mp3 = new File(second ? sub : cache, "song" + i + ".mp3");
            Files.write(mp3.toPath(), song);
            if (second) {
                // Appending a second copy doubles the frame count, which is how the first test
                // recognises the picked file.
                Files.write(mp3.toPath(), song, StandardOpenOption.APPEND);
                secondNewest = mp3;
            }
            // Set after both writes, because writing would otherwise leave the time at now.
            mp3.setLastModified(System.currentTimeMillis() - (count - i) * 60000L);
        }
        // Null when count is below 2, since no index then equals count - 2.
        return secondNewest;
    }

    static File saved(String answer) {
        assertTrue(answer.startsWith("HTTP/1.0 200 OK"), answer);
        assertTrue(answer.contains("MP3 tagged and saved:"), answer);
        // The path sits between the last quote-and-bracket and the last closing span tag of the
        // answer.
        String path = answer.substring(answer.lastIndexOf("\">") + 2, answer.lastIndexOf("</span>"));
        return new File(path);
    }

    static ID3v2 tag(File mp3) throws Exception {
        return new Mp3File(mp3).getId3v2Tag();
    }

    @Test
    void grabTagsAndFilesTheSecondNewestMp3() throws Exception {
        File picked = cacheSongs(3);
        File mp3 = saved(RunningJar.get(SONG));

        // Relative to the working folder, where the properties file names archive as the MP3
        // archive path.
        assertEquals(new File("archive/mp3/Test Band/Test Band-First Song.mp3").getAbsoluteFile(), mp3);
        ID3v2 tag = tag(mp3);
        assertEquals("3.0", tag.getVersion());
        assertEquals("First Song", tag.getTitle());
        assertEquals("Test Band", tag.getArtist());
        assertEquals("nice & loud", tag.getComment());
        assertEquals(new Mp3File(picked).getFrameCount(), new Mp3File(mp3).getFrameCount());
        assertFalse(new File(picked.getParent(), "pandorasJarTmpFile.mp3").exists());
    }

    @Test
    void fewerThanTwoMp3sIsNotFound() throws Exception {
        // With one cached MP3 there is no second-newest, so the grab must fail with 500.
        cacheSongs(1);
        String answer = RunningJar.get(SONG);
        assertTrue(answer.startsWith("HTTP/1.0 500"), answer);
        assertTrue(answer.contains("make sure you have Pandora running"), answer);
    }

    @Test
    void grabWithAStationFilesUnderItAndCommentsIt() throws Exception {
        cacheSongs(2);
        File mp3 = saved(RunningJar.get(SONG + "&stationId=1234567&pandoraUserName=jdoe"));

        assertEquals(new File("archive/mp3/Test Radio/Test Band/Test Band-First Song.mp3").getAbsoluteFile(), mp3);
        assertEquals("Test Radio", tag(mp3).getComment());
    }

    @Test
    void grabWithCddbLookUpTagsAlbumYearTrackAndGenre() throws Exception {
        cacheSongs(2);
        File mp3 = saved(RunningJar.get(SONG + "&cddbLookUp=on"));

        assertEquals(new File("archive/mp3/Test Band/Test Album/Test Band-First Song.mp3").getAbsoluteFile(), mp3);
        ID3v2 tag = tag(mp3);
        assertEquals("Test Album", tag.getAlbum());
        assertEquals("2007", tag.getYear());
        assertEquals("3", tag.getTrack());
        assertEquals("Rock", tag.getGenreDescription());

        // The cache is refilled before the second grab. %27 decodes to an apostrophe, which must
        // survive into the file name, and the look-up gives this title track 4.
        cacheSongs(2);
        File quoted = saved(RunningJar.get("/?action=grab&artist=Test+Band&title=Don%27t+Stop&cddbLookUp=on"));
        assertEquals(new File("archive/mp3/Test Band/Test Album/Test Band-Don't Stop.mp3").getAbsoluteFile(), quoted);
        assertEquals("4", tag(quoted).getTrack());
    }

    @Test
    void grabWithTheAlbumImageSavesAndEmbedsTheCover() throws Exception {
        cacheSongs(2);
        // The albumImgLocaction parameter keeps that spelling; its value is the URL-encoded cover
        // address.
        File mp3 = saved(RunningJar.get(SONG + "&cddbLookUp=on&albumImgLocaction=http%3A%2F%2Fstatic.last.fm%2Fcoverart%2Ftest-album.jpg"));

        // The cover is saved beside the MP3 under the album name.
        byte[] cover = Files.readAllBytes(new File(mp3.getParentFile(), "Test Album.jpg").toPath());
        assertArrayEquals(RunningJar.class.getResourceAsStream("/stubs/web/test-album.jpg").readAllBytes(), cover);
        assertArrayEquals(cover, tag(mp3).getAlbumImage());
    }

    @Test
    void grabAddsToITunesAndTheStationPlaylistAndPlaysIt() throws Exception {
        cacheSongs(2);
        File mp3 = saved(RunningJar.get(SONG + "&stationId=7654321&pandoraUserName=jdoe&addToItunes=on"));

        InMemoryITunes iTunes = InMemoryITunes.running();
        assertNotNull(iTunes);
        assertTrue(iTunes.libraryPlaylist.tracks.stream().anyMatch(t -> t.location.equals(mp3.getPath())));
        // The station id resolves to a playlist name, and the saved track must be that playlist's
        // first entry and the one now playing.
        InMemoryITunes.Playlist playlist = iTunes.library.playlists.stream().filter(p -> p.name.equals("Quiet Radio")).findFirst().orElseThrow();
        assertEquals(mp3.getPath(), playlist.tracks.get(0).location);
        assertEquals(playlist.tracks.get(0), iTunes.currentTrack);
        assertEquals("First Song", iTunes.currentTrack.name);

        // Works the user-playlist wrapper directly: create through a new application object,
        // rename, then read the name back.
        IITUserPlaylist renamed = new IITUserPlaylist(new IiTunes("iTunes.Application").createPlaylist("Old Name"));
        renamed.setName("New Name");
        assertEquals("New Name", renamed.getName());
    }
}
