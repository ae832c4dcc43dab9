/*
 * Entry point that picks a command by the key in the first argument, falling back to HelpCommand
 * when no argument is given or the key is unknown. If the second argument is "help" it prints that
 * command's help; otherwise it validates and runs the command, then exits with the resulting code.
 */
package com.apple.itunes.epubtoolkit.commandline;

public class Main {

	public static void main( String[] args ) throws Exception {
		CommandFactory factory = CommandFactory.getInstance();
		Command command = null;

		if ( args.length < 1 ) {
			command = new HelpCommand( factory.getCommandPath(), "help" );
		} else {
			String commandKey = args[0];
			command = factory.createCommand( commandKey );

			if ( command == null ) {
				System.err.println( "Unrecognized command: " + commandKey );
				command = new HelpCommand( factory.getCommandPath(), "help" );
			}
		}

		int exitCode = 0;

		if ( args.length > 1 && args[1].equalsIgnoreCase( "help" ) ) {
			exitCode = command.printHelp();
		} else {
			int validationCode = command.takeValuesFromArgs( args );
			if ( validationCode != 0 ) {
				exitCode = validationCode;
			} else {
				exitCode = command.execute();
			}
		}

		System.exit( exitCode );
	}
}
