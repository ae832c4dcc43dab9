package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.util.CommonsCompressZipUtil;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * EPUBCleaner -- unpacks an EPUB, cleans it up and packs it again.
 */
public class EPUBCleaner {
	
	protected File input;
	protected File output;

	
	public EPUBCleaner(File input, File output) {
		this.input = input;
		this.output = output;
	}
	
	/**
	 * Clean the EPUB
	 *
	 */
	public void clean() throws IOException, EPUBException {
		clean(false, null);
	}
	
	/**
	 * Clean the EPUB
	 * @param deleteUnmanifestedFiles Whether to delete unmanifested files.
	 * @param excludeUnmanifestedFilesRE A regular expression by which to exclude files from being deleted even though unmanifested.
	 *
	 */
	public void clean(boolean deleteUnmanifestedFiles, String excludeUnmanifestedFilesRE) throws IOException, EPUBException {
		// Setup a tempdir.  Note: Deleting this directory is done in a finally block below...
		File tempDir = FileUtilities.createTempDirectory(input.getName() + ".", "unpacked");
		
		// Any failure in unzip, clean or zip still reaches the finally block, so the unpacked copy
		// never outlives this call.
		try {
			// Unzip
			unzip(tempDir);
		
			// Clean
			clean(tempDir, deleteUnmanifestedFiles, excludeUnmanifestedFilesRE);
			
			// Zip
			zip(tempDir);
		} finally {
			// Runs after zip has finished writing output, so deleting the directory cannot cut the
			// archive short.
			FileUtilities.deleteRecursively(tempDir);
		}
	}
	
	/**
	 * Clean the unpacked EPUB
	 *
	 */
	protected void clean(File tempDir) throws EPUBException {
		clean(tempDir, false, null);
	}
	
	/**
	 * Clean the unpacked EPUB
	 *
	 */
	protected void clean(File tempDir, boolean deleteUnmanifestedFiles, String excludeUnmanifestedFilesRE) throws EPUBException {
		EPUBModel model = new EPUBModel(tempDir);

        // The two leading nulls are passed straight through; only the unmanifested-file options
        // vary between the overloads.
        model.cleanup(null, null, deleteUnmanifestedFiles, excludeUnmanifestedFilesRE);
		// Cleanup edits the in-memory model; nothing reaches disk until this save, so the later
		// zip would pack the uncleaned files without it.
		model.saveChanges();
	}
	
	/**
	 * Run 'xmllint' to recover and rewrite an XML file.
	 *
	 */
	protected void runXmlLint(File input, File output) throws EPUBException {
		
		// exec xmllint, consume stdout/stderr on separate threads
    	String[] commandPlusArgs; 
    	Runtime runtime = Runtime.getRuntime();
    	Process process;
    	
    	// Passing an argument array instead of one command string keeps paths containing spaces as
    	// single arguments.
    	commandPlusArgs = new String[] { 
    		"xmllint", 
    		"--noent", 
    		"--recover",
    		"--xmlout",
    		"-o", output.getAbsolutePath(),
    		input.getAbsolutePath()
    	};
    	
    	// Exec
    	try {
    		process = runtime.exec(commandPlusArgs);
    	} catch (IOException ex) {
    		throw new EPUBException("Cannot start xmlint on " + input.getName(), ex);
    	}
    	
    	// Consume
    	StreamConsumer stdoutConsumer = new StreamConsumer(process.getInputStream(), System.out);
    	final Thread stdout = new Thread(stdoutConsumer);
    	stdout.start();
    	
    	StreamConsumer stderrConsumer = new StreamConsumer(process.getErrorStream(), System.err);
    	final Thread stderr = new Thread(stderrConsumer);
    	stderr.start();
    	
    	// Wait for 'xmllint' process to end
    	int exitCode;
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException ex) {
			// Restores the interrupt flag that waitFor cleared, so callers further up can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new EPUBException("Caught interruption when running xmllint on " + input.getName(), ex);
		}
    	
    	// Fail on a non-zero exit code
    	if (exitCode != 0) throw new EPUBException("Got error exit code " + exitCode + " from xmllint on " + input.getName());
    	
    	// Stop consuming threads
    	stdoutConsumer.setIsEnabled(false);
    	stderrConsumer.setIsEnabled(false);
	}
	/**
	 * Copies one process stream line by line to a print stream until end of stream or until
	 * disabled.
	 */
	private static class StreamConsumer implements Runnable {
		private InputStream input;
		private PrintStream out;
		/**
		 * Written by the waiting thread and read by the consumer thread without synchronization.
		 */
		private boolean isEnabled;
		
		public StreamConsumer(InputStream input, PrintStream out) {
			this.input = input;
			this.out = out;
			this.isEnabled = true;
		}
		public void run() {
			String s;
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			try {
				s = reader.readLine();
				// The flag is checked only between lines, so a reader blocked in readLine stops
				// only when a line or end of stream arrives.
				while (isEnabled && s != null) {
					out.println(s);
					s = reader.readLine();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		public void setIsEnabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
		}
	}
	
	/**
	 * Unzip the EPUB into the tempDir.
	 * @param tempDir The directory into which the EPUB will be unzipped.
	 * @throws IOException
	 */
	protected void unzip(File tempDir) throws IOException {
		
		// setup
		CommonsCompressZipUtil zipUtil = new CommonsCompressZipUtil();

		// unzip
        zipUtil.unzip(input, tempDir);	
	}
	
	/**
     * Zip up the EPUB files.  
     * @param tempDir A File pointing to the directory containing the "mimetype" file.
     */
	protected void zip(File tempDir) throws IOException {
		
		// setup
		CommonsCompressZipUtil zipUtil = new CommonsCompressZipUtil();

		// zip
		zipUtil.zip(tempDir, output);	
	}
}
