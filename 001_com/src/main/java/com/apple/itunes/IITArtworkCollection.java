/*
 * Wraps a COM collection of artwork through JACOB, giving its count, its items by index and the
 * raw enumerator.
 */
package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * ITunes automation for JACOB.
 * This is a very limited subset of the iTunes object library.
 */
public class IITArtworkCollection extends Dispatch {
  public static final String componentName = "iTunesLib.IITArtworkCollection";
  public IITArtworkCollection() {
    super(componentName);
  }

  public IITArtworkCollection(Dispatch d) {
    m_pDispatch = d.m_pDispatch;
    d.m_pDispatch = 0;
  }

  public IITArtworkCollection(String compName) {
    super(compName);
  }

  public int getCount() {
    return Dispatch.get(this, "Count").toInt();
  }
  
  public IITArtwork getItem(int i) {
    // The index goes to COM unchanged, and the returned dispatch is handed to a new IITArtwork,
    // which takes over its pointer.
    return new IITArtwork(Dispatch.call(this, "Item", new Variant(i)).toDispatch());
  }
  public Variant get_NewEnum() {
    return Dispatch.get(this, "_NewEnum");
  }
  
}
