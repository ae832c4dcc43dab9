package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.Calendar;
import java.util.Date;

/**
 * Wraps one track, reached through COM by name. Every getter and setter below is a late-bound
 * property call, so a misspelled name only fails at run time.
 */
public class IITURLTrack extends Dispatch {

	/**
	 * The COM class name handed to the Dispatch constructor when the no-argument constructor
	 * creates a new object.
	 */
	public static final String componentName = "iTunesLib.IITURLTrack";

	public IITURLTrack() {
		super(componentName);
	}

	/**
	 * This constructor is used instead of a cast operation to turn a Dispatch object into a wider object - it accepts the Dispatch object
	 * passed in 'd' and copies it into the new object
	 */
	public IITURLTrack(Dispatch d) {
		// take the given object and put it in us
		m_pDispatch = d.m_pDispatch;
		// null out the input's pointer
		d.m_pDispatch = 0;
	}

	public IITURLTrack(String compName) {
		super(compName);
	}

	/**
	 * public void GetITObjectIDs([out]long* sourceID,[out]long* playlistID,[out]long* trackID,[out]long* databaseID); Return the IDs
	 * of the object's source, playlist, track and database.
	 */
	public void getITObjectIDs(int sourceID, int playlistID, int trackID, int databaseID) {
		Dispatch.call(this, "GetITObjectIDs", new Variant(sourceID), new Variant(playlistID), new Variant(trackID), new Variant(
				databaseID));
	}

	/**
	 * Fills the first element of each non-empty array with the corresponding ID returned by GetITObjectIDs.
	 */
	public void getITObjectIDs(int[] sourceID, int[] playlistID, int[] trackID, int[] databaseID) {
		// Each array's first element is passed by reference so GetITObjectIDs can write into it. A
		// null or empty array is sent as a missing parameter instead.
		Variant vnt_sourceID = new Variant();
		if (sourceID == null || sourceID.length == 0) {
			vnt_sourceID.noParam();
		} else {
			vnt_sourceID.putIntRef(sourceID[0]);
		}
		Variant vnt_playlistID = new Variant();
		if (playlistID == null || playlistID.length == 0) {
			vnt_playlistID.noParam();
		} else {
			vnt_playlistID.putIntRef(playlistID[0]);
		}
		Variant vnt_trackID = new Variant();
		if (trackID == null || trackID.length == 0) {
			vnt_trackID.noParam();
		} else {
			vnt_trackID.putIntRef(trackID[0]);
		}
		Variant vnt_databaseID = new Variant();
		if (databaseID == null || databaseID.length == 0) {
			vnt_databaseID.noParam();
		} else {
			vnt_databaseID.putIntRef(databaseID[0]);
		}
		// The arrays are written only after the call returns, so an exception from the call leaves
		// all four arrays unchanged.
		Dispatch.call(this, "GetITObjectIDs", vnt_sourceID, vnt_playlistID, vnt_trackID, vnt_databaseID);

		// Uses the same null and empty test as above, so only the arrays that were sent by
		// reference get read back.
		if ((sourceID != null) && (sourceID.length > 0)) {
			sourceID[0] = vnt_sourceID.toInt();
		}
		if ((playlistID != null) && (playlistID.length > 0)) {
			playlistID[0] = vnt_playlistID.toInt();
		}
		if ((trackID != null) && (trackID.length > 0)) {
			trackID[0] = vnt_trackID.toInt();
		}
		if ((databaseID != null) && (databaseID.length > 0)) {
			databaseID[0] = vnt_databaseID.toInt();
		}
	}

	/**
	 * public BSTR Name ( ) ; public void Name( BSTR val ); the name of the track
	 */
	public String getName() {
		return (Dispatch.get(this, "Name").toString());
	}

	/**
	 * public BSTR Name ( ) ; public void Name( BSTR val ); the name of the track
	 */
	public void setName(String val) {
		Dispatch.put(this, "Name", val);
	}

	/**
	 * long Index ( ) ; the index of the iTunes object within the containing collection
	 */

	public int getIndex() {
		return (Dispatch.get(this, "Index").toInt());
	}

	/**
	 * long sourceID ( ) ; the source of the iTunes object (returns 0 if the object is a source)
	 */

	public int getsourceID() {
		return (Dispatch.get(this, "sourceID").toInt());
	}

