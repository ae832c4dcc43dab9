/*
 * Works from an already unpacked copy of an EPUB plus the packed file's name. Manifest items whose
 * media type is audio, image or video are collected as decoded hrefs. A recursive walk then copies
 * every other file into the temporary folder, keeping paths relative to the unpacked root. The
 * temporary folder lives only until sealThePub, so addMetadataAsFile must be called before it.
 */
package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.model.OPFDocument;
import com.apple.itunes.epubtoolkit.model.OPFManifestItem;
import com.apple.itunes.epubtoolkit.util.CommonsCompressZipUtil;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * EPUBNonTextFileStripper:
 *   Strips non-text files (audio, image and video items, indicated by
 *   media-type in the opf document) from an unpacked epub.
 *   The remaining files are copied into a temporary folder, which
 *   sealThePub() zips into a temporary stripped-epub file and then deletes.
 *   You must call cleanup() to delete the temporary files before disposing
 *   of or reusing this instance.
 *   
 *   Usage:
 *     stripper.stripNonTextFiles(...);
 *     stripper.addMetadataAsFile(...);
 *     stripper.sealThePub();
 *     stripper.getStrippedEPubFile();
 *     <do something with file>
 *     stripper.cleanup();
 */
public class EPUBNonTextFileStripper {

	private File completeEPubFile;

	/**
	 * Null again after sealThePub or cleanup.
	 */
	private File strippedEPubFolder;

	/**
	 * Created empty by stripNonTextFiles and filled by sealThePub.
	 */
	private File strippedEPubFile;

	public EPUBNonTextFileStripper() {
	}

	public void stripNonTextFiles(File completeEPubFile,
			File completeEPubFolder, boolean sourceOrPreviewSource)
			throws IOException, EPUBException {
		// The name must contain a dot; "book.epub" yields ".epub", which becomes the temporary
		// file's suffix.
		int extPos = completeEPubFile.getName().lastIndexOf('.');
		String fileExtension = completeEPubFile.getName().substring(extPos);
		strippedEPubFile = File
				.createTempFile(
						sourceOrPreviewSource ? "strip.source." : "strip.preview.",
						fileExtension);
		strippedEPubFolder = FileUtilities.createTempDirectory("stripnontextfiles",
				"snt");
		Set<String> stripManifestItemSet = new HashSet<String>();
		EPUBModel model = new EPUBModel(completeEPubFolder);
		OPFDocument opfDocument = model.getOPF();
		List<OPFManifestItem> manifestItems = opfDocument.getLocalManifestItems();
		for (OPFManifestItem manifestItem : manifestItems) {
			String mediaType = manifestItem.getMediaType();
			// Matching is by media-type prefix: "image/png" is stripped, "application/xhtml+xml"
			// is kept.
			if (mediaType.startsWith("audio/") || mediaType.startsWith("image/")
					|| mediaType.startsWith("video/")) {
				// Hrefs are URL-decoded, so "my%20pic.png" becomes "my pic.png" and can match a
				// path on disk.
				stripManifestItemSet.add(URLDecoder.decode(
						manifestItem.getHref(), "UTF-8"));
			}
		}
		String opfInUnzipped = model.getOPFFile().getCanonicalPath();
		// Length of the OPF's directory path including its slash; for "/tmp/x/OEBPS/content.opf"
		// it is 13, so the rest of a file path is its href relative to the OPF.
		int opfPathLength = opfInUnzipped.lastIndexOf('/') + 1;
		String completeEPubFolderPath = completeEPubFolder.getCanonicalPath();
		// A trailing slash is ensured so the later substring gives a relative path with no leading
		// slash.
		completeEPubFolderPath = completeEPubFolderPath
				.endsWith("/") ? completeEPubFolderPath
				: completeEPubFolderPath + "/";
		String strippedEPubFolderPath = strippedEPubFolder.getCanonicalPath();
		strippedEPubFolderPath = strippedEPubFolderPath
				.endsWith("/") ? strippedEPubFolderPath
				: strippedEPubFolderPath + "/";
		copyExcludeNonTextFiles(completeEPubFolder.listFiles(),
				completeEPubFolderPath, strippedEPubFolderPath,
				stripManifestItemSet, opfPathLength);
	}

	private void copyExcludeNonTextFiles(File[] fileList,
			String completeEPubFolderPath, String strippedEPubFolderPath,
			Set<String> stripManifestItemSet, int opfPathLength)
			throws IOException {
		// listFiles returns null for a non-directory or on an I/O error; such a branch is skipped.
		if (fileList == null) {
			return;
		}
		for (File file : fileList) {
			if (file.isDirectory()) {
				copyExcludeNonTextFiles(file.listFiles(), completeEPubFolderPath,
						strippedEPubFolderPath, stripManifestItemSet, opfPathLength);
			} else {
				String sourceFilePath = file.getCanonicalPath();
				// ex. catch: .../META-INF/iTunesArtwork
				if (sourceFilePath.endsWith("iTunesArtwork")) {
					continue;
				}
				String href;
				// Paths no longer than the OPF directory prefix get no href and are never matched
				// against the strip set.
				if (sourceFilePath.length() > opfPathLength) {
					href = sourceFilePath.substring(opfPathLength);
				} else {
					href = null;
				}
				if (href != null && stripManifestItemSet.contains(href)) {
					continue;
					// copy files only if not a stripped non-text file
				}
				// Mirrors the source layout, e.g. "OEBPS/text/ch1.xhtml" lands at the same
				// relative path in the temporary folder.
				String relativePath = sourceFilePath
						.substring(completeEPubFolderPath.length());
				String destinationFilePath = strippedEPubFolderPath + relativePath;
				FileUtilities.copy(file, new File(destinationFilePath));
			}
		}
	}

	public void sealThePub() throws IOException {
		try {
			new CommonsCompressZipUtil().zip(strippedEPubFolder, strippedEPubFile);
		} finally {
			// The folder is deleted even if zipping fails, leaving only the zip file for cleanup
			// to remove.
			deleteStrippedEPubFolder();
		}
	}

	public void addMetadataAsFile(String metadataXml) throws IOException {
		// Written inside the folder's META-INF so it is included when the folder is zipped.
		File metadataFile = new File(strippedEPubFolder,
				"META-INF/com.apple.ibooks.metadata.xml");
		BufferedWriter writer = null;
		try {
			// Encoded explicitly as UTF-8 rather than the platform default.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					metadataFile), "UTF-8"));
			writer.write(metadataXml);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	public File getStrippedEPubFile() {
		return strippedEPubFile;
	}

	private void deleteStrippedEPubFolder() {
		if (strippedEPubFolder != null) {
			FileUtilities.deleteRecursively(strippedEPubFolder);
			strippedEPubFolder = null;
		}
	}

	/**
	 * Each field is nulled after deletion, so a second call finds nothing left to delete.
	 */
	public void cleanup() {
		if (strippedEPubFile != null) {
			if (strippedEPubFile.exists()) {
				strippedEPubFile.delete();
			}
			strippedEPubFile = null;
		}
		deleteStrippedEPubFolder();
	}

}
