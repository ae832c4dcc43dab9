/*
 * File extensions the server recognises; valueOf on an upper-cased extension selects one.
 */
package enums;

public enum FileType {
	JPEG, JPG, GIF, MP3, ZIP, HTML,JS,SWF,ICO,CSS;
}
