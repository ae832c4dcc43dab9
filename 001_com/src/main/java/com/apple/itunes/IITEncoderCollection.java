/*
 * Wraps a COM collection of encoders through JACOB, with lookup by index or by name and access to
 * the raw enumerator.
 */
package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * ITunes automation for JACOB.
 * This is a very limited subset of the iTunes object library.
 */
public class IITEncoderCollection extends Dispatch {
  public static final String componentName = "iTunesLib.IITEncoderCollection";
  public IITEncoderCollection() {
    super(componentName);
  }

  public IITEncoderCollection(Dispatch d) {
    m_pDispatch = d.m_pDispatch;
    d.m_pDispatch = 0;
  }

  public IITEncoderCollection(String compName) {
    super(compName);
  }


  public int getCount() {
    return Dispatch.get(this, "Count").toInt();
  }

  public IITEncoder getItem(int i) {
    return new IITEncoder(Dispatch.call(this, "Item", new Variant(i)).toDispatch());
  }
  public IITEncoder getItemByName(String name) {
    // The name goes to the COM ItemByName method unchanged, and the returned dispatch is passed to
    // a new IITEncoder, which takes over its pointer.
    return new IITEncoder(Dispatch.call(this, "ItemByName", name).toDispatch());
  }

  public Variant get_NewEnum() {
    return Dispatch.get(this, "_NewEnum");
  }
  
}
