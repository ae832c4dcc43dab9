/*
 * Removes slashes, periods and other characters that file names forbid.
 */
package util;

public class SafeString {

    public static String getSafeFileName(String s) {
        return s.replaceAll("[\\\\/:\\*?\"\\|<>.]", "");
    }
}