	/**
	 * long playlistID ( ) ; the playlist of the iTunes object (returns 0 if the object is a playlist)
	 */

	public int getplaylistID() {
		return (Dispatch.get(this, "playlistID").toInt());
	}

	/**
	 * long trackID ( ) ; the track of the iTunes object (returns 0 if the object is a track)
	 */

	public int gettrackID() {
		return (Dispatch.get(this, "trackID").toInt());
	}

	/**
	 * long TrackDatabaseID ( ) ; the ID of the database containing the iTunes object
	 */

	public int getTrackDatabaseID() {
		return (Dispatch.get(this, "TrackDatabaseID").toInt());
	}

	/**
	 * public void Delete ( ) ;
	 */
	public void delete() {
		Dispatch.call(this, "Delete");
	}

	/**
	 * public void Play ( ) ;
	 */
	public void play() {
		Dispatch.call(this, "Play");
	}

	/**
	 * public IITArtwork AddArtworkFromFile(String filePath); adds artwork from the given image file to the track
	 */
	public IITArtwork addArtworkFromFile(String doDecompressFullDescription) {
		// Takes an image file path and wraps the returned artwork dispatch in a new IITArtwork.
		return new IITArtwork(Dispatch.call(this, "AddArtworkFromFile", doDecompressFullDescription).toDispatch());
	}

	/**
	 * public ITTrackKind Kind ( ) ; the kind of track
	 */
	public int getKind() {
		return (Dispatch.get(this, "Kind").toInt());
	}

	/**
	 * public IITPlaylist Playlist ( ) ; the playlist that contains the track
	 */
	public IITPlaylist getPlaylist() {
		// The returned Dispatch hands its pointer to the new wrapper and is left holding zero.
		return (new IITPlaylist(Dispatch.get(this, "Playlist").toDispatch()));
	}

	/**
	 * public BSTR Album ( ) ; public void Album( BSTR val ); the album containing the track
	 */

	public String getAlbum() {
		return (Dispatch.get(this, "Album").toString());
	}

	/**
	 * public BSTR Album ( ) ; public void Album( BSTR val ); the album containing the track
	 */

	public void setAlbum(String val) {
		Dispatch.put(this, "Album", val);
	}

	/**
	 * public BSTR Artist ( ) ; public void Artist( BSTR val ); the artist/source of the track
	 */

	public String getArtist() {
		return (Dispatch.get(this, "Artist").toString());
	}

	/**
	 * public BSTR Artist ( ) ; public void Artist( BSTR val ); the artist/source of the track
	 */

	public void setArtist(String val) {
		Dispatch.put(this, "Artist", val);
	}

	/**
	 * long BitRate ( ) ;
	 */

	public int getBitRate() {
		return (Dispatch.get(this, "BitRate").toInt());
	}

	/**
	 * long BPM ( ) ; public void BPM( long val ); beats per minute of the track
	 */

	public int getBPM() {
		return (Dispatch.get(this, "BPM").toInt());
	}

	/**
	 * long BPM ( ) ; public void BPM( long val ); beats per minute of the track
	 */

	public void setBPM(int val) {
		Dispatch.put(this, "BPM", new Variant(val));
	}

	/**
	 * public BSTR Comment ( ) ; public void Comment( BSTR val ); freeform notes about the track
	 */

	public String getComment() {
		return (Dispatch.get(this, "Comment").toString());
	}

	/**
	 * public BSTR Comment ( ) ; public void Comment( BSTR val ); freeform notes about the track
	 */

	public void setComment(String val) {
		Dispatch.put(this, "Comment", val);
	}

	/**
	 * VARIANT_BOOL Compilation ( ) ; public void Compilation( VARIANT_BOOL val ); is this track from a compilation album
	 */

	public boolean getCompilation() {
		return (Dispatch.get(this, "Compilation").toBoolean());
	}

	/**
	 * VARIANT_BOOL Compilation ( ) ; public void Compilation( VARIANT_BOOL val ); is this track from a compilation album
	 */

	public void setCompilation(boolean val) {
		Dispatch.put(this, "Compilation", new Variant(val));
	}

	/**
	 * public BSTR Composer ( ) ; public void Composer( BSTR val ); the composer of the track
	 */

	public String getComposer() {
		return (Dispatch.get(this, "Composer").toString());
	}

