/*
 * Checked exception that CddbLookUp.lookup throws when a search finds no matching artist link or
 * no result element.
 */
package util;

public class IdaNotFoundException extends Exception {
    public IdaNotFoundException() {
    }

    public IdaNotFoundException(String message) {
        super(message);
    }

    public IdaNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public IdaNotFoundException(Throwable cause) {
        super(cause);
    }
}
