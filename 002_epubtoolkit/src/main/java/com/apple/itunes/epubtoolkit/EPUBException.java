/*
 * Checked exception for EPUB processing failures that can also carry an error code, a line number
 * and a file name. Constructors taking only a message or a cause leave errorCode at 0 (EC_NONE),
 * lineNumber at 0 and fileName null, so getters return those defaults.
 */
package com.apple.itunes.epubtoolkit;

import java.io.File;

public class EPUBException extends Exception {

	private static final long serialVersionUID = 3360320505808871553L;
	
	// Error codes
    public static final int EC_NONE = 0;
	public static final int EC_INVALID_XML_CHAR = 1;
    
    // Fields 
    private int     errorCode;
	private int     lineNumber;
	private String  fileName;
	
	
	// Standard constructors
	
	public EPUBException(Throwable cause) {
		super(cause);
	}
	
	public EPUBException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public EPUBException(String message) {
		super(message);
	}
	
	// Constructors with added data
	
	public EPUBException(int errorCode, String errorMessage, int lineNumber, String fileName, Throwable cause) {
		super(errorMessage, cause);
        this.errorCode = errorCode;
		this.lineNumber = lineNumber;
		this.fileName = fileName;
	}
	
	public EPUBException(String message, File epubFile) {
		// The file's name goes into the message, e.g. "bad OPF [file: book.epub]", and into
		// fileName; for a null file the message shows "null" and fileName stays null.
		super(message + " [file: " + (epubFile == null ? "null" : epubFile.getName()) + "]");
		if (epubFile != null) {
			this.fileName = epubFile.getName();
		}
	}
	public EPUBException(String message, File epubFile, Throwable cause) {
		super(message + " [file: " + (epubFile == null ? "null" : epubFile.getName()) + "]", cause);
		if (epubFile != null) {
			this.fileName = epubFile.getName();
		}
	}
	
	// Getters
	
    public int getErrorCode() {
        return this.errorCode;
    }
	public int getLineNumber() {
		return this.lineNumber;
	}
	public String getFileName() {
		return this.fileName;
	}
}
