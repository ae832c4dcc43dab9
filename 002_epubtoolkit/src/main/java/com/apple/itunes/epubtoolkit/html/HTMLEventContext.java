/*
 * Gives the line and column position attached to a parser event.
 */
package com.apple.itunes.epubtoolkit.html;

public interface HTMLEventContext {

	public int getLineNumber();

	public int getColumnNumber();
}
