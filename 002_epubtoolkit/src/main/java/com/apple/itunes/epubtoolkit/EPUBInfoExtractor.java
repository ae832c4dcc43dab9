/*
 * Unpacks an EPUB, given as a File or an InputStream, into a temporary directory, builds an
 * EPUBModel over it and wraps the model in an EPUBInfoImpl. extract() runs the whole cycle and
 * deletes the directory afterwards, while getModel followed by extract(EPUBModel) or getInfo lets
 * callers do the steps separately and manage the directory themselves. Unzipping goes through a
 * per-thread EPUBUnzipper that setUnzipper can replace.
 */
package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.model.OPFDocument;
import com.apple.itunes.epubtoolkit.util.CommonsCompressZipUtil;
import com.apple.itunes.epubtoolkit.util.EPUBUnzipper;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EPUBInfoExtractor {

	private static final Logger log = LogManager.getLogger(EPUBInfoExtractor.class);
	
	/**
	 * Each thread lazily gets its own CommonsCompressZipUtil until setUnzipper is called.
	 */
	private static ThreadLocal<EPUBUnzipper> unzipper = new ThreadLocal<EPUBUnzipper>() {
		protected EPUBUnzipper initialValue() {
			return new CommonsCompressZipUtil();
		}
	};
	
	/**
	 * Each constructor sets exactly one of these; unzip uses localFile when it is non-null,
	 * otherwise the stream.
	 */
	private File localFile = null;
	private InputStream is = null;
	
	public EPUBInfoExtractor(File in) {
		this.localFile = in;
	}
	
	public EPUBInfoExtractor(InputStream is) {
		this.is = is;
	}
	
	
	/**
	 * Extract information from the EPUB file used to construct this class.
	 * 
	 * @return An EPUBInfo object that represents the information extracted
	 * from the input EPUB file.
	 * 
	 * @throws EPUBException
	 */
	public EPUBInfo extract() throws EPUBException {
		
		File tempDir = null;
		
		try  {
			
			// create temp dir

			tempDir = FileUtilities.createTempDirectory(System.currentTimeMillis() + ".", "unpacked");
			return extract(tempDir);
		}
		
		
		/*
		 * this gets thrown from unzip, we don't wan't to mask it as
		 * a generic EPUBException as callers need to know if there
		 * was a Zip problem.
		 */
		
		catch(EPUBException ep) {
			throw ep;
		}
		
		catch (IOException ioe) {
			throw new EPUBException("Unable to extract information from EPUB.  Possible bad ZIP file.", ioe);
		}
		
		catch (Throwable t) {
			throw new EPUBException(t.getMessage(), t);
		}
		
		finally  {
			// delete temp dir
			if (tempDir != null) FileUtilities.deleteRecursively(tempDir);
		}
		
	}
	
	private EPUBInfo extract(File tempDir) throws EPUBException {
		
		try {
			unzip(tempDir);
		} catch (IOException e) {
			throw new InvalidZipFileException(e.getMessage(), e);
		}

		EPUBModel model = new EPUBModel(tempDir);
		
		// remove clutter
		return extract(model);
		
	}

	public EPUBInfo extract(EPUBModel model) throws EPUBException {
		
		OPFDocument opf = model.getOPF();
        // The OPF is cleaned before the info is built; getInfo skips this step.
        opf.cleanup();

		return new EPUBInfoImpl(model);
	}
	
	public EPUBModel getModel(File tempDir) throws InvalidZipFileException {
		
		try {
			unzip(tempDir);
		} catch (IOException e) {
			throw new InvalidZipFileException(e.getMessage(), e);
		}
		
		return new EPUBModel(tempDir);
	}
	
	public EPUBInfo getInfo(EPUBModel model) throws EPUBException {
		return new EPUBInfoImpl(model);
	}
	
	/**
	 * Replaces the holder itself, so from then on every thread gets this same instance instead of
	 * its own.
	 */
	public static void setUnzipper(final EPUBUnzipper epubUnzipper) {
		unzipper = new ThreadLocal<EPUBUnzipper>() {
			protected EPUBUnzipper initialValue() {
				return epubUnzipper;
			}
		};
	}
	
	private void unzip(File destination) throws IOException {
		
		if(this.localFile != null) {
			unzipper.get().unzip(localFile, destination);
		}
		else {
			// The unzipper takes a File, so a stream source is first copied to a temporary file;
			// the copy is deleted in finally whether or not unzip succeeds, and a failed delete is
			// only logged.
			File tempFile = File.createTempFile("local", ".epub");
			try {
				try (OutputStream os = new FileOutputStream(tempFile)) {
					IOUtils.copyLarge(this.is, os);
				}
				unzipper.get().unzip(tempFile, destination);
			} finally {
				if(!tempFile.delete()) {
					log.warn("Could not delete temp file: " + tempFile);
				}
			}
		}
	}
	
}
