package com.apple.itunes.epubtoolkit.commandline;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map abstraction for parsing command options
 */
public class CommandOptionMap extends HashMap<String, Object>
{
    /**
     * Accepts one or more leading dashes, so "-p" and "--p" both give key "p"; the key must be
     * word characters only.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("-+(\\w+)");

    /**
     * Parses a range of Strings in <em>args</em> to extract its values based on given
     * <em>validKeys</em> description. If it succeeds, the map will contain values for the keys.
     * 
     * @param validKeys - descriptions of valid keys and their values
     * @param args - array of arguments to parse for values
     * @param offset - the index in <em>args</em> at which to start looking for command options
     * @param count - the length in <em>args</em> to inspect for command options
     * @throws CommandOptionException if a key is not valid or a value cannot be converted
     */
    public CommandOptionMap(CommandOptionParameterDescription[] validKeys, String[] args,
        int offset, int count) throws CommandOptionException
    {
        if (args==null) throw new IllegalArgumentException("Parameter args cannot be null.");
        if (offset<0) throw new IllegalArgumentException("Parameter offset cannot be less than zero.");
        if (offset>=args.length) throw new IllegalArgumentException("Parameter offset, "+offset+
            ", is greater than args length, "+args.length+".");
        // Rejects a range that reaches the last argument, so at least one argument after the
        // options remains for the caller.
        if (offset+count>=args.length)
        {
            throw new IllegalArgumentException("Parameter count, "+count+
                ", extends past args length, "+args.length+".");
        }
        // Options come as key/value pairs, so count must be even.
        if (count%2!=0)
        {
            throw new IllegalArgumentException("Parameter count, "+count+", must be an even number.");
        }

        Map<String, CommandOptionParameterDescription> validKeySet = new HashMap<String, CommandOptionParameterDescription>();
        for (CommandOptionParameterDescription parameter : validKeys)
        {
            // A duplicate key in validKeys replaces the earlier description.
            validKeySet.put(parameter.getKey(), parameter);
        }
        for (int i = offset; i < offset + count; i += 2)
        {
            String rawKey = args[i];
            Matcher keyMatcher = KEY_PATTERN.matcher(rawKey);
            if (!keyMatcher.matches()) throw new CommandOptionException("Not an option key: " + rawKey);
            String key = keyMatcher.group(1);
            CommandOptionParameterDescription param = validKeySet.get(key);
            if (param == null) throw new CommandOptionException("Not an option key: " + rawKey);

            String rawValue = args[i + 1];
            Object value;
            try
            {
                // Any conversion failure, such as "abc" for an Integer, is reported as a
                // CommandOptionException; the cause is dropped.
                value = param.valueOf(rawValue);
            }
            catch (Exception e)
            {
                throw new CommandOptionException("Not a valid value for " + key + ": " + rawValue);
            }
            // A repeated option overwrites the earlier value.
            put(key, value);
        }
    }

    /**
     * @param paramDescription
     *      - a described command parameter
     * @return
     *      - its value fetched from this command option map
     */
    public Object get(CommandOptionParameterDescription paramDescription)
    {
        if (paramDescription==null)
        {
            throw new IllegalArgumentException("Parameter paramDescription cannot be null.");
        }
        // Options absent from the command line give null, so callers supply defaults.
        return get(paramDescription.getKey());
    }
}
