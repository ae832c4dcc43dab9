package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * The Java COM API class for com.apple.itunes.IITPlaylist
*/
public class IITPlaylist extends Dispatch {

	/**
	 * ProgID that the no-argument constructor hands to Dispatch to create a new component
	 * instance.
	 */
	public static final String componentName = "iTunesLib.IITPlaylist";

	public IITPlaylist() {
		super(componentName);
	}

	/**
	 * Turns a Dispatch object into this wider wrapper object.
	 */
	public IITPlaylist(Dispatch d) {
		// take over Dispatch object
		m_pDispatch = d.m_pDispatch;
		// null out input
		d.m_pDispatch = 0;
	}

	/**
	 * Creates the instance from a caller-supplied component name instead of componentName.
	 */
	public IITPlaylist(String compName) {
		super(compName);
	}


	/**
	 * The four ints go by value, so the component cannot send IDs back through them; use the array
	 * overload to receive results.
	 */
	public void getITObjectIDs(int sourceID, int playlistID, int trackID, int lastParam) {
		Dispatch.call(this, "GetITObjectIDs", new Variant(sourceID), new Variant(playlistID), new Variant(trackID), new Variant(lastParam));
	}
			
	/**
	 * Each array works as an out parameter: element 0 is sent as a by-reference int and then
	 * overwritten with whatever the component stored there. A null or empty array is sent as a
	 * missing optional argument and gets nothing back. For example, trackID = {0} returns holding
	 * the value the component wrote.
	 */
	public void getITObjectIDs(int[] sourceID, int[] playlistID, int[] trackID, int[] lastParam) {
		Variant v_sourceID = new Variant();
		if(sourceID != null && sourceID.length != 0) {
			v_sourceID.putIntRef(sourceID[0]);
		} else {
			v_sourceID.noParam();
		}
		Variant v_playlistID = new Variant();
		if(playlistID != null && playlistID.length != 0) {
			v_playlistID.putIntRef(playlistID[0]);
		} else {
			v_playlistID.noParam();
		}
		Variant v_trackID = new Variant();
		if(trackID != null && trackID.length != 0) {
			v_trackID.putIntRef(trackID[0]);
		} else {
			v_trackID.noParam();
		}
		Variant v_lastParam = new Variant();
		if(lastParam != null && lastParam.length != 0) {
			v_lastParam.putIntRef(lastParam[0]);
		} else {
			v_lastParam.noParam();
		}
		// The call must come after all four Variants are built and before the read-back, because
		// toInt reads the values the call left in each reference.
		Dispatch.call(this, "GetITObjectIDs", v_sourceID, v_playlistID, v_trackID, v_lastParam);
		// This uses the same null and length guard as when building the Variants, so a skipped
		// argument is never read back.
		if(sourceID != null && sourceID.length > 0) {
			sourceID[0] = v_sourceID.toInt();
		}
		if(playlistID != null && playlistID.length > 0) {
			playlistID[0] = v_playlistID.toInt();
		}
		if(trackID != null && trackID.length > 0) {
			trackID[0] = v_trackID.toInt();
		}
		if(lastParam != null && lastParam.length > 0) {
			lastParam[0] = v_lastParam.toInt();
		}
	}

	public String getName() {
		return Dispatch.get(this, "Name").toString();
	}
	
	public void setName(String lastParam) {
		Dispatch.put(this, "Name", lastParam);
	}

	public int getIndex() {
		return Dispatch.get(this, "Index").toInt();
	}

	public int getsourceID() {
		return Dispatch.get(this, "sourceID").toInt();
	}

	public int getplaylistID() {
		return Dispatch.get(this, "playlistID").toInt();
	}

	public int gettrackID() {
		return Dispatch.get(this, "trackID").toInt();
	}

	public int getTrackDatabaseID() {
		return Dispatch.get(this, "TrackDatabaseID").toInt();
	}

	public void delete() {
		Dispatch.call(this, "Delete");
	}

	public void playFirstTrack() {
		Dispatch.call(this, "PlayFirstTrack");
	}

	/**
	 * lastParam is passed as a plain String, which JACOB converts into a Variant.
	 */
	public void print(boolean showPrintDialog, int printKind, String lastParam) {
		Dispatch.call(this, "Print", new Variant(showPrintDialog), new Variant(printKind), lastParam);
	}

	/**
	 * The call's Variant result is turned into a Dispatch and wrapped in a new IITTrackCollection.
	 */
	public IITTrackCollection search(String searchText, int lastParam) {
		Dispatch result = Dispatch.call(this, "Search", searchText, new Variant(lastParam)).toDispatch();
		return new IITTrackCollection(result);
	}

	public int getKind() {
		return Dispatch.get(this, "Kind").toInt();
	}

	public IITSource getSource() {
		Dispatch result = Dispatch.get(this, "Source").toDispatch();
		return new IITSource(result);
	}

	/**
	 * The Variant is forwarded unchanged, so the caller chooses its COM type.
	 */
	public IITTrack addTrack(Variant lastParam) {
		Dispatch result = Dispatch.call(this, "AddTrack", lastParam).toDispatch();
		return new IITTrack(result);
	}

	public int getDuration() {
		return Dispatch.get(this, "Duration").toInt();
	}

	public boolean getShuffle() {
		return Dispatch.get(this, "Shuffle").toBoolean();
	}
	
	public void setShuffle(boolean lastParam) {
		Dispatch.put(this, "Shuffle", new Variant(lastParam));
	}

	/**
	 * Size is read as a double rather than an int.
	 */
	public double getSize() {
		return Dispatch.get(this, "Size").toDouble();
	}

	public int getSongRepeat() {
		return Dispatch.get(this, "SongRepeat").toInt();
	}
	
	public void setSongRepeat(int lastParam) {
		Dispatch.put(this, "SongRepeat", new Variant(lastParam));
	}

	public String getTime() {
		return Dispatch.get(this, "Time").toString();
	}

	public boolean getVisible() {
		return Dispatch.get(this, "Visible").toBoolean();
	}

	/**
	 * Each call fetches the property again and wraps a newly returned pointer.
	 */
	public IITTrackCollection getTracks() {
		Dispatch result = Dispatch.get(this, "Tracks").toDispatch();
		return new IITTrackCollection(result);
	}


}
