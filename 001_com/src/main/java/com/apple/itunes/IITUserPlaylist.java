package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Wraps one user playlist through COM late binding; property names must match the COM interface
 * exactly.
 */
public class IITUserPlaylist extends Dispatch {

	public static final String componentName = "iTunesLib.IITUserPlaylist";

	public IITUserPlaylist() {
		super(componentName);
	}

	/** 
	 * This constructor is used instead of a cast operation to 
	 *  turn a Dispatch object into a wider object - it accepts the
	 * Dispatch object passed in 'd' and copies it into the new object
	 */
	public IITUserPlaylist(Dispatch d) {
		// take the given object and put it in us
		m_pDispatch = d.m_pDispatch;
		// null out the input's pointer
		d.m_pDispatch = 0;
	}

	public IITUserPlaylist(String compName) {
		super(compName);
	}

	/**
	 * public void GetITObjectIDs([out] long* sourceID, [out] long* playlistID, [out] long* trackID, [out] long* databaseID);
	 * Return the IDs of the object's source, playlist, track and database.
	 */
	public void getITObjectIDs( int sourceID,  int playlistID,  int trackID,  int databaseID)  {
		Dispatch.call(this, "GetITObjectIDs", new Variant(sourceID), new Variant(playlistID), new Variant(trackID),new Variant(databaseID));
	}
	/**
	 * Fills the first element of each non-empty array with the corresponding ID returned by GetITObjectIDs.
	 */
	public void getITObjectIDs(int sourceID[], int playlistID[], int trackID[], int databaseID[]){
		Variant vnt_sourceID = new Variant();
		if(sourceID == null || sourceID.length == 0){
			vnt_sourceID.noParam();
		}else{
			vnt_sourceID.putIntRef(sourceID[0]);
		}
		Variant vnt_playlistID = new Variant();
		if(playlistID == null || playlistID.length == 0){
			vnt_playlistID.noParam();
		}else{
			vnt_playlistID.putIntRef(playlistID[0]);
		}
		Variant vnt_trackID = new Variant();
		if(trackID == null || trackID.length == 0){
			vnt_trackID.noParam();
		}else{
			vnt_trackID.putIntRef(trackID[0]);
		}
		Variant vnt_databaseID = new Variant();
		if(databaseID == null || databaseID.length == 0){
			vnt_databaseID.noParam();
		}else{
			vnt_databaseID.putIntRef(databaseID[0]);
		}
		// All four Variants are built before this call, because GetITObjectIDs takes exactly four
		// positional parameters.
		Dispatch.call(this, "GetITObjectIDs",vnt_sourceID, vnt_playlistID, vnt_trackID, vnt_databaseID);

		if(sourceID != null && sourceID.length > 0)
			sourceID[0] = vnt_sourceID.toInt();
		if(playlistID != null && playlistID.length > 0)
			playlistID[0] = vnt_playlistID.toInt();
		if(trackID != null && trackID.length > 0)
			trackID[0] = vnt_trackID.toInt();
		if(databaseID != null && databaseID.length > 0)
			databaseID[0] = vnt_databaseID.toInt();
	}
	  /**
	   * public BSTR Name ( ) ;
	   	public void Name( BSTR val ); 
	    the name of the playlist
	   */
     public String getName() { 
	    return (Dispatch.get(this, "Name").toString());
       }
     /**
	   * public BSTR Name ( ) ;
	   	public void Name( BSTR val ); 
	    the name of the playlist
	   */
     public void setName(String val) { 
	    Dispatch.put(this, "Name",val);
       }
  /**
   * long Index ( ) ; 
    the index of the iTunes object within the containing collection
   */
		  
   public int getIndex() { 
	 return (Dispatch.get(this, "Index").toInt());
   }
   /**
   * long sourceID ( ) ; 
    the source of the iTunes object (returns 0 if the object is a source)
   */
		  
   public int getsourceID() { 
	 return (Dispatch.get(this, "sourceID").toInt());
   }
   /**
   * long playlistID ( ) ; 
    the playlist of the iTunes object (returns 0 if the object is a playlist)
   */
		  
   public int getplaylistID() { 
	 return (Dispatch.get(this, "playlistID").toInt());
   }
   /**
   * long trackID ( ) ; 
    the track of the iTunes object (returns 0 if the object is a track)
   */
		  
   public int gettrackID() { 
	 return (Dispatch.get(this, "trackID").toInt());
   }
   /**
   * long TrackDatabaseID ( ) ; 
    the ID of the database containing the iTunes object
   */
		  
