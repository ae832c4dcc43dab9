package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.Calendar;
import java.util.Date;

/**
 * iTunesLib.IITFileOrCDTrack (IITFileOrCDTrack)
 */

public class IITFileOrCDTrack extends Dispatch{

    /**
     * ProgID that the no-argument constructor passes to Dispatch to create the COM object.
     */
    public static final String componentName = "iTunesLib.IITFileOrCDTrack";

    public IITFileOrCDTrack() {
        super(componentName);
    }

    /**
     * This constructor is used instead of a cast operation to
     * turn a Dispatch object into a wider object - it requires the
     * Dispatch object passed in to be a dispatch object pointing to
     * a com object that is compatible with the object being constructed.
     * @param d - The Dispatch Object to "be"
     */
    public IITFileOrCDTrack(Dispatch d) {
        // take the pointer from d and stuff it into ourselves.
        m_pDispatch = d.m_pDispatch;
        // Null out d so when the garbage collector comes along it doesn't
        //  Release the d.m_pDispatch object
        d.m_pDispatch = 0;
    }

    /**
     * Use this method to construct from the name of component.
     * @param name The prog ID or class name for the component to be constructed
     */
    public IITFileOrCDTrack(String name){
        super(name);
    }

    //
    // Wrapped Methods
    //
    public void getITObjectIDs(int sourceID, int playlistID, int trackID, int trackDatabaseID) {
        // Each Variant here is passed by value, so anything the COM method writes back is lost.
        // Use the array overload to receive the IDs.
        Dispatch.call(this,"GetITObjectIDs", new Variant(sourceID), new Variant(playlistID), new Variant(trackID), new Variant(trackDatabaseID));
    }

    //
    // Wrapped Methods with input/output parameters
    //
    public void getITObjectIDs(int[] sourceID, int[] playlistID, int[] trackID, int[] trackDatabaseID) {

        // Each array is an in/out holder. Only element 0 is sent and overwritten.
        Variant vnt_sourceID = new Variant();

        // A null or empty array is sent as a missing argument (noParam) rather than as a zero.
        if (sourceID != null && sourceID.length != 0)
            vnt_sourceID.putIntRef(sourceID[0]);
        else
            vnt_sourceID.noParam();

        Variant vnt_playlistID = new Variant();

        if (playlistID != null && playlistID.length != 0)
            vnt_playlistID.putIntRef(playlistID[0]);
        else
            vnt_playlistID.noParam();

        Variant vnt_trackID = new Variant();

        if (trackID != null && trackID.length != 0)
            vnt_trackID.putIntRef(trackID[0]);
        else
            vnt_trackID.noParam();

        Variant vnt_trackDatabaseID = new Variant();

        if (trackDatabaseID != null && trackDatabaseID.length != 0)
            vnt_trackDatabaseID.putIntRef(trackDatabaseID[0]);
        else
            vnt_trackDatabaseID.noParam();

        // The ref Variants let the COM method write the four IDs back into them.
        Dispatch.call(this,"GetITObjectIDs", vnt_sourceID, vnt_playlistID, vnt_trackID, vnt_trackDatabaseID);

        // Results are copied back only after the call returns. If the call throws, the arrays keep
        // their input values. Null or empty arrays are skipped here too, so they are never
        // written.
        if (sourceID != null && sourceID.length > 0)
            sourceID[0] = vnt_sourceID.toInt();

        if (playlistID != null && playlistID.length > 0)
            playlistID[0] = vnt_playlistID.toInt();

        if (trackID != null && trackID.length > 0)
            trackID[0] = vnt_trackID.toInt();

        if (trackDatabaseID != null && trackDatabaseID.length > 0)
            trackDatabaseID[0] = vnt_trackDatabaseID.toInt();

    }

    //
    // Wrapped Properties
    //
    public String getName() {
        return Dispatch.get(this,"Name").toString();
    }

    public void setName(String value) {
        Dispatch.put(this,"Name", value);
    }

    public int getIndex() {
        return Dispatch.get(this,"Index").toInt();
    }

    public int getsourceID() {
        return Dispatch.get(this,"sourceID").toInt();
    }

    public int getplaylistID() {
        return Dispatch.get(this,"playlistID").toInt();
    }

    public int gettrackID() {
        return Dispatch.get(this,"trackID").toInt();
    }

    public int getTrackDatabaseID() {
        return Dispatch.get(this,"TrackDatabaseID").toInt();
    }

    public void delete() {
        Dispatch.call(this,"Delete");
    }

    public void play() {
        Dispatch.call(this,"Play");
    }

    public IITArtwork addArtworkFromFile(String filePath) {
        return new IITArtwork(Dispatch.call(this,"AddArtworkFromFile", filePath).toDispatch());
    }

    public int getKind() {
        return Dispatch.get(this,"Kind").toInt();
    }

    public IITPlaylist getPlaylist() {
        return new IITPlaylist(Dispatch.get(this,"Playlist").toDispatch());
    }

    public String getAlbum() {
        return Dispatch.get(this,"Album").toString();
    }

