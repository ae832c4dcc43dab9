/*
 * Holds one problem found while gathering EPUB information, namely its kind, the file concerned
 * and a message, all set only in the constructor.
 */
package com.apple.itunes.epubtoolkit;

public class EPUBInfoError {

	private EPUBInfoErrorEnum errorType;
	private String errorFileName;
	private String errorMessage;

	public EPUBInfoError(EPUBInfoErrorEnum errorType, String errorFileName, String errorMessage) {
		this.errorType = errorType;
		this.errorFileName = errorFileName;
		this.errorMessage = errorMessage;
	}

	public EPUBInfoErrorEnum getErrorType() {
		return errorType;

	}

	public String getErrorFileName() {
		return errorFileName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
