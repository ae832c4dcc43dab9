/*
 * Fills in missing metadata on a SongInfo by scraping a web music search page with HttpUnit.
 * lookup needs the artist and title. It submits them through the page's "search" form. If the
 * reply is a result list, it follows the first link whose text contains the artist. It then reads
 * the first element with class "cddb_returns" line by line and sets album, label, year, track
 * number and genre on the SongInfo it was given. IdaNotFoundException is thrown when no link
 * matches or no such element comes back.
 */
package util;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HTMLElement;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class CddbLookUp {
    private static Log LOG = LogFactory.getLog(CddbLookUp.class);
    /**
     * Changes the passed SongInfo in place and returns nothing; the fields it sets depend on which
     * lines of the result element match.
     */
    public static void lookup(SongInfo songInfo) throws IOException, SAXException, IdaNotFoundException {
        LOG.info("looking up data: " + songInfo);
        String artist = songInfo.getArtist();
        String title = songInfo.getTitle();
        // Both values are used for matching below, so a missing one fails here with an unchecked
        // exception rather than a NullPointerException later.
        if(artist == null || title == null) {
            throw new RuntimeException("unable to fetch ID3 info - title and artist are required");
        }
        WebConversation wc = new WebConversation();
        WebRequest req = new GetMethodWebRequest( "http://www.gracenote.com/music/index_old.html" );
        WebResponse resp = wc.getResponse( req );
        WebForm searchForm = resp.getFormWithName("search");
        // The query is the artist and title joined by one space; the form encodes it on submit.
        searchForm.setParameter("q",artist + " " + title);
        WebResponse wr = searchForm.submit();
        LOG.debug("submitted initial search");
        // check the page to see whether a search result list or the album page came back
       if(wr.getTitle().toUpperCase().indexOf("SEARCH") != -1) {
           WebLink wls[] = wr.getLinks();
           boolean found = false;
           LOG.debug("looking for artist: " + artist);
           for(WebLink wl:wls) {
               String text = wl.getText();
               LOG.debug("line: " + text);
               // Matching is a case-insensitive substring test, so the first link whose text
               // merely contains the artist is followed, even if other text surrounds it.
               if(text.toUpperCase().indexOf(artist.toUpperCase()) != -1) {
                   wr = wl.click();
                   found = true;
                   break;
               }
           }
           if(!found) {
               throw new IdaNotFoundException("no IDA tag found for artist: " + songInfo);
           }
           LOG.debug("clicked through");
       }
       else {
           LOG.debug("skipped clicked through");
       }
        HTMLElement albumTd[] = wr.getElementsWithAttribute("class", "cddb_returns");
        if(albumTd.length == 0) {
            throw new IdaNotFoundException("no IDA tag found for artist: " + songInfo);
        }
        // Only the first matching element is read, and its text is split into lines so that each
        // else-if branch sees one line.
        String text[] = albumTd[0].getText().split("\n");
        for(String ele:text) {
            LOG.debug("ele: " + ele);
            // An artist line counts as the album line only while no album is set, so an album
            // already present on the SongInfo is kept, and later artist lines fall through to the
            // other checks.
            if(ele.toUpperCase().indexOf(artist.toUpperCase()) != -1 && songInfo.getAlbum() == null) {
                // Takes the text after the first "/"; for "Some Artist / Some Album" this gives
                // "Some Album". With no "/", indexOf gives -1 and the whole line is used.
                String album = ele.substring(ele.indexOf("/") + 1).trim();
                LOG.debug("setting album: " + album);
                songInfo.setAlbum(album);
            }
            else if(ele.indexOf("Label") != -1) {
                String str = "Label: ";
                // For "Label: Acme Records", the text after "Label: " is trimmed to "Acme
                // Records".
                String lable = ele.substring(ele.indexOf(str) + str.length()).trim();
                LOG.debug("setting label: " + lable);
                songInfo.setLable(lable);
            }
            else if(ele.indexOf("Year") != -1) {
                String str = "Year: ";
                String year = ele.substring(ele.indexOf(str) + str.length()).trim();
                LOG.debug("setting year: " + year);
                songInfo.setYear(year);
            }
            else if(ele.toUpperCase().indexOf(title.toUpperCase()) != -1 ) {
                ele = ele.replaceAll("\\|","");
                StringTokenizer st = new StringTokenizer(ele,".");
                // A title or line with any other number of dots does not split into exactly two
                // tokens and is skipped, so no track number is set from it.
                if(st.countTokens() != 2) {
                    LOG.debug("ignoring: " + ele);
                    continue;
                }
                String track = st.nextToken();
               LOG.debug("setting track: " + track);
                songInfo.setTrackNumber(track.trim());

            }
            else if(ele.indexOf("Digital") != -1) {
                // The genre is whatever precedes "Digital" on the line, trimmed; for "Rock Digital
                // Release" that is "Rock".
                String genre = ele.substring( 0,ele.indexOf("Digital")).trim();
                LOG.debug("setting genre: " + genre);
                songInfo.setGenre(genre);
            }
        }
        LOG.info("complete");
    }
}
