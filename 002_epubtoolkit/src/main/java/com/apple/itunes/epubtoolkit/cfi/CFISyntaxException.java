package com.apple.itunes.epubtoolkit.cfi;

import com.apple.itunes.epubtoolkit.EPUBException;

/**
 * Exception that indicates a syntax error in a CFI expression.
 */
public class CFISyntaxException extends EPUBException
{
    /**
     * Kept separately from the message so callers can get the raw failing input back.
     */
    private final String input;

    /**
     * @param explanation - an human readable explanation for the error
     * @param input - the input that failed to be parsed
     */
    public CFISyntaxException(String input, String explanation)
    {
        // The message quotes the input, e.g. input "abc" with explanation "bad step" gives
        // "\"abc\" cannot be parsed into CFI: bad step".
        super('"'+input+"\" cannot be parsed into CFI: "+explanation);
        this.input = input;
    }

    /**
     * @param explanation - an human readable explanation for the error
     * @param input - the input that failed to be parsed
     * @param cause - the throwable which caused this exception
     */
    public CFISyntaxException(String input, String explanation, Throwable cause)
    {
        super('"'+input+"\" cannot be parsed into CFI: "+explanation,cause);
        this.input = input;
    }

    /**
     * Wraps the throwable that caused the failure when no explanation is available.
     * 
     * @param input - the input that failed to be parsed
     * @param cause - the throwable which caused this exception
     */
    public CFISyntaxException(String input, Throwable cause)
    {
        // Here the input alone becomes the message, with no quoting or explanation text.
        super(input,cause);
        this.input = input;
    }

    /**
     * @return - the invalid input
     */
    public String getInput()
    {
        return input;
    }
}
