package com.apple.itunes;

import com.jacob.com.Dispatch;

/**
 * ITunes automation for JACOB.
 * This is a very limited subset of the iTunes object library.
 */
public class IITEncoder extends Dispatch {
  public static final String componentName = "iTunesLib.IITEncoder";
  public IITEncoder() {
    super(componentName);
  }

  /**
   * Moves d's COM pointer into this wrapper and zeroes it in d, leaving a single owner.
   */
  public IITEncoder(Dispatch d) {
    m_pDispatch = d.m_pDispatch;
    d.m_pDispatch = 0;
  }

  public IITEncoder(String compName) {
    super(compName);
  }

  public String getName() {
    return Dispatch.get(this, "Name").toString();
  }

  /**
   * Format comes back as a string here, unlike the int Format on IITArtwork.
   */
  public String getFormat() {
    return Dispatch.get(this, "Format").toString();
  }
  
}
