/*
 * Adds an audio file to the iTunes library over COM through JACOB. If a station name is given, it
 * also puts the new track on a playlist of that name and starts playing it. addTrackToItunes sets
 * up the COM thread as multithreaded before any COM object is created and releases it at the end.
 * In between it adds the file, polls until iTunes reports the add finished, and takes the first
 * resulting track. findPlayListByName looks for the playlist across all iTunes sources and creates
 * it in the source named "Library" when allowed.
 */
package util;

import com.apple.itunes.IITLibraryPlaylist;
import com.apple.itunes.IITOperationStatus;
import com.apple.itunes.IITPlaylist;
import com.apple.itunes.IITPlaylistCollection;
import com.apple.itunes.IITSource;
import com.apple.itunes.IITSourceCollection;
import com.apple.itunes.IITTrack;
import com.apple.itunes.IITTrackCollection;
import com.apple.itunes.IiTunes;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ITunesManager {
    private static Log LOG = LogFactory.getLog(ITunesManager.class);
    public static void addTrackToItunes(String fileLocation,String stationName) {
        LOG.info("attempting to communicate with itunes - please make sure it is running");
        System.setProperty("java.library.path", "bin");
        // Must run before the ActiveXComponent is created, and is paired with ComThread.Release at
        // the end of this method.
        ComThread.InitMTA(true);

        ActiveXComponent iTunesCom = new ActiveXComponent("iTunes.Application");
        Dispatch iTunesDisp = iTunesCom.getObject(); // This is the COM dispatch object

        IiTunes it = new IiTunes(iTunesDisp);
        IITLibraryPlaylist libraryPlaylist = it.getLibraryPlaylist();
        IITOperationStatus iitOperationStatus = libraryPlaylist.addFile(fileLocation);

        // Busy-polls the operation status until iTunes finishes importing, printing on each pass.
        while (iitOperationStatus.getInProgress()) {
            System.out.println("waiting for track to be added");
        }
        IITTrackCollection tracks = iitOperationStatus.getTracks();
        // COM collections here are 1-based, so index 1 is the first track the add produced.
        IITTrack item = tracks.getItem(1);

        LOG.info("track: " + item.getName() + " added to itunes libray");
        if(stationName != null) {
            LOG.info("adding track to playlist: " + stationName);
            IITPlaylist playListByName = findPlayListByName(stationName, it,true);
            if(playListByName != null) {
                playListByName.addTrack(new Variant(item));
                IITTrackCollection pt = playListByName.getTracks();
                // Looks the track up again within the playlist by name so that it is played from
                // that playlist.
                IITTrack itemByName = pt.getItemByName(item.getName());
                itemByName.play();
                LOG.info("track: " + item.getName() + " added successfully to playlist: " + stationName );
            }
            else {
                LOG.info("unable to add track: " + item.getName() + " to playlist: " + stationName);
            }
        }
        ComThread.Release();
    }
    /**
     * Scans sources in order and returns the first playlist whose name equals stationName exactly.
     * If a source has no match and create is true, it creates a playlist only when that source is
     * named "Library"; otherwise it moves on. It returns null if nothing matches and no "Library"
     * source is reached.
     */
    private static IITPlaylist findPlayListByName(String stationName,IiTunes itunes,boolean create) {
        IITSourceCollection sourceList = itunes.getSources();

        for (int i = 1; i <= sourceList.getCount(); i++) {
            IITSource s = sourceList.getItem(i);

            System.out.println(s.getClass().getName() + "|" + s.getName());

            IITPlaylistCollection lists = s.getPlaylists();
            for (int j = 1; j <= lists.getCount(); j++) {
                IITPlaylist pl = lists.getItem(j);

                if(pl.getName().equals(stationName)) {
                    LOG.info("station playlist: " + stationName + " already exist");
                    return pl;
                }
            }
            if(create) {
                LOG.info("creating station playlist: " + stationName);
                if(s.getName().equals("Library")) {
                    return itunes.createPlaylist(stationName);
                }
            }
            else {
                LOG.debug("playlist: " + stationName + " not found.");
            }
        }
        return null;
    }
}
