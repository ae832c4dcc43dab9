/*
 * Holds a session id and named attributes in a concurrent map, so requests handled at the same
 * time can share them without extra locking.
 */
package server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The attributes kept for one client address across its requests.
 */
public class Session {
    private final String sessionId;
    /**
     * A null name or value throws NullPointerException, as ConcurrentHashMap accepts no nulls.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    public Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