    public void setAlbum(String value) {
        Dispatch.put(this,"Album", value);
    }

    public String getArtist() {
        return Dispatch.get(this,"Artist").toString();
    }

    public void setArtist(String value) {
        Dispatch.put(this,"Artist", value);
    }

    public int getBitRate() {
        return Dispatch.get(this,"BitRate").toInt();
    }

    public int getBPM() {
        return Dispatch.get(this,"BPM").toInt();
    }

    public void setBPM(int value) {
        Dispatch.put(this,"BPM", new Variant(value));
    }

    public String getComment() {
        return Dispatch.get(this,"Comment").toString();
    }

    public void setComment(String value) {
        Dispatch.put(this,"Comment", value);
    }

    public boolean getCompilation() {
        return Dispatch.get(this,"Compilation").toBoolean();
    }

    public void setCompilation(boolean value) {
        Dispatch.put(this,"Compilation", new Variant(value));
    }

    public String getComposer() {
        return Dispatch.get(this,"Composer").toString();
    }

    public void setComposer(String value) {
        Dispatch.put(this,"Composer", value);
    }

    public Date getDateAdded() {
        // toDate yields the raw COM day count as a double. The helper below turns it into a Java
        // Date.
        return comDateToJavaDate(Dispatch.get(this,"DateAdded").toDate());
    }

    public int getDiscCount() {
        return Dispatch.get(this,"DiscCount").toInt();
    }

    public void setDiscCount(int value) {
        Dispatch.put(this,"DiscCount", new Variant(value));
    }

    public int getDiscNumber() {
        return Dispatch.get(this,"DiscNumber").toInt();
    }

    public void setDiscNumber(int value) {
        Dispatch.put(this,"DiscNumber", new Variant(value));
    }

    public int getDuration() {
        return Dispatch.get(this,"Duration").toInt();
    }

    public boolean getEnabled() {
        return Dispatch.get(this,"Enabled").toBoolean();
    }

    public void setEnabled(boolean value) {
        Dispatch.put(this,"Enabled", new Variant(value));
    }

    public String getEQ() {
        return Dispatch.get(this,"EQ").toString();
    }

    public void setEQ(String value) {
        Dispatch.put(this,"EQ", value);
    }

    public void setFinish(int value) {
        Dispatch.put(this,"Finish", new Variant(value));
    }

    public int getFinish() {
        return Dispatch.get(this,"Finish").toInt();
    }

    public String getGenre() {
        return Dispatch.get(this,"Genre").toString();
    }

    public void setGenre(String value) {
        Dispatch.put(this,"Genre", value);
    }

    public String getGrouping() {
        return Dispatch.get(this,"Grouping").toString();
    }

    public void setGrouping(String value) {
        Dispatch.put(this,"Grouping", value);
    }

    public String getKindAsString() {
        return Dispatch.get(this,"KindAsString").toString();
    }

    public Date getModificationDate() {
        // Converted through the same helper as DateAdded, so both follow the same zone rules.
        return comDateToJavaDate(Dispatch.get(this,"ModificationDate").toDate());
    }

    public int getPlayedCount() {
        return Dispatch.get(this,"PlayedCount").toInt();
    }

    public void setPlayedCount(int value) {
        Dispatch.put(this,"PlayedCount", new Variant(value));
    }

    public Date getPlayedDate() {
        return comDateToJavaDate(Dispatch.get(this,"PlayedDate").toDate());
    }

    public void setPlayedDate(Date value) {
        Dispatch.put(this,"PlayedDate", new Variant(value));
    }

    public int getPlayOrderIndex() {
        return Dispatch.get(this,"PlayOrderIndex").toInt();
    }

    public int getRating() {
        return Dispatch.get(this,"Rating").toInt();
    }

    public void setRating(int value) {
        Dispatch.put(this,"Rating", new Variant(value));
    }

    public int getSampleRate() {
        return Dispatch.get(this,"SampleRate").toInt();
    }

    public int getSize() {
        return Dispatch.get(this,"Size").toInt();
    }

    public int getStart() {
        return Dispatch.get(this,"Start").toInt();
    }

    public void setStart(int value) {
        Dispatch.put(this,"Start", new Variant(value));
    }

    public String getTime() {
        return Dispatch.get(this,"Time").toString();
    }

    public int getTrackCount() {
        return Dispatch.get(this,"TrackCount").toInt();
    }

    public void setTrackCount(int value) {
        Dispatch.put(this,"TrackCount", new Variant(value));
    }

    public int getTrackNumber() {
        return Dispatch.get(this,"TrackNumber").toInt();
    }

    public void setTrackNumber(int value) {
        Dispatch.put(this,"TrackNumber", new Variant(value));
    }

    public int getVolumeAdjustment() {
        return Dispatch.get(this,"VolumeAdjustment").toInt();
    }

    public void setVolumeAdjustment(int value) {
        Dispatch.put(this,"VolumeAdjustment", new Variant(value));
    }

    public int getYear() {
        return Dispatch.get(this,"Year").toInt();
    }

