package com.apple.itunes.epubtoolkit.commandline;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory that supplies instances of {@link Command}, based on a command key retrieved from
 * command line input.
 */
public class CommandFactory
{
    /**
     * Every registered class needs a public (String, String) constructor, because createCommand
     * finds it by reflection.
     */
    private static Map<String, Class<? extends Command>> COMMAND_MAP;

    static
    {
        COMMAND_MAP = new HashMap<String, Class<? extends Command>>();
        COMMAND_MAP.put("help",HelpCommand.class);
        COMMAND_MAP.put("preview",CutPreviewCommand.class);
        COMMAND_MAP.put("lint",LintCommand.class);
        COMMAND_MAP.put("info",InfoCommand.class);
    }

    private static final String COMMAND_PATH_PROPERTY_KEY =
        "com.apple.itunes.epubtoolkit.commandline.path";
    private static final CommandFactory SHARED_INSTANCE = new CommandFactory();

    private CommandFactory()
    {

    }

    /**
     * @return the singleton instance of CommandFactory
     */
    public final static CommandFactory getInstance()
    {
        return SHARED_INSTANCE;
    }

    /**
     *
     * @param key string representing a command for the command-line tools (e.g. preview or info etc)
     * @return a dynamically instantiated subclass of Command that corresponds to the recognizable
     * command key, or null if the key is not registered
     */
    public Command createCommand(String key)
    {
        // Unknown or null keys give null rather than an exception; callers decide how to report
        // them.
        Class<? extends Command> commandClass = COMMAND_MAP.get(key);
        if (commandClass==null) return null;
        try
        {
            Constructor<? extends Command> constructor =
                commandClass.getConstructor(String.class,String.class);
            return constructor.newInstance(getCommandPath(),key);
        }
        catch (Exception ex)
        {
            // A registered command that cannot be built shows a broken registration, so it is
            // raised unchecked.
            throw new RuntimeException("Cannot initialize command "+key+
                ".  This is most likely a bug.", ex);
        }
    }

    /**
     * @return a list of keys that are recognized by this factory
     */
    public Collection<String> getSupportedCommandKeys()
    {
        // The key set of a HashMap, so help output lists commands in no fixed order.
        return COMMAND_MAP.keySet();
    }

    /**
     * @return the root string to use when creating a usage help string for a command (e.g. Main)
     */
    public String getCommandPath()
    {
        // A system property can override the program name shown in usage text; otherwise the Main
        // class name is used.
        String commandPath = System.getProperty(COMMAND_PATH_PROPERTY_KEY);
        if (commandPath==null) commandPath = Main.class.getCanonicalName();
        return commandPath;
    }
}