   public int getTrackDatabaseID() { 
	 return (Dispatch.get(this, "TrackDatabaseID").toInt());
   }
   /**
   * public void Delete ( )  ; 
   */
     public void delete() {
		 Dispatch.call(this, "Delete");
      }
   /**
   * public void PlayFirstTrack ( )  ; 
   */
     public void playFirstTrack() {
		 Dispatch.call(this, "PlayFirstTrack");
      }
	/**
	 * public void Print(VARIANT_BOOL showPrintDialog, ITPlaylistPrintKind printKind, String theme); prints the playlist, the print
	 * dialog can be shown if desired
	 */
	public void print(boolean showPrintDialog, int printKind, String theme) {
		// printKind holds an ITPlaylistPrintKind value as a plain int.
		Dispatch.call(this, "Print", new Variant(showPrintDialog), new Variant(printKind), theme);
	}
	/**
	 * public IITTrackCollection Search(String searchText, ITPlaylistSearchField searchFields); Search returns a IITTrackCollection
	 * consisting of tracks that match the search criteria specified by searchText. The fields of the track searched are specified
	 * by the searchFields parameter.
	 */
	public IITTrackCollection search(String searchText, int searchFields) {
		// searchFields holds an ITPlaylistSearchField value. The result is a new collection
		// wrapper that takes over the returned pointer.
		return new IITTrackCollection(Dispatch.call(this, "Search", searchText, new Variant(searchFields)).toDispatch());
	}
	/**
	 * public ITPlaylistKind Kind ( ) ; the kind of playlist
	 */
	public int getKind() {
		return (Dispatch.get(this, "Kind").toInt());
	}
	/**
	 * public IITSource Source ( ) ; the source that contains the playlist
	 */
	public IITSource getSource() {
		return (new IITSource(Dispatch.get(this, "Source").toDispatch()));
	}
	/**
	 * public long Duration ( ) ; the total length of all songs (in seconds)
	 */
	public int getDuration() {
		return (Dispatch.get(this, "Duration").toInt());
	}
	/**
	 * public VARIANT_BOOL Shuffle ( ) ; public void Shuffle( VARIANT_BOOL val ); playing tracks in the playlist in random order
	 */
	public boolean getShuffle() {
		return (Dispatch.get(this, "Shuffle").toBoolean());
	}
	/**
	 * public VARIANT_BOOL Shuffle ( ) ; public void Shuffle( VARIANT_BOOL val ); playing tracks in the playlist in random order
	 */
	public void setShuffle(boolean val) {
		Dispatch.put(this, "Shuffle", new Variant(val));
	}
	/**
	 * public DOUBLE Size ( ) ; the total size of all songs (in bytes)
	 */
	public double getSize() {
		// Size is read as a double, unlike the int Size of a track.
		return (Dispatch.get(this, "Size").toDouble());
	}
	/**
	 * public ITPlaylistRepeatMode SongRepeat ( ) ; public void SongRepeat( ITPlaylistRepeatMode val ); playing the songs in the playlist
	 * repeatedly
	 */
	public int getSongRepeat() {
		return (Dispatch.get(this, "SongRepeat").toInt());
	}
	/**
	 * public ITPlaylistRepeatMode SongRepeat ( ) ; public void SongRepeat( ITPlaylistRepeatMode val ); playing the songs in the playlist
	 * repeatedly
	 */
	public void setSongRepeat(int val) {
		Dispatch.put(this, "SongRepeat", new Variant(val));
	}
	/**
	 * public BSTR Time ( ); the length of all songs in MM:SS format
	 */
	public String getTime() {
		return (Dispatch.get(this, "Time").toString());
	}
	/**
	 * public VARIANT_BOOL Visible ( ); is this playlist visible in the Source list?
	 */
	public boolean getVisible() {
		return (Dispatch.get(this, "Visible").toBoolean());
	}
	/**
	 * public IITTrackCollection Tracks ( ) ; the tracks contained by the playlist
	 */
	public IITTrackCollection getTracks() {
		return (new IITTrackCollection(Dispatch.get(this, "Tracks").toDispatch()));
	}
	/**
	 * public IITOperationStatus AddFile(String filePath); Return an IITOperationStatus object that will allow the user to determine
	 * the status of the operation being performed while adding the file defined by filePath.
	 */
	public IITOperationStatus addFile(String filePath) {
		return new IITOperationStatus(Dispatch.call(this, "AddFile", filePath).toDispatch());
	}
	/**
	 * Return an IITOperationStatus object that will allow the user to determine the status of the operation being performed while
	 * adding the given files.
	 */
	public IITOperationStatus addFiles(Variant pattern) {
		// pattern is passed to AddFiles as-is, so the caller builds the Variant.
		return new IITOperationStatus(Dispatch.call(this, "AddFiles", pattern).toDispatch());
	}
	/**
	 * public IITURLTrack AddURL(String URL); Given a URL to a track, add that track to the end of the playlist or library as
	 * appropriate.
	 */
	public IITURLTrack addURL(String URL) {
		// Wraps the result as IITURLTrack by moving its pointer into the new object.
		return new IITURLTrack(Dispatch.call(this, "AddURL", URL).toDispatch());
	}
	/**
	 * public IITTrack AddTrack(Variant track); adds the given track to the playlist
	 */
	public IITTrack addTrack(Variant track) {
		return new IITTrack(Dispatch.call(this, "AddTrack", track).toDispatch());
	}
	/**
	 * public VARIANT_BOOL Shared ( ) ; public void Shared( VARIANT_BOOL val ); sharing of the playlist
	 */
	public boolean getShared() {
		return (Dispatch.get(this, "Shared").toBoolean());
	}
	/**
	 * public VARIANT_BOOL Shared ( ) ; public void Shared( VARIANT_BOOL val ); sharing of the playlist
	 */
	public void setShared(boolean val) {
		Dispatch.put(this, "Shared", new Variant(val));
	}
	/**
	 * public VARIANT_BOOL Smart ( ) ; Is this a Smart Playlist?
	 */
	public boolean getSmart() {
		return (Dispatch.get(this, "Smart").toBoolean());
	}
	/**
	 * public ITUserPlaylistSpecialKind SpecialKind ( ) ; special playlist kind
	 */
	public int getSpecialKind() {
		return (Dispatch.get(this, "SpecialKind").toInt());
	}
	/**
	 * public IITUserPlaylist Parent ( ) ; the folder that contains the playlist
	 */
	public IITUserPlaylist getParent() {
		// The parent folder comes back as another IITUserPlaylist wrapper.
		return (new IITUserPlaylist(Dispatch.get(this, "Parent").toDispatch()));
	}
}
