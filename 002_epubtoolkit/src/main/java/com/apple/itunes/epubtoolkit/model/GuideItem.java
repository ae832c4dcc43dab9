/*
 * A guide entry with a type, a title and a URI that can be rewritten.
 */
package com.apple.itunes.epubtoolkit.model;

public interface GuideItem {
	public String getType();

	public String getTitle();

	public String getURI();

	public void setURI(String uri);
}
