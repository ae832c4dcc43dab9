/*
 * Stand-in for JID3's MediaFile (org.blinkenlights.jid3), which no registry serves; see the README.
 * Holds the tag that sync() writes into the file.
 */
package org.blinkenlights.jid3;

import java.io.File;

import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;

public abstract class MediaFile {
    protected final File file;
    protected ID3V2_3_0Tag id3V2Tag;

    protected MediaFile(File file) {
        this.file = file;
    }

    public void setID3Tag(ID3V2_3_0Tag tag) {
        this.id3V2Tag = tag;
    }

    public abstract void sync() throws ID3Exception;
}