    public void setYear(int value) {
        Dispatch.put(this,"Year", new Variant(value));
    }

    public IITArtworkCollection getArtwork() {
        return new IITArtworkCollection(Dispatch.get(this,"Artwork").toDispatch());
    }

    public String getLocation() {
        return Dispatch.get(this,"Location").toString();
    }

    public void updateInfoFromFile() {
        Dispatch.call(this,"UpdateInfoFromFile");
    }

    public boolean getPodcast() {
        return Dispatch.get(this,"Podcast").toBoolean();
    }

    public void updatePodcastFeed() {
        Dispatch.call(this,"UpdatePodcastFeed");
    }

    public boolean getRememberBookmark() {
        return Dispatch.get(this,"RememberBookmark").toBoolean();
    }

    public void setRememberBookmark(boolean value) {
        Dispatch.put(this,"RememberBookmark", new Variant(value));
    }

    public boolean getExcludeFromShuffle() {
        return Dispatch.get(this,"ExcludeFromShuffle").toBoolean();
    }

    public void setExcludeFromShuffle(boolean value) {
        Dispatch.put(this,"ExcludeFromShuffle", new Variant(value));
    }

    public String getLyrics() {
        return Dispatch.get(this,"Lyrics").toString();
    }

    public void setLyrics(String value) {
        Dispatch.put(this,"Lyrics", value);
    }

    public String getCategory() {
        return Dispatch.get(this,"Category").toString();
    }

    public void setCategory(String value) {
        Dispatch.put(this,"Category", value);
    }

    public String getDescription() {
        return Dispatch.get(this,"Description").toString();
    }

    public void setDescription(String value) {
        Dispatch.put(this,"Description", value);
    }

    public String getLongDescription() {
        return Dispatch.get(this,"LongDescription").toString();
    }

    public void setLongDescription(String value) {
        Dispatch.put(this,"LongDescription", value);
    }

    //
    // Helper functions to facilitate conversion between Date Formats in COM and Java
    //

    static long zoneOffset = java.util.Calendar.getInstance().get(java.util.Calendar.ZONE_OFFSET);

    /**
     * Converts a Date in Com format to a Date in Java.
     * @param comDate - A Date in the COM format.
     * @return a java Date.
     */
    static Date comDateToJavaDate(double comDate) {
        // The COM date is relative to 1899-12-30, whereas
        //  Java dates are relative to the epoch 1970-01-01,
        //  so subtract the 25569 days between the two.

        comDate = comDate - 25569; // convert comDateToJavaDate baseline to Java's baseline.

        // Convert days to milliseconds: (1000) seconds (60) minutes (60) hours (24) days
        long javaDateMillis = Math.round(comDate * (1000.0 * 60 * 60 * 24));

        // Adjust for the local zone offset
        javaDateMillis = javaDateMillis - zoneOffset;

        // Now we need to find out if DST was applied to this date...
        // We do that by looking at the value from the Calendar Object
        java.util.Calendar cal = java.util.Calendar.getInstance();        
        // DST is looked up at the instant already shifted by the standard offset. That applies the
        // daylight rule in force on that date, not today's.
        cal.setTime(new java.util.Date(javaDateMillis));
		// Example with a zone of UTC+1 and no DST. 25569.5 gives 0.5 days, which is 43,200,000 ms.
		// Subtracting 3,600,000 gives 39,600,000 ms, which is 11:00 UTC, i.e. noon local on
		// 1970-01-01.
		javaDateMillis = javaDateMillis - cal.get(java.util.Calendar.DST_OFFSET);

        // zoneOffset is read once at class load, so a later change of the default time zone
        // affects only the DST part of this conversion.
        java.util.Date jDate = new java.util.Date(javaDateMillis);

        // return this new date.
        return jDate;

    }

    /**
     * Converts a Java Date into a COM Date;
     * @param javaDate - A Java Date
     * @return the Date in Com format as defined as the fractional days past December 30 1899
     */
    static double javaDateToComDate(Date javaDate) {

        // Figure out the Zone offset for this date.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Both offsets come from the calendar set to this date, so the summer or winter offset is
        // the one in force on that day.
        cal.setTime(javaDate);
        // Milliseconds since the epoch in UTC. COM dates carry no zone, so they are shifted to
        // local wall-clock time next.
        long javaDateMillis = javaDate.getTime();

        // Add the normal zone offset and the DST offset to the Date.
        long offset = cal.get(java.util.Calendar.ZONE_OFFSET) + cal.get(java.util.Calendar.DST_OFFSET);
        // Example with a zone of UTC+1 and no DST. Date(0) becomes 3,600,000 ms, which is 1/24
        // day. Adding 25569 gives about 25569.041667.
        javaDateMillis = javaDateMillis + offset;

        // convert to days...
        double comDate = (double) javaDateMillis / (double) (1000.0 * 60.0 * 60.0 * 24.0);
        // convert back to COM date baseline.
        comDate = comDate + 25569;

        // The result keeps the time of day as the fractional part of the day. No rounding is
        // applied.
        return comDate;
    }
}
