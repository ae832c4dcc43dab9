package com.apple.itunes.epubtoolkit.commandline;

/**
 * Exception that represents an error in specifying command options
 */
public class CommandOptionException extends Exception
{
    /**
     * @param message indication of the error in the command options
     */
    public CommandOptionException(String message)
    {
        super(message);
    }
}
