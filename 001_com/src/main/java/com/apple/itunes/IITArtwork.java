/*
 * Wraps a COM artwork object through JACOB: each method passes straight to a COM method or
 * property by name, and the returned Variant is converted where needed.
 */
package com.apple.itunes;

import com.jacob.com.Dispatch;

/**
 * ITunes automation for JACOB.
 * This is a very limited subset of the iTunes object library.
 */
public class IITArtwork extends Dispatch {
  public static final String componentName = "iTunesLib.IITArtwork";
  public IITArtwork() {
    super(componentName);
  }

  public IITArtwork(Dispatch d) {
    // Takes over the native pointer and sets it to zero in the source, so only this wrapper holds
    // the COM reference.
    m_pDispatch = d.m_pDispatch;
    d.m_pDispatch = 0;
  }

  public IITArtwork(String compName) {
    super(compName);
  }

  public void delete() {
    Dispatch.call(this, "Delete");
  }

  public void setArtworkFromFile(String path) {
    Dispatch.call(this, "SetArtworkFromFile", path);
  }
  
  public void saveArtworkToFile(String path) {
    Dispatch.call(this, "SaveArtworkToFile", path);
  }
  
  public int getFormat() {
    return Dispatch.get(this, "Format").toInt();
  }
  
}
