package com.apple.itunes;

import com.jacob.com.Dispatch;

/**
 * The Java COM API class for a visual plug-in.
 */
public class IITVisual extends Dispatch {

	public static final String componentName = "iTunesLib.IITVisual";

	/**
	 * Only constructors are wrapped here; no property or method of the visual is reachable.
	 */
	public IITVisual() {
		super(componentName);
	}

	/**
	 * Turns a Dispatch object into this wider wrapper object.
	 */
	public IITVisual(Dispatch d) {
		// take over Dispatch object
		m_pDispatch = d.m_pDispatch;
		// null out input
		d.m_pDispatch = 0;
	}

	public IITVisual(String compName) {
		super(compName);
	}

}
