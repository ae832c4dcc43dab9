/*
 * Stand-in for JID3's ID3Exception (org.blinkenlights.jid3), which no registry serves; see the README.
 */
package org.blinkenlights.jid3;

public class ID3Exception extends Exception {
    public ID3Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
