package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * iTunesLib.IITIPodSource (IITIPodSource)
 */

public class IITIPodSource extends Dispatch{

    /**
     * ProgID that the no-argument constructor passes to Dispatch to create the COM object.
     */
    public static final String componentName = "iTunesLib.IITIPodSource";

    public IITIPodSource() {
        super(componentName);
    }

    /**
     * This constructor is used instead of a cast operation to
     * turn a Dispatch object into a wider object - it requires the
     * Dispatch object passed in to be a dispatch object pointing to
     * a com object that is compatible with the object being constructed.
     * @param d - The Dispatch Object to "be"
     */
    public IITIPodSource(Dispatch d) {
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
    public IITIPodSource(String name){
        super(name);
    }

    //
    // Wrapped Methods
    //
    public void getITObjectIDs(int sourceID, int playlistID, int trackID, int trackDatabaseID) {
        // Arguments go by value here, so any IDs the COM method returns are not visible. The array
        // overload receives them.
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

        // The ref Variants let the COM method write the IDs back into them.
        Dispatch.call(this,"GetITObjectIDs", vnt_sourceID, vnt_playlistID, vnt_trackID, vnt_trackDatabaseID);

        // Results are copied back only after the call returns. If the call throws, the arrays keep
        // their input values, and null or empty arrays are never written.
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

    public int getKind() {
        return Dispatch.get(this,"Kind").toInt();
    }

    /**
     * Capacity and FreeSpace come back as doubles, not ints.
     */
    public double getCapacity() {
        return Dispatch.get(this,"Capacity").toDouble();
    }

    public double getFreeSpace() {
        return Dispatch.get(this,"FreeSpace").toDouble();
    }

    public IITPlaylistCollection getPlaylists() {
        return new IITPlaylistCollection(Dispatch.get(this,"Playlists").toDispatch());
    }

    public void updateIPod() {
        Dispatch.call(this,"UpdateIPod");
    }

    public void ejectIPod() {
        Dispatch.call(this,"EjectIPod");
    }

    public String getSoftwareVersion() {
        return Dispatch.get(this,"SoftwareVersion").toString();
    }

}
