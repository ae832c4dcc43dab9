/*
 * A File that unpacks its EPUB into a fresh temp folder when constructed and keeps the parsed
 * model and extracted info. The model must be built before the info, since extract takes it as
 * input. The temp folder stays on disk until cleanup, delete or finalization removes it. If
 * construction fails, the folder is removed at once and the error is wrapped in
 * InitializationException.
 */
package com.apple.itunes.epubtoolkit.util;

import com.apple.itunes.epubtoolkit.EPUBInfo;
import com.apple.itunes.epubtoolkit.EPUBInfoExtractor;
import com.apple.itunes.epubtoolkit.model.EPUBModel;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileWithEpubData extends File {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(FileWithEpubData.class);

	private EPUBModel model;
	private EPUBInfo info;
	private File tempDir = null;

	public FileWithEpubData(String parent, String name) throws InitializationException {
		super(parent, name);
		EPUBInfoExtractor extractor = new EPUBInfoExtractor(this);
		try {
			// Named after the file: book.epub gives a folder named book.epub.<n>.dir.unpacked.
			this.tempDir = FileUtilities.createTempDirectory(getName() + ".", "unpacked");
			this.model = extractor.getModel(tempDir);
			this.info = extractor.extract(model);
		} catch (Exception e) {
			log.error("Failure initializing FileWithEpubData: ", e);
			cleanup();
			throw new InitializationException("Initialization failure", e);
		}
	}

	public FileWithEpubData(File file) throws InitializationException {
		this(file.getParent(), file.getName());
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			cleanup();
		} finally {
			super.finalize();
		}
	}

	public void cleanup() {
		if (this.tempDir != null)
			FileUtilities.deleteRecursively(this.tempDir);
	}

	/**
	 * Removes the temp folder before the file itself; the result reports only whether the file was
	 * deleted.
	 */
	@Override
	public boolean delete() {
		cleanup();
		return super.delete();
	}

	public EPUBModel getModel() {
		return this.model;
	}

	public EPUBInfo getInfo() {
		return this.info;
	}

	public File getTempDir() {
		return this.tempDir;
	}

	public static class InitializationException extends Exception {

		private static final long serialVersionUID = 1L;

		public InitializationException(String string, Exception e) {
			super(string, e);
		}

	}

}
