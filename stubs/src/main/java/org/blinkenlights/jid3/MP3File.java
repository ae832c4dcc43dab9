/*
 * Stand-in for JID3's MP3File (org.blinkenlights.jid3), which no registry serves; see the README.
 * sync() replaces the file's ID3v2 tag with an ID3v2.3 tag written by the served mp3agic library.
 */
package org.blinkenlights.jid3;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.mpatric.mp3agic.Mp3File;

public class MP3File extends MediaFile {
    public MP3File(File file) {
        super(file);
    }

    public void sync() throws ID3Exception {
        File tagged = new File(file.getPath() + ".id3tmp");
        try {
            Mp3File mp3 = new Mp3File(file);
            if (id3V2Tag == null) {
                mp3.removeId3v2Tag();
            } else {
                mp3.setId3v2Tag(id3V2Tag.toMp3agicTag());
            }
            mp3.save(tagged.getPath());
            Files.move(tagged.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            tagged.delete();
            throw new ID3Exception("unable to write ID3 tag to " + file + ": " + e.getMessage(), e);
        }
    }
}
