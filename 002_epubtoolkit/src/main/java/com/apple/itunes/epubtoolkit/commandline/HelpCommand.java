package com.apple.itunes.epubtoolkit.commandline;

import java.util.Collection;

/**
 * Command that prints out the available commands that are displayable on the command-line
 */
public class HelpCommand extends Command
{
    /**
     * @param commandPath the runtime classname applying this command
     * @param commandKey the key that should be used to invoke this command on the command-line
     */
    public HelpCommand(String commandPath, String commandKey)
    {
        super(commandPath, commandKey);
    }

    /**
     * Print the general usage, the available commands and some examples
     */
    @Override
    public int execute() throws Exception
    {
        String commandPath = getCommandPath();
        System.out.print("Usage: ");
        System.out.print(commandPath);
        // Lists commands, then fixed examples. The order of the command list follows
        // CommandFactory's map.
        System.out.println(" <command> [help | <command options>]");
        System.out.println("Commands:");
        Collection<String> commandKeys = CommandFactory.getInstance().getSupportedCommandKeys();
        for (String key : commandKeys)
        {
            System.out.print("    ");
            System.out.println(key);
        }
        System.out.println("Examples: ");
        System.out.print("    ");
        System.out.print(commandPath);
        System.out.println(" help");
        System.out.print("    ");
        System.out.print(commandPath);
        System.out.println(" preview help");
        System.out.print("    ");
        System.out.print(commandPath);
        System.out.println(" preview -p 10 -s 1 input.epub output.epub");
        // Returns -1 so showing the general help gives a nonzero exit status.
        return -1;
    }

    @Override
    public int takeValuesFromArgs(String[] args)
    {
        // The help command takes no options, so any arguments are ignored.
        return 0;
    }

    @Override
    public int printHelp()
    {
        System.err.println("No documentation for help command.");
        return 0;
    }
}
