/*
 * HTTP methods the server accepts; any other request line is rejected before parsing.
 */
package enums;

public enum MethodEnum {
	GET, POST, HEAD;
}
