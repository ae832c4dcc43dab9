package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * The Java COM API class for a 1-based collection of tracks.
 */
public class IITTrackCollection extends Dispatch {

	public static final String componentName = "iTunesLib.IITTrackCollection";

	public IITTrackCollection() {
		super(componentName);
	}

	/**
	 * Turns a Dispatch object into this wider wrapper object.
	 */
	public IITTrackCollection(Dispatch d) {
		// take over Dispatch object
		m_pDispatch = d.m_pDispatch;
		// null out input
		d.m_pDispatch = 0;
	}

	public IITTrackCollection(String compName) {
		super(compName);
	}

	/**
	 * Per the class comment, index runs from 1, not from 0.
	 */
	public IITTrack getItem(int index) {
		return new IITTrack(Dispatch.call(this, "Item", new Variant(index)).toDispatch());
	}

	/**
	 * Looks the track up by its name rather than by position. The result takes over the returned
	 * Dispatch.
	 */
	public IITTrack getItemByName(String name) {
		return new IITTrack(Dispatch.call(this, "ItemByName", name).toDispatch());
	}

}
