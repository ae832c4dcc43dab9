/*
 * Reads settings from default.properties in the working directory, opening and loading the file
 * afresh on every call. The archive path getter returns null when the file cannot be read. The
 * retry count getter falls back to 4 on any failure: a missing file, a missing key (the trim then
 * throws on null) or a non-numeric value.
 */
package properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultProperties {
	private static Log LOG = LogFactory.getLog(DefaultProperties.class);
	public final static String MP3_ARCHIVE_PATH = "mp3.archive.path";
	public final static String TMP_MP3_RETRY_COUNT = "tmp.mp3.retry.count";
	
	public static String getMp3ArchivePath() {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream("default.properties")) {
			properties.load(in);
			// When the file loads but has no such key, getProperty yields null and that is what
			// callers receive.
			return properties.getProperty(MP3_ARCHIVE_PATH);
		} catch (IOException e) {
			LOG.warn("Unable to load archive path property.");
			return null;
		}
	}	
	
	public static int getTmpMp3RetryCount() {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream("default.properties")) {
			properties.load(in);
			return Integer.parseInt(properties.getProperty(TMP_MP3_RETRY_COUNT).trim());
		} catch (Exception e) {
			LOG.warn("Unable to load tmp mp3 retry count property.");
			return 4;
		}
	}
}