	/**
	 * public BSTR Composer ( ) ; public void Composer( BSTR val ); the composer of the track
	 */

	public void setComposer(String val) {
		Dispatch.put(this, "Composer", val);
	}

	/**
	 * public DATE DateAdded ( ) ; date the track was added to the library
	 */

	public Date getDateAdded() {
		// COM returns the date as a double, which is converted to a local Java Date through
		// comDateToJavaDate.
		return (comDateToJavaDate(Dispatch.get(this, "DateAdded").toDate()));
	}

	/**
	 * long DiscCount ( ) ; public void DiscCount( long val ); total number of discs in source album
	 */

	public int getDiscCount() {
		return (Dispatch.get(this, "DiscCount").toInt());
	}

	/**
	 * long DiscCount ( ) ; public void DiscCount( long val ); total number of discs in source album
	 */

	public void setDiscCount(int val) {
		Dispatch.put(this, "DiscCount", new Variant(val));
	}

	/**
	 * long DiscNumber ( ) ; public void DiscNumber( long val ); index of disc in source album
	 */

	public int getDiscNumber() {
		return (Dispatch.get(this, "DiscNumber").toInt());
	}

	/**
	 * long DiscNumber ( ) ; public void DiscNumber( long val ); index of disc in source album
	 */

	public void setDiscNumber(int val) {
		Dispatch.put(this, "DiscNumber", new Variant(val));
	}

	/**
	 * long Duration ( ) ; length of the track in seconds
	 */

	public int getDuration() {
		return (Dispatch.get(this, "Duration").toInt());
	}

	/**
	 * VARIANT_BOOL Enabled ( ) ; public void Enabled( VARIANT_BOOL val ); is the track enabled
	 */

	public boolean getEnabled() {
		return (Dispatch.get(this, "Enabled").toBoolean());
	}

	/**
	 * VARIANT_BOOL Enabled ( ) ; public void Enabled( VARIANT_BOOL val ); is the track enabled
	 */

	public void setEnabled(boolean val) {
		Dispatch.put(this, "Enabled", new Variant(val));
	}

	/**
	 * public BSTR EQ ( ) ; public void EQ( BSTR val ); the EQ preset of the track
	 */

	public String getEQ() {
		return (Dispatch.get(this, "EQ").toString());
	}

	/**
	 * public BSTR EQ ( ) ; public void EQ( BSTR val ); the EQ preset of the track
	 */

	public void setEQ(String val) {
		Dispatch.put(this, "EQ", val);
	}

	/**
	 * long Finish ( ) ; public void Finish( long val ); the stop time of the track in seconds
	 */

	public void setFinish(int val) {
		Dispatch.put(this, "Finish", new Variant(val));
	}

	/**
	 * long Finish ( ) ; public void Finish( long val ); the stop time of the track in seconds
	 */
	public int getFinish() {
		return (Dispatch.get(this, "Finish").toInt());
	}

	/**
	 * public BSTR Genre ( ) ; public void Genre( BSTR val ); the genre of the track
	 */

	public String getGenre() {
		return (Dispatch.get(this, "Genre").toString());
	}

	/**
	 * public BSTR Genre ( ) ; public void Genre( BSTR val ); the genre of the track
	 */

	public void setGenre(String val) {
		Dispatch.put(this, "Genre", val);
	}

	/**
	 * public BSTR Grouping ( ) ; public void Grouping( BSTR val ); the grouping (piece) of the track. Generally used to denote movements
	 * within a classical work.
	 */

	public String getGrouping() {
		return (Dispatch.get(this, "Grouping").toString());
	}

	/**
	 * public BSTR Grouping ( ) ; public void Grouping( BSTR val ); the grouping (piece) of the track. Generally used to denote movements
	 * within a classical work.
	 */

	public void setGrouping(String val) {
		Dispatch.put(this, "Grouping", val);
	}

	/**
	 * public BSTR KindAsString ( );
	 */

	public String getKindAsString() {
		return (Dispatch.get(this, "KindAsString").toString());
	}

	/**
	 * public DATE ModificationDate ( ) ; date the track file was modified
	 */

	public Date getModificationDate() {
		return (comDateToJavaDate(Dispatch.get(this, "ModificationDate").toDate()));
	}

	/**
	 * long PlayedCount ( ) ; public void PlayedCount( long val ); number of times the track has been played
	 */

