package com.apple.itunes;

import com.jacob.com.Dispatch;

/**
 * The Java COM API class for the iTunes application object.
 */
public class IiTunes extends Dispatch {

	public static final String componentName = "iTunesLib.IiTunes";

	public IiTunes() {
		super(componentName);
	}

	/**
	 * Turns a Dispatch object into this wider wrapper object.
	 */
	public IiTunes(Dispatch d) {
		// take over Dispatch object
		m_pDispatch = d.m_pDispatch;
		// null out input
		d.m_pDispatch = 0;
	}

	public IiTunes(String compName) {
		super(compName);
	}

	/**
	 * Each call wraps a new Dispatch for the library playlist.
	 */
	public IITLibraryPlaylist getLibraryPlaylist() {
		return new IITLibraryPlaylist(Dispatch.get(this, "LibraryPlaylist").toDispatch());
	}

	public IITSourceCollection getSources() {
		return new IITSourceCollection(Dispatch.get(this, "Sources").toDispatch());
	}

	/**
	 * The tests pass this result to an IITUserPlaylist constructor to rename the new playlist.
	 */
	public IITPlaylist createPlaylist(String playlistName) {
		return new IITPlaylist(Dispatch.call(this, "CreatePlaylist", playlistName).toDispatch());
	}

}
