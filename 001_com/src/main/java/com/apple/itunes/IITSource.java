package com.apple.itunes;

import com.jacob.com.Dispatch;

/**
 * The Java COM API class for a source (library, iPod, CD...).
 */
public class IITSource extends Dispatch {

	public static final String componentName = "iTunesLib.IITSource";

	public IITSource() {
		super(componentName);
	}

	/**
	 * Turns a Dispatch object into this wider wrapper object.
	 */
	public IITSource(Dispatch d) {
		// take over Dispatch object
		m_pDispatch = d.m_pDispatch;
		// null out input
		d.m_pDispatch = 0;
	}

	public IITSource(String compName) {
		super(compName);
	}

	public String getName() {
		return Dispatch.get(this, "Name").toString();
	}

	/**
	 * Each call wraps a new Dispatch read from the Playlists property and zeroes the one returned.
	 */
	public IITPlaylistCollection getPlaylists() {
		return new IITPlaylistCollection(Dispatch.get(this, "Playlists").toDispatch());
	}

}