	public int getPlayedCount() {
		return (Dispatch.get(this, "PlayedCount").toInt());
	}

	/**
	 * long PlayedCount ( ) ; public void PlayedCount( long val ); number of times the track has been played
	 */

	public void setPlayedCount(int val) {
		Dispatch.put(this, "PlayedCount", new Variant(val));
	}

	/**
	 * DATE PlayedDate ( ) ; public void PlayedDate( DATE val ); date the track was last played
	 */

	public Date getPlayedDate() {
		return (comDateToJavaDate(Dispatch.get(this, "PlayedDate").toDate()));
	}

	/**
	 * DATE PlayedDate ( ) ; public void PlayedDate( DATE val ); date the track was last played
	 */

	public void setPlayedDate(Date val) {
		// The Date goes straight into a Variant, without passing through javaDateToComDate.
		Dispatch.put(this, "PlayedDate", new Variant(val));
	}

	/**
	 * long PlayOrderIndex ( ) ; the index of the track in the play order
	 */

	public int getPlayOrderIndex() {
		return (Dispatch.get(this, "PlayOrderIndex").toInt());
	}

	/**
	 * long Rating ( ) ; public void Rating( long val ); rating of the track
	 */

	public int getRating() {
		return (Dispatch.get(this, "Rating").toInt());
	}

	/**
	 * long Rating ( ) ; public void Rating( long val ); rating of the track
	 */

	public void setRating(int val) {
		Dispatch.put(this, "Rating", new Variant(val));
	}

	/**
	 * long SampleRate ( ) ; sample rate of the track (in Hz)
	 */

	public int getSampleRate() {
		return (Dispatch.get(this, "SampleRate").toInt());
	}

	/**
	 * long Size ( ) ; size of the track (in bytes)
	 */

	public int getSize() {
		return (Dispatch.get(this, "Size").toInt());
	}

	/**
	 * long Start ( ) ; public void Start( long val ); the start time of the track in seconds
	 */

	public int getStart() {
		return (Dispatch.get(this, "Start").toInt());
	}

	/**
	 * long Start ( ) ; public void Start( long val ); the start time of the track in seconds
	 */

	public void setStart(int val) {
		Dispatch.put(this, "Start", new Variant(val));
	}

	/**
	 * public BSTR Time ( ); length of the track in MM:SS format
	 */

	public String getTime() {
		return (Dispatch.get(this, "Time").toString());
	}

	/**
	 * long TrackCount ( ) ; public void TrackCount( long val ); the total number of tracks on the source album
	 */

	public int getTrackCount() {
		return (Dispatch.get(this, "TrackCount").toInt());
	}

	/**
	 * long TrackCount ( ) ; public void TrackCount( long val ); the total number of tracks on the source album
	 */

	public void setTrackCount(int val) {
		Dispatch.put(this, "TrackCount", new Variant(val));
	}

	/**
	 * long TrackNumber ( ) ; public void TrackNumber( long val ); the index of the track on the source album
	 */

	public int getTrackNumber() {
		return (Dispatch.get(this, "TrackNumber").toInt());
	}

	/**
	 * long TrackNumber ( ) ; public void TrackNumber( long val ); the index of the track on the source album
	 */

	public void setTrackNumber(int val) {
		Dispatch.put(this, "TrackNumber", new Variant(val));
	}

	/**
	 * long VolumeAdjustment ( ) ; public void VolumeAdjustment( long val ); relative volume adjustment of the track
	 */

	public int getVolumeAdjustment() {
		return (Dispatch.get(this, "VolumeAdjustment").toInt());
	}

	/**
	 * long VolumeAdjustment ( ) ; public void VolumeAdjustment( long val ); relative volume adjustment of the track
	 */

	public void setVolumeAdjustment(int val) {
		Dispatch.put(this, "VolumeAdjustment", new Variant(val));
	}

	/**
	 * long Year ( ) ; public void Year( long val ); the year content of the track was recorded
	 */

	public int getYear() {
		return (Dispatch.get(this, "Year").toInt());
	}

	/**
	 * long Year ( ) ; public void Year( long val ); the year content of the track was recorded
	 */

	public void setYear(int val) {
		Dispatch.put(this, "Year", new Variant(val));
	}

