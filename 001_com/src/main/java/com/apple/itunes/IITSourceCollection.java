package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * The Java COM API class for a 1-based collection of sources.
 */
public class IITSourceCollection extends Dispatch {

	public static final String componentName = "iTunesLib.IITSourceCollection";

	public IITSourceCollection() {
		super(componentName);
	}

	/**
	 * Turns a Dispatch object into this wider wrapper object.
	 */
	public IITSourceCollection(Dispatch d) {
		// take over Dispatch object
		m_pDispatch = d.m_pDispatch;
		// null out input
		d.m_pDispatch = 0;
	}

	public IITSourceCollection(String compName) {
		super(compName);
	}

	public int getCount() {
		return Dispatch.get(this, "Count").toInt();
	}

	/**
	 * Per the class comment, index runs from 1 to getCount(). Index 0 is not the first source.
	 */
	public IITSource getItem(int index) {
		return new IITSource(Dispatch.call(this, "Item", new Variant(index)).toDispatch());
	}

}
