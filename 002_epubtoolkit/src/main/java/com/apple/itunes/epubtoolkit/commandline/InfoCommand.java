/*
 * Prints a diagnostic report for one EPUB file, or for each file directly inside a directory. Main
 * first calls takeValuesFromArgs, which stores the input path, and then execute, which reads that
 * path back and hands each file to printFileInfo. printFileInfo extracts an EPUBInfo and prints
 * its fields, the OPF and both navigation documents between separator lines.
 */
package com.apple.itunes.epubtoolkit.commandline;

import com.apple.itunes.epubtoolkit.EPUBException;
import com.apple.itunes.epubtoolkit.EPUBInfo;
import com.apple.itunes.epubtoolkit.EPUBInfoExtractor;
import com.apple.itunes.epubtoolkit.util.CommonsCompressZipUtil;

import java.io.File;
import java.io.IOException;

public class InfoCommand extends Command {

	private File input;

	public InfoCommand( String commandPath, String commandKey ) {
		super( commandPath, commandKey );
	}

	@Override
	public int takeValuesFromArgs( String[] args ) {
		// Accepts exactly the command key plus one path, e.g. {key, "book.epub"}. Any other count
		// prints usage and returns printHelp's 1 as the exit code.
		if ( args.length != 2 ) {
			System.err.println( "Missing one or more required arguments." );
			return printHelp();
		}

		this.input = new File( args[1] );
		// A missing input gives exit code 2, so execute never runs with a nonexistent path.
		if ( !this.input.exists() ) {
			System.err.println( "Input file does not exist: " + this.input.getAbsolutePath() );
			return 2;
		}

		return 0;
	}

	@Override
	public int execute() throws Exception {

		File input = getInput();

		if ( input.isFile() ) {
			printFileInfo( input );
		}

		// Only files directly inside the directory are reported; subdirectories are skipped and
		// not descended into.
		if ( input.isDirectory() ) {
			File[] files = input.listFiles();

			for ( File file : files ) {
				if ( file.isFile() ) {
					printFileInfo( file );
				}
			}
		}

		return 0;
	}

	private void printFileInfo( File input ) throws IOException, EPUBException {
		EPUBInfoExtractor extractor = new EPUBInfoExtractor( input );
		// The unzipper is installed through a static setter, after the extractor is built but
		// before extract() runs.
		EPUBInfoExtractor.setUnzipper( new CommonsCompressZipUtil() );
		EPUBInfo info = extractor.extract();

		String header = "Info for: " + input.getAbsolutePath();
		String footer = "End Report For: " + input.getAbsolutePath();

		// Every separator is sized to the footer, the longer label. "End Report For: " is 16
		// characters against 10 for "Info for: ", and both share the same path, so the line spans
		// the header too.
		printHeaderFooterSeparator( footer.length() );
		System.out.println( header );
		printHeaderFooterSeparator( footer.length() );
		System.out.println( "MIME: " + info.getMimeType() );
		System.out.println( "Rootfile Tag Count: " + info.getRootTagCount() );
		System.out.println( "Cover Art: " + info.getCoverArtFile() );
		System.out.println( "Cover Art MIME: " + info.getCoverArtMimeType() );
		System.out.println( "Manifest Document Count: " + info.getManifestItemCount() );
		System.out.println( "All Manifest Documents Found: " + booleanToBool( info.hasAllManifestItems() ) );
		System.out.println( "Spine Document Count: " + info.getSpineItemCount() );
		System.out.println( "All Spine Documents Found: " + booleanToBool( info.hasAllSpineItems() ) );
		System.out.println( "Has Rights.xml: " + booleanToBool( info.isSignaturesXmlPresent() ) );
		System.out.println( "Has Encryption.xml: " + booleanToBool( info.isEncryptionXmlPresent() ) );

		System.out.println( );
		System.out.println( "OPF:" );
		System.out.println( info.getOpfContents() );

		System.out.println( "NCX Nav:" );
		System.out.println( info.getNCXNavContents() );

		System.out.println( "XHTML Nav:" );
		System.out.println( info.getXHTMLNavContents() );

		printHeaderFooterSeparator( footer.length() );
		System.out.println( footer );
		printHeaderFooterSeparator( footer.length() );
	}

	private static String booleanToBool( boolean value ) {
		return value ? "YES" : "NO";
	}

	private static void printHeaderFooterSeparator( int length ) {
		for ( int i = 0; i < length; i++ ) {
			System.out.print( "=" );
		}
		System.out.println( );
	}

	@Override
	public int printHelp() {
		String usagePrefix = getHelpUsagePrefix();
		System.out.print( usagePrefix );
		System.out.println( "<input file|directory>" );
		System.out.println( "Examples: " );
		System.out.append( "    " );
		System.out.append( getCommandPath() );
		System.out.append( " " );
		System.out.append( getCommandKey() );
		System.out.println( " /path/to/input.epub" );
		System.out.append( "    " );
		System.out.append( getCommandPath() );
		System.out.append( " " );
		System.out.append( getCommandKey() );
		System.out.println( " /path/to/input/directory" );

		// Returning 1 lets takeValuesFromArgs use the help output as its failure result.
		return 1;
	}

	public File getInput() {
		return input;
	}

}
