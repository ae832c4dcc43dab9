/*
 * Wraps a COM browser window through JACOB as a set of property accessors. Each getter reads a
 * named property with Dispatch.get and converts the Variant to a Java type, and each setter wraps
 * its value in a new Variant and writes it with Dispatch.put. The selection getters wrap the
 * returned dispatch in the matching collection or playlist class, which takes over its pointer. No
 * state is kept in Java, so every call goes to COM again.
 */
package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * ITunes automation for JACOB.
 * This is a very limited subset of the iTunes object library.
 */
public class IITBrowserWindow extends Dispatch {
  public static final String componentName = "iTunesLib.IITBrowserWindow";
  public IITBrowserWindow() {
    super(componentName);
  }

  public IITBrowserWindow(Dispatch d) {
    // Moves the native pointer out of d and sets it to zero there, leaving d with no COM reference
    // of its own.
    m_pDispatch = d.m_pDispatch;
    d.m_pDispatch = 0;
  }

  public IITBrowserWindow(String compName) {
    super(compName);
  }

  public String getName() {
    Variant v = Dispatch.get(this, "Name");
    return v.toString();
  }

  public int getKind() {
    return Dispatch.get(this, "Kind").toInt();
  }

  public boolean getVisible() {
    return Dispatch.get(this, "Visible").toBoolean();
  }

  public void setVisible(boolean b) {
    Dispatch.put(this, "Visible", new Variant(b));
  }

  public boolean getResizable() {
    return Dispatch.get(this, "Resizable").toBoolean();
  }

  public boolean getMinimized() {
    return Dispatch.get(this, "Minimized").toBoolean();
  }

  public void setMinimized(boolean b) {
    Dispatch.put(this, "Minimized", new Variant(b));
  }

  public boolean getMaximizable() {
    return Dispatch.get(this, "Maximizable").toBoolean();
  }

  public boolean getMaximized() {
    return Dispatch.get(this, "Maximized").toBoolean();
  }
  public void setMaximized(boolean b) {
    Dispatch.put(this, "Maximized", new Variant(b));
  }

  public boolean getZoomable() {
    return Dispatch.get(this, "Zoomable").toBoolean();
  }
  public boolean getZoomed() {
    return Dispatch.get(this, "Zoomed").toBoolean();
  }

  public void setZoomed(boolean b) {
    Dispatch.put(this, "Zoomed", new Variant(b));
  }
  
  /**
   * Each geometry property is read or written in its own COM call, and nothing here keeps Top,
   * Bottom and Height in step with each other.
   */
  public int getTop() {
    return Dispatch.get(this, "Top").toInt();
  }

  public void setTop(int i) {
    Dispatch.put(this, "Top", new Variant(i));
  }
  
  public int getLeft() {
    return Dispatch.get(this, "Left").toInt();
  }

  public void setLeft(int i) {
    Dispatch.put(this, "Left", new Variant(i));
  }
  
  public int getBottom() {
    return Dispatch.get(this, "Bottom").toInt();
  }
  public void setBottom(int i) {
    Dispatch.put(this, "Bottom", new Variant(i));
  }
  
  public int getRight() {
    return Dispatch.get(this, "Right").toInt();
  }
  public void setRight(int i) {
    Dispatch.put(this, "Right", new Variant(i));
  }
  
  public int getWidth() {
    return Dispatch.get(this, "Width").toInt();
  }
  public void setWidth(int i) {
    Dispatch.put(this, "Width", new Variant(i));
  }
  
  public int getHeight() {
    return Dispatch.get(this, "Height").toInt();
  }
  public void setHeight(int i) {
    Dispatch.put(this, "Height", new Variant(i));
  }

  public boolean getMiniPlayer() {
    return Dispatch.get(this, "MiniPlayer").toBoolean();
  }
  public void setMiniPlayer(boolean b) {
    Dispatch.put(this, "MiniPlayer", new Variant(b));
  }
  

  public IITTrackCollection getSelectedTracks() {
    // The Variant is turned into a dispatch and passed to the IITTrackCollection constructor with
    // no further check.
    Dispatch selTracks = Dispatch.get(this, "SelectedTracks").toDispatch();
    return new IITTrackCollection(selTracks);
  }

  public IITPlaylist getSelectedPlaylist() {
    Dispatch sp = Dispatch.get(this, "SelectedPlaylist").toDispatch();
    return new IITPlaylist(sp);
  }

  public void setSelectedPlaylist(Variant v) {
    // The Variant is written exactly as given, so the caller must build it around the playlist to
    // select.
    Dispatch.put(this, "SelectedPlaylist", v);
  }
  
  
  
}
