/*
 * Shared argument handling for commands that read an input path and write an output path.
 * takeValuesFromArgs expects the command key, then option name-value pairs, then input and output
 * as the last two entries. It builds the option map, stores both files and checks the paths,
 * returning 0 or a nonzero exit code. Subclasses supply the allowed options and read them back
 * through getOptions after validation.
 */
package com.apple.itunes.epubtoolkit.commandline;

import java.io.File;

abstract class SimpleIOCommand extends Command {

	private CommandOptionMap options;
	private File input;
	private File output;

	public SimpleIOCommand( String commandPath, String commandKey ) {
		super( commandPath, commandKey );
	}

	protected abstract CommandOptionParameterDescription[] getValidParamDescriptions();

	protected CommandOptionMap buildCommandOptionMap( String[] args ) throws CommandOptionException {
		// Options start after the key at index 1 and stop before the last two entries. For {key,
		// "-c", "true", in, out} that covers indices 1 and 2, and 5 - 3 = 2.
		return new CommandOptionMap( getValidParamDescriptions(), args, 1, args.length - 3 );
	}

	@Override
	public int takeValuesFromArgs( String[] args ) {

		if ( args.length < 3 ) {
			System.err.println( "Missing one or more required arguments." );
			return printHelp();
		}

		// The key, the name-value pairs and the two paths always add up to an odd count, so an
		// even length means an option lacks its value or a path is missing.
		if ( args.length % 2 == 0 ) {
			System.err.println( "Wrong number of arguments." );
			return printHelp();
		}

		try {
			options = buildCommandOptionMap( args );
		} catch ( CommandOptionException ex ) {
			System.err.println( ex.getLocalizedMessage() );
			return printHelp();
		}

		this.input = new File( args[args.length - 2] );
		this.output = new File( args[args.length - 1] );

		if ( !this.input.exists() ) {
			System.err.println( "Input file does not exist: " + this.input.getAbsolutePath() );
			return 2;
		}

		boolean inputIsDirectory = this.input.isDirectory();
		boolean outputIsDirectory = this.output.isDirectory();

		// Exit codes 3 to 7 show which path rule failed.
		if ( inputIsDirectory ) {
			if ( !outputIsDirectory ) {
				System.err.println( "If input is a directory, then output must also be a directory: " + this.output.getAbsolutePath() );
				return 3;
			}

			if ( !this.output.exists() ) {
				System.err.println( "If input is a directory, then output must also be an existing directory: " + this.output.getAbsolutePath() );
				return 4;
			}
		} else {
			if ( outputIsDirectory ) {
				System.err.println( "If input is a file, then output must also be a file: " + this.output.getAbsolutePath() );
				return 5;
			}
		}

		// The write checks use the output's parent. A bare name such as "out.epub" has a null
		// parent, so the current directory is checked instead.
		File outputDirectory = this.output.getParentFile();
		if ( outputDirectory == null ) {
			outputDirectory = new File( "." );
		}

		if ( !outputDirectory.isDirectory() || !outputDirectory.exists() ) {
			System.err.println( "Output directory does not exist or is not a directory: " + outputDirectory.getAbsolutePath() );
			return 6;
		}

		if ( !outputDirectory.canWrite() ) {
			System.err.println( "Cannot write to output directory: " + outputDirectory.getAbsolutePath() );
			return 7;
		}

		return 0;
	}

	public File getInput() {
		return this.input;
	}

	public File getOutput() {
		return this.output;
	}

	public CommandOptionMap getOptions() {
		return options;
	}
}
