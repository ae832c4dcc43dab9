/*
 * Part of the stand-in for JACOB and iTunes (see the README): one in-memory COM object that
 * com.jacob.com.Dispatch dispatches to by member name.
 */
package stubs.itunes;

public interface ComObject {
    /** Runs a method, or reads a property when args is empty. */
    Object call(String member, Object[] args);

    default Object get(String property) {
        return call(property, new Object[0]);
    }

    default void put(String property, Object value) {
        throw new IllegalArgumentException("property can't be set: " + property);
    }

    static IllegalArgumentException unknown(String member) {
        return new IllegalArgumentException("Can't map name to dispid: " + member);
    }
}
