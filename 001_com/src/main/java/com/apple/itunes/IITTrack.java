package com.apple.itunes;

import com.jacob.com.Dispatch;

/**
 * The Java COM API class for a track.
 */
public class IITTrack extends Dispatch {

	public static final String componentName = "iTunesLib.IITTrack";

	public IITTrack() {
		super(componentName);
	}

	/**
	 * Turns a Dispatch object into this wider wrapper object.
	 */
	public IITTrack(Dispatch d) {
		// take over Dispatch object
		m_pDispatch = d.m_pDispatch;
		// null out input
		d.m_pDispatch = 0;
	}

	public IITTrack(String compName) {
		super(compName);
	}

	public String getName() {
		return Dispatch.get(this, "Name").toString();
	}

	/**
	 * Asks the application to play this track; the call's result is dropped.
	 */
	public void play() {
		Dispatch.call(this, "Play");
	}

}
