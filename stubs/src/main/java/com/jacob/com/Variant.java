/*
 * Stand-in for JACOB's Variant (com.jacob.com): holds one value passed to or returned by the
 * in-memory COM objects of stubs.itunes. See the README.
 */
package com.jacob.com;

import stubs.itunes.ComObject;

public class Variant {
    private Object value;

    public Variant() {
    }

    public Variant(Object value) {
        this.value = value;
    }

    static Variant of(Object value) {
        return new Variant(value instanceof ComObject ? Dispatch.wrap((ComObject) value) : value);
    }

    Object getValue() {
        return value;
    }

    /** Sends the value by reference; the callee may overwrite it. */
    public void putIntRef(int in) {
        value = in;
    }

    /** Marks an omitted optional argument. */
    public void noParam() {
        value = null;
    }

    public int toInt() {
        return value == null ? 0 : ((Number) value).intValue();
    }

    public double toDouble() {
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    /** A COM date: days since 1899-12-30, as a double. */
    public double toDate() {
        return toDouble();
    }

    public boolean toBoolean() {
        return value != null && (Boolean) value;
    }

    public Dispatch toDispatch() {
        if (!(value instanceof Dispatch)) {
            throw new IllegalStateException("Variant does not hold a dispatch: " + value);
        }
        Dispatch d = new Dispatch();
        d.m_pDispatch = ((Dispatch) value).m_pDispatch;
        return d;
    }

    public String toString() {
        return value == null ? null : value.toString();
    }
}
