/*
 * Cleans EPUBs with EPUBCleaner, either from one input file to the output file or from each
 * matching file in an input directory into the output directory. SimpleIOCommand parses the flags
 * and the two paths, and execute chooses single-file or directory mode from the input. The option
 * getters turn absent flags into defaults before each clean call. Flags -c, -v and -d are
 * booleans, while -e carries a regular expression that is passed to clean together with the delete
 * flag.
 */
package com.apple.itunes.epubtoolkit.commandline;

import com.apple.itunes.epubtoolkit.EPUBCleaner;

import java.io.File;

public class LintCommand extends SimpleIOCommand {

	private static final CommandOptionParameterDescription CONTINUE_PARAM = new CommandOptionParameterDescription( "c", Boolean.class );
	private static final CommandOptionParameterDescription VERBOSE_PARAM = new CommandOptionParameterDescription( "v", Boolean.class );
	private static final CommandOptionParameterDescription DELETE_UNMANIFESTED_FILES_PARAM = new CommandOptionParameterDescription( "d", Boolean.class );
	private static final CommandOptionParameterDescription EXCLUDE_UNMANIFESTED_FILES_PARAM = new CommandOptionParameterDescription( "e", String.class );

	/**
	 * This is the list that SimpleIOCommand hands to the option map when parsing the flags.
	 */
	private static final CommandOptionParameterDescription[] VALID_PARAMS = new CommandOptionParameterDescription[] {
			CONTINUE_PARAM,
			VERBOSE_PARAM,
			DELETE_UNMANIFESTED_FILES_PARAM,
			EXCLUDE_UNMANIFESTED_FILES_PARAM
	};

	public LintCommand( String commandPath, String commandKey ) {
		super( commandPath, commandKey );
	}

	@Override
	public int printHelp() {
		String usagePrefix = getHelpUsagePrefix();
		System.out.print( usagePrefix );
		System.out.print( "[-c <continue after error>] " );
		System.out.print( "[-v <verbose> ] " );
		System.out.print( "[-d <delete unmanifested files (boolean)>] " );
		System.out.print( "[-e <RE for do not delete unmanifested files>] " );
		System.out.println( "<input file|directory> <output file|directory>" );
		System.out.println( "Examples: " );
		System.out.append( "    " );
		System.out.append( getCommandPath() );
		System.out.append( " " );
		System.out.append( getCommandKey() );
		System.out.println( " /path/to/input.epub /path/to/output.clean.epub" );
		System.out.append( "    " );
		System.out.append( getCommandPath() );
		System.out.append( " " );
		System.out.append( getCommandKey() );
		System.out.println( " -c true /path/to/input/directory /path/to/output/directory" );

		return 1;
	}

	@Override
	protected CommandOptionParameterDescription[] getValidParamDescriptions() {
		return VALID_PARAMS;
	}

	@Override
	public int execute() throws Exception {

		Boolean continueOnError = getContinueOnError();

		boolean inputIsDirectory = getInput().isDirectory();

		// takeValuesFromArgs has already required the output to be an existing directory in this
		// case.
		if ( inputIsDirectory ) {
			return processDirectories( getInput(), getOutput(), continueOnError );
		}

		EPUBCleaner cleaner = new EPUBCleaner( getInput(), getOutput() );
		cleaner.clean( isDeleteUnmanifestedFiles(), getExcludeUnmanifestedFilesRE() );

		return 0;
	}

	private int processDirectories( File input, File output, Boolean continueOnError ) throws Exception {
		// Inputs are selected with the filename filter nested in CutPreviewCommand.
		File[] epubFiles = input.listFiles( new CutPreviewCommand.EPUBFilenameFilter() );

		for ( File inputFile : epubFiles ) {
			if ( isVerbose() ) {
				System.out.println( "Cleanning up: " + inputFile.getAbsolutePath() );
			}

			// The output name keeps the full input name and appends a suffix, e.g. "book.epub"
			// becomes "book.epub.clean.epub" inside the output directory.
			File outputFile = new File( output, inputFile.getName() + ".clean.epub" );

			EPUBCleaner cleaner = new EPUBCleaner( inputFile, outputFile );
			try {
				cleaner.clean( isDeleteUnmanifestedFiles(), getExcludeUnmanifestedFilesRE() );
			} catch ( Exception ex ) {
				// With -c true, a failure is reported and the loop moves on to the next file.
				// Otherwise the exception ends the run, and files cleaned before it stay in place.
				if ( continueOnError ) {
					System.err.println( "ERROR: Unable to clean " + inputFile.getAbsolutePath() + ": " + ex.getMessage() );
				} else {
					throw ex;
				}
			}
		}

		return 0;
	}

	public boolean getContinueOnError() {
		Boolean continueOnError = (Boolean)getOptions().get( CONTINUE_PARAM );
		// An absent flag means false; isVerbose and isDeleteUnmanifestedFiles apply the same
		// default.
		if ( null == continueOnError ) {
			return false;
		}
		return continueOnError;
	}

	public boolean isVerbose() {
		Boolean verbose = (Boolean)getOptions().get( VERBOSE_PARAM );
		if ( null == verbose ) {
			return false;
		}
		return verbose;
	}

	public boolean isDeleteUnmanifestedFiles() {
		Boolean deleteUnmanifestedFiles = (Boolean)getOptions().get( DELETE_UNMANIFESTED_FILES_PARAM );
		if ( null == deleteUnmanifestedFiles ) {
			return false;
		}
		return deleteUnmanifestedFiles;
	}

	public String getExcludeUnmanifestedFilesRE() {
		// Returns null when -e was not given, and that null goes straight to clean.
		return (String)getOptions().get( EXCLUDE_UNMANIFESTED_FILES_PARAM );
	}

}
