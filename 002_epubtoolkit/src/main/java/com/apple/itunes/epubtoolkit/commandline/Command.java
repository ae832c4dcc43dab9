package com.apple.itunes.epubtoolkit.commandline;

/**
 * Abstract base class for command-line commands
 */
public abstract class Command
{
    /**
     * Used as the program name in usage text, typically from CommandFactory.getCommandPath().
     */
    private String commandPath;
    private String commandKey;

    /**
     * @param commandPath a classpath-style identifier for the command-line binary
     * @param commandKey a string command (e.g. "preview" or "info" etc)
     */
    public Command(String commandPath, String commandKey)
    {
        this.commandPath = commandPath;
        this.commandKey = commandKey;
    }

    /**
     * Execute the requested action
     * @return an integer code to return for the process execution
     * @throws Exception if the action fails
     */
    public abstract int execute() throws Exception;

    /**
     * Extract the values of the command options from the command line
     * @param args command-line input
     * @return a status code for the parsing of the args
     */
    public abstract int takeValuesFromArgs(String[] args);

    /**
     * Display the valid command-line input and other help material specific to this command
     * @return an integer code to return for the process execution
     */
    public abstract int printHelp();

    /**
     * @return the key that is recognized by this command
     */
    public String getCommandKey()
    {
        return commandKey;
    }

    /**
     * @return the string that identifies the command-line binary
     */
    public String getCommandPath()
    {
        return commandPath;
    }

    /**
     * @return the displayable prefix of the textual description for this type of command
     */
    protected String getHelpUsagePrefix()
    {
        // Builds "Usage: <path> <key> " with a trailing space, so subclasses append their option
        // syntax directly.
        StringBuilder out = new StringBuilder();
        out.append("Usage: ");
        out.append(getCommandPath());
        out.append(" ");
        out.append(getCommandKey());
        out.append(" ");
        return out.toString();
    }
}
