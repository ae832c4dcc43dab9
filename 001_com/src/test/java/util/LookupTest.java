/*
 * Exercises the look-up actions against the running program: bio, stats, top fans and scrobbling.
 * Scrobbling depends on a session per client address, so those tests grab first from their own
 * loopback address and then call addTrack from that same address.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import client.RunningJar;
import servlet.GrabTest;

class LookupTest {
    @Test
    void getBioAnswersTheBioWithLinksToLastFm() throws Exception {
        String bio = RunningJar.get("/?action=getBio&artist=Test+Band");
        assertTrue(bio.contains("Test Band play loud songs in"), bio);
        // Similar-artist names become links that open in a new window, with spaces encoded as plus
        // signs.
        assertTrue(bio.contains("target=\"_blank\" href=\"http://last.fm/music/Other+Band\""), bio);
    }

    @Test
    void getStatsAnswersStatsImageAndSimilarArtists() throws Exception {
        String stats = RunningJar.get("/?action=getStats&artist=Test+Band&title=First+Song");
        assertTrue(stats.contains("<p>1234 listeners, 5678 plays</p>"), stats);
        assertTrue(stats.contains("name=\"albumImgLocaction\" id=\"albumImgLocaction\" type=\"hidden\" value=\"http://static.last.fm/coverart/test-album.jpg\""), stats);
        assertTrue(stats.contains("href=\"http://last.fm/music/Third+Band\">Third Band</a>"), stats);

        // For an unknown song the whole answer is the bare message, with no status line or headers
        // before it.
        assertEquals("No song stats found for this artist", RunningJar.get("/?action=getStats&artist=Test+Band&title=Unheard+Song"));
        String noSimilar = RunningJar.get("/?action=getStats&artist=Other+Band&title=Alone");
        // An artist with no similar artists still gets the stats line, and the answer must hold no
        // title element.
        assertTrue(noSimilar.contains("<p>5 listeners, 6 plays</p>") && !noSimilar.contains("<title>"), noSimilar);
    }

    @Test
    void getTopFansAnswersTheFans() throws Exception {
        String fans = RunningJar.get("/?action=getTopFans&artist=Test+Band&title=First+Song");
        assertTrue(fans.contains("href=\"http://last.fm/user/anna\">anna</a>"), fans);
        assertTrue(fans.contains(">bob</a>"), fans);
    }

    @Test
    void addTrackScrobblesTheSongGrabbedFromTheSameAddress() throws Exception {
        GrabTest.cacheSongs(2);
        RunningJar.get("/?action=grab&artist=Test+Band&title=First+Song", "127.0.0.2");

        String answer = RunningJar.get("/?action=addTrack&lastFmUserName=scrobbler&lastFmPassword=secret", "127.0.0.2");
        assertEquals("successfully added track to last.fm", answer);
        assertTrue(RunningJar.sites().getScrobbles().contains("scrobbler: Test Band - First Song ()"));

        // A wrong password comes back as 500 carrying the BADAUTH reply.
        String refused = RunningJar.get("/?action=addTrack&lastFmUserName=scrobbler&lastFmPassword=wrong", "127.0.0.2");
        assertTrue(refused.startsWith("HTTP/1.0 500") && refused.contains("BADAUTH"), refused);
    }

    @Test
    void addTrackNeedsAGrabAndAUserWithPassword() throws Exception {
        String noGrab = RunningJar.get("/?action=addTrack&lastFmUserName=scrobbler&lastFmPassword=secret", "127.0.0.3");
        assertTrue(noGrab.contains("illegal call encountered"), noGrab);

        GrabTest.cacheSongs(2);
        RunningJar.get("/?action=grab&artist=Test+Band&title=First+Song", "127.0.0.3");
        // Leaving out the password is refused even after a grab.
        String noPassword = RunningJar.get("/?action=addTrack&lastFmUserName=scrobbler", "127.0.0.3");
        assertTrue(noPassword.contains("last.fm authentication impossible"), noPassword);
    }
}
