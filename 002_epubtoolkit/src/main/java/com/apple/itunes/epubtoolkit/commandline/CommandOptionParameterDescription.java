package com.apple.itunes.epubtoolkit.commandline;

import java.lang.reflect.Constructor;

/**
 * Description of valid command option parameters
 */
public class CommandOptionParameterDescription
{
    private String key;
    @SuppressWarnings("rawtypes")
    private Class type;

    /**
     * @param key unique descriptor for the parameter (e.g. 'p' or 'preview')
     * @param type the class type that parameter value should be converted into
     */
    public CommandOptionParameterDescription(String key, @SuppressWarnings("rawtypes") Class type)
    {
        this.key = key;
        this.type = type;
    }

    /**
     * Convert a command line input string representing the value of this command option
     * into a proper object of the type that was registered on this description.
     * 
     * Conversion to a class T is done by looking for a constructor that takes
     * a single String parameter.
     * 
     * @param stringValue the command line input for the value
     * @return the converted object
     * @throws Exception if no such constructor exists or the conversion fails
     */
    @SuppressWarnings("unchecked")
    public Object valueOf(String stringValue) throws Exception
    {
        // The type must have a public String constructor, as Integer, Boolean and String do;
        // Boolean gives false for any text but "true", ignoring case.
        Constructor constructor = type.getConstructor(String.class);
        return constructor.newInstance(stringValue);
    }

    /**
     * @return the key that represents this parameter value
     */
    public String getKey()
    {
        return key;
    }
}
