/*
 * Stand-in for JID3's APICID3V2Frame (org.blinkenlights.jid3.v2), which no registry serves; see the README.
 * One attached picture: MIME type, ID3v2 picture type, description and image bytes.
 */
package org.blinkenlights.jid3.v2;

public class APICID3V2Frame {
    public enum PictureType {
        Other(0), FrontCover(3), BackCover(4), Artist(8);

        private final byte value;

        PictureType(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    final String mimeType;
    final PictureType pictureType;
    final String description;
    final byte[] pictureData;

    public APICID3V2Frame(String mimeType, PictureType pictureType, String description, byte[] pictureData) {
        this.mimeType = mimeType;
        this.pictureType = pictureType;
        this.description = description;
        this.pictureData = pictureData;
    }
}
