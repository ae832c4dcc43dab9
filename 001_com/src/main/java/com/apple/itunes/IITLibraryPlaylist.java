package com.apple.itunes;

import com.jacob.com.Dispatch;

/**
 * The Java COM API class for the library playlist.
 */
public class IITLibraryPlaylist extends Dispatch {

	/**
	 * The ProgID this wrapper is created under when the no-argument constructor is used.
	 */
	public static final String componentName = "iTunesLib.IITLibraryPlaylist";

	public IITLibraryPlaylist() {
		super(componentName);
	}

	/**
	 * Turns a Dispatch object into this wider wrapper object.
	 */
	public IITLibraryPlaylist(Dispatch d) {
		// take over Dispatch object
		m_pDispatch = d.m_pDispatch;
		// null out input
		d.m_pDispatch = 0;
	}

	public IITLibraryPlaylist(String compName) {
		super(compName);
	}

	/**
	 * Adds the file to the library. The returned status wraps the call's Dispatch and zeroes the
	 * original.
	 */
	public IITOperationStatus addFile(String filePath) {
		return new IITOperationStatus(Dispatch.call(this, "AddFile", filePath).toDispatch());
	}

}