	/**
	 * public IITArtworkCollection Artwork ( ) ;
	 */
	public IITArtworkCollection getArtwork() {
		return (new IITArtworkCollection(Dispatch.get(this, "Artwork").toDispatch()));
	}

	/**
	 * public BSTR URL ( );public void URL( BSTR val );
	 */

	public String getURL() {
		return (Dispatch.get(this, "URL").toString());
	}

	/**
	 * public BSTR URL ( );public void URL( BSTR val );
	 */

	public void setURL(String val) {
		Dispatch.put(this, "URL", val);
	}

	/**
	 * public VARIANT_BOOL Podcast ( );
	 */

	public boolean getPodcast() {
		return (Dispatch.get(this, "Podcast").toBoolean());
	}

	/**
	 * public void UpdatePodcastFeed ( ) ; update a podcast track to get the latest episodes
	 */
	public void updatePodcastFeed() {
		Dispatch.call(this, "UpdatePodcastFeed");
	}

	/**
	 * public void DownloadPodcastEpisode ( ) ; download the remote podcast episode
	 */
	public void downloadPodcastEpisode() {
		Dispatch.call(this, "DownloadPodcastEpisode");
	}

	/**
	 * public BSTR Category ( ) ; public void Category( BSTR val ); category value of the track
	 */

	public String getCategory() {
		return (Dispatch.get(this, "Category").toString());
	}

	/**
	 * public BSTR Category ( ) ; public void Category( BSTR val ); category value of the track
	 */

	public void setCategory(String val) {
		Dispatch.put(this, "Category", val);
	}

	/**
	 * public BSTR Description ( ) ; public void Description( BSTR val ); description of the track
	 */

	public String getDescription() {
		return (Dispatch.get(this, "Description").toString());
	}

	/**
	 * public BSTR Description ( ) ; public void Description( BSTR val ); description of the track
	 */

	public void setDescription(String val) {
		Dispatch.put(this, "Description", val);
	}

	/**
	 * public BSTR LongDescription ( ) ; public void LongDescription( BSTR val ); long description of the track
	 */

	public String getLongDescription() {
		return (Dispatch.get(this, "LongDescription").toString());
	}

	/**
	 * public BSTR LongDescription ( ) ; public void LongDescription( BSTR val ); long description of the track
	 */

	public void setLongDescription(String val) {
		Dispatch.put(this, "LongDescription", val);
	}

	/**
	 * The standard zone offset, in milliseconds, read once when the class loads. Later changes to
	 * the default time zone are not seen here.
	 */
	static long zoneOffset;
	static {
		long offset = (Calendar.getInstance()).get(Calendar.ZONE_OFFSET);
		zoneOffset = offset;
};

	/**
	 * Converts a COM date, counted in days from the epoch 25569 days before 1970-01-01, into a
	 * Java Date. The standard zone offset and the daylight-saving offset are both subtracted. For
	 * example, 25570.5 is 1.5 days, which is 129600000 ms before those offsets are applied.
	 */
	static Date comDateToJavaDate(double comDate) {
		comDate -= 25569;
		// The fractional day is scaled to milliseconds and rounded, so sub-millisecond parts are
		// lost.
		long millis = (long) Math.round(comDate * (1000 * 60 * 60 * 24)) - zoneOffset; // using the local calendar
		Calendar javaCal = Calendar.getInstance();
		javaCal.setTime(new Date(millis));
		// The daylight-saving offset is looked up at the time computed so far, not at the final
		// instant. This can matter near a DST switch.
		millis -= javaCal.get(Calendar.DST_OFFSET); // take dst into account
		Date date = new Date(millis);
		return date;
	}

	/**
	 * The inverse of comDateToJavaDate. Zone and DST offsets are taken at jDate and added before
	 * dividing by 86400000 ms per day.
	 */
	static double javaDateToComDate(java.util.Date jDate) {				// Excel/Windows epoch
		Calendar cal = Calendar.getInstance();
		cal.setTime(jDate);
		long zone_off = cal.get(Calendar.ZONE_OFFSET);
		long dst_off = cal.get(Calendar.DST_OFFSET);
		long now = zone_off + dst_off;
		long millis = jDate.getTime() + now;
		// The 'd' suffix forces floating-point division, so the fraction of a day is kept.
		double comDate = 25569 + (millis / (1000 * 60 * 60 * 24d));
		return comDate;
	}
}
