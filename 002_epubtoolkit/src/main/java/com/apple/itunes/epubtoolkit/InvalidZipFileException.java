package com.apple.itunes.epubtoolkit;

/**
 * Thrown when a zip file is deemed invalid.
 */
public class InvalidZipFileException extends EPUBException
{
	/**
	 * Wraps a lower-level cause, such as an I/O or zip error, as an EPUBException.
	 */
	public InvalidZipFileException(Throwable cause)
	{
		super(cause);
	}

	public InvalidZipFileException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InvalidZipFileException(String message)
	{
		super(message);
	}
}
