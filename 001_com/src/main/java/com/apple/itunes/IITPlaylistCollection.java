package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * The Java COM API class for a 1-based collection of playlists.
 */
public class IITPlaylistCollection extends Dispatch {

	public static final String componentName = "iTunesLib.IITPlaylistCollection";

	public IITPlaylistCollection() {
		super(componentName);
	}

	/**
	 * Turns a Dispatch object into this wider wrapper object.
	 */
	public IITPlaylistCollection(Dispatch d) {
		// take over Dispatch object
		m_pDispatch = d.m_pDispatch;
		// null out input
		d.m_pDispatch = 0;
	}

	public IITPlaylistCollection(String compName) {
		super(compName);
	}

	public int getCount() {
		return Dispatch.get(this, "Count").toInt();
	}

	/**
	 * Per the class comment, index runs from 1 to getCount(), not from 0 to getCount() - 1. The
	 * result takes over the returned Dispatch.
	 */
	public IITPlaylist getItem(int index) {
		return new IITPlaylist(Dispatch.call(this, "Item", new Variant(index)).toDispatch());
	}

}
