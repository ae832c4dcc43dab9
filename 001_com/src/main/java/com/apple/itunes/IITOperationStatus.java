package com.apple.itunes;

import com.jacob.com.Dispatch;

/**
 * The Java COM API class for the status of an add or convert operation.
 */
public class IITOperationStatus extends Dispatch {

	public static final String componentName = "iTunesLib.IITOperationStatus";

	public IITOperationStatus() {
		super(componentName);
	}

	/**
	 * Turns a Dispatch object into this wider wrapper object.
	 */
	public IITOperationStatus(Dispatch d) {
		// take over Dispatch object
		m_pDispatch = d.m_pDispatch;
		// null out input
		d.m_pDispatch = 0;
	}

	public IITOperationStatus(String compName) {
		super(compName);
	}

	/**
	 * Polls the add or convert operation. Each call is a fresh property read, not a cached value.
	 */
	public boolean getInProgress() {
		return Dispatch.get(this, "InProgress").toBoolean();
	}

	public IITTrackCollection getTracks() {
		return new IITTrackCollection(Dispatch.get(this, "Tracks").toDispatch());
	}

}
