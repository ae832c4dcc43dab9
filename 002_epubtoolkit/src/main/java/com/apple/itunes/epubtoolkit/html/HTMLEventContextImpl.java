/*
 * Holds a line and column pair fixed at construction. The token constructor passes the token's
 * begin column first, matching this class's column-first constructor order.
 */
package com.apple.itunes.epubtoolkit.html;

class HTMLEventContextImpl implements HTMLEventContext {

	private int columnNumber;
	private int lineNumber;

	public HTMLEventContextImpl( int columnNumber, int lineNumber ) {
		this.columnNumber = columnNumber;
		this.lineNumber = lineNumber;
	}

	public HTMLEventContextImpl( Token token ) {
		this( token.beginColumn, token.beginLine );
	}

	@Override
	public int getColumnNumber() {

		return columnNumber;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}
}
