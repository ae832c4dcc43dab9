/*
 * Stand-in for JACOB's Dispatch (com.jacob.com). The real one drives Windows COM through a native DLL
 * that no machine here loads; this one keeps a table of in-memory COM objects (stubs.itunes) and
 * dispatches get, call and put to them by member name. See the README.
 */
package com.jacob.com;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.itunes.ComObject;
import stubs.itunes.InMemoryITunes;

public class Dispatch {
    private static final Map<Integer, ComObject> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(1);

    /** Handle of the COM object in the table; 0 for none. */
    public int m_pDispatch;

    public Dispatch() {
    }

    /** Creates the object registered under the ProgID, as CoCreateInstance would. */
    public Dispatch(String progId) {
        ComObject object = InMemoryITunes.create(progId);
        if (object == null) {
            throw new ComFailException("Can't co-create object: " + progId);
        }
        m_pDispatch = register(object);
    }

    static Dispatch wrap(ComObject object) {
        Dispatch d = new Dispatch();
        d.m_pDispatch = register(object);
        return d;
    }

    private static int register(ComObject object) {
        int handle = NEXT_HANDLE.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    static ComObject resolve(Dispatch d) {
        ComObject object = d == null ? null : OBJECTS.get(d.m_pDispatch);
        if (object == null) {
            throw new ComFailException("Dispatch has no COM object");
        }
        return object;
    }

    public static Variant get(Dispatch d, String name) {
        return Variant.of(resolve(d).get(name));
    }

    public static Variant call(Dispatch d, String name, Object... args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = unwrap(args[i]);
        }
        return Variant.of(resolve(d).call(name, values));
    }

    public static void put(Dispatch d, String name, Object value) {
        resolve(d).put(name, unwrap(value));
    }

    private static Object unwrap(Object arg) {
        if (arg instanceof Variant) {
            arg = ((Variant) arg).getValue();
        }
        return arg instanceof Dispatch ? resolve((Dispatch) arg) : arg;
    }

    /** What COM reports for a failed call; JACOB throws it unchecked. */
    public static class ComFailException extends RuntimeException {
        public ComFailException(String message) {
            super(message);
        }
    }
}
