/*
 * Stand-in for the iTunes application that JACOB reaches as "iTunes.Application" (see the
 * README). iTunes is a Windows program that is not rebuilt here; this keeps a library in
 * memory and answers the members util.ITunesManager uses: the library playlist adds files as
 * tracks, the "Library" source holds playlists that CreatePlaylist adds, playlists take tracks and
 * find them by name, and Play makes a track the current one. Each operation is logged.
 */
package stubs.itunes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.mpatric.mp3agic.Mp3File;

public class InMemoryITunes implements ComObject {
    private static final Logger LOG = Logger.getLogger(InMemoryITunes.class.getName());
    private static InMemoryITunes running;

    public final Source library = new Source("Library");
    public final Playlist libraryPlaylist = new Playlist("Library");
    public Track currentTrack;

    private InMemoryITunes() {
        library.playlists.add(libraryPlaylist);
    }

    /** The object a ProgID names, or null when none is registered; iTunes runs once per JVM. */
    public static synchronized ComObject create(String progId) {
        if (!"iTunes.Application".equals(progId)) {
            return null;
        }
        if (running == null) {
            LOG.info("iTunes started");
            running = new InMemoryITunes();
        }
        return running;
    }

    /** The running instance, or null before anything started it. */
    public static synchronized InMemoryITunes running() {
        return running;
    }

    public synchronized Object call(String member, Object[] args) {
        switch (member) {
            case "LibraryPlaylist":
                return libraryPlaylist;
            case "Sources":
                return new Collection(List.of(library));
            case "CreatePlaylist":
                Playlist playlist = new Playlist((String) args[0]);
                library.playlists.add(playlist);
                LOG.info("created playlist " + playlist.name);
                return playlist;
            default:
                throw ComObject.unknown(member);
        }
    }

    /** Something a collection can find by name. */
    public interface Named extends ComObject {
        String getName();
    }

    /** A 1-based COM collection. */
    public class Collection implements ComObject {
        private final List<? extends Named> items;

        Collection(List<? extends Named> items) {
            this.items = new ArrayList<>(items);
        }

        public Object call(String member, Object[] args) {
            switch (member) {
                case "Count":
                    return items.size();
                case "Item":
                    int index = (Integer) args[0];
                    return index >= 1 && index <= items.size() ? items.get(index - 1) : null;
                case "ItemByName":
                    return items.stream().filter(i -> i.getName().equals(args[0])).findFirst().orElse(null);
                default:
                    throw ComObject.unknown(member);
            }
        }
    }

    public class Source implements Named {
        public final String name;
        public final List<Playlist> playlists = new ArrayList<>();

        Source(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Object call(String member, Object[] args) {
            switch (member) {
                case "Name":
                    return name;
                case "Playlists":
                    return new Collection(playlists);
                default:
                    throw ComObject.unknown(member);
            }
        }
    }

    public class Playlist implements Named {
        public String name;
        public final List<Track> tracks = new ArrayList<>();

        Playlist(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Object call(String member, Object[] args) {
            synchronized (InMemoryITunes.this) {
                switch (member) {
                    case "Name":
                        return name;
                    case "Tracks":
                        return new Collection(tracks);
                    case "AddFile":
                        return addFile((String) args[0]);
                    case "AddTrack":
                        Track track = (Track) args[0];
                        tracks.add(track);
                        LOG.info("added track " + track.name + " to playlist " + name);
                        return track;
                    default:
                        throw ComObject.unknown(member);
                }
            }
        }

        public void put(String property, Object value) {
            if (!"Name".equals(property)) {
                throw ComObject.unknown(property);
            }
            name = (String) value;
        }

        private OperationStatus addFile(String location) {
            File file = new File(location);
            if (!file.isFile()) {
                throw new IllegalArgumentException("file not found: " + location);
            }
            Track track = new Track(file);
            if (this != libraryPlaylist) {
                libraryPlaylist.tracks.add(track);
            }
            tracks.add(track);
            LOG.info("added file " + location + " to " + name + " as track " + track.name);
            return new OperationStatus(List.of(track));
        }
    }

    /** A finished import: never in progress, holding the tracks it added. */
    public class OperationStatus implements ComObject {
        private final List<Track> tracks;

        OperationStatus(List<Track> tracks) {
            this.tracks = tracks;
        }

        public Object call(String member, Object[] args) {
            switch (member) {
                case "InProgress":
                    return false;
                case "Tracks":
                    return new Collection(tracks);
                default:
                    throw ComObject.unknown(member);
            }
        }
    }

    public class Track implements Named {
        public final String name;
        public final String location;

        Track(File file) {
            location = file.getAbsolutePath();
            name = titleOf(file);
        }

        public String getName() {
            return name;
        }

        public Object call(String member, Object[] args) {
            switch (member) {
                case "Name":
                    return name;
                case "Location":
                    return location;
                case "Play":
                    synchronized (InMemoryITunes.this) {
                        currentTrack = this;
                    }
                    LOG.info("playing " + name);
                    return null;
                default:
                    throw ComObject.unknown(member);
            }
        }
    }

    /** As iTunes does: the tag's title, else the file name without its extension. */
    private static String titleOf(File file) {
        try {
            Mp3File mp3 = new Mp3File(file);
            if (mp3.hasId3v2Tag() && mp3.getId3v2Tag().getTitle() != null) {
                return mp3.getId3v2Tag().getTitle();
            }
        } catch (Exception e) {
            LOG.info("no tag read from " + file + ": " + e.getMessage());
        }
        String name = file.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }
}
