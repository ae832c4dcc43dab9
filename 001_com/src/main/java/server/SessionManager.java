/*
 * Keeps one process-wide map from request id to Session, creating a session on first lookup and
 * removing it on destroy. The map is a plain HashMap with no locking.
 */
package server;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {
    private static SessionManager ourInstance = new SessionManager();
    private Map<String,Session> sessions = new HashMap<String,Session>();

    public static SessionManager getInstance() {
        return ourInstance;
    }

    /**
     * Returns the session for the request's id, creating it if none exists yet.
     */
    protected Session getSession(Request request) {
        Session session = sessions.get(request.getRequestId());
        if(session==null) {
            session = new Session(request.getRequestId());
            sessions.put(request.getRequestId(),session);
        }
        return session;
    }

    /**
     * Removes the entry stored under the session's getSessionId value; a later getSession for that
     * key creates a fresh session.
     */
    protected void destroy(Session session) {
        sessions.remove(session.getSessionId());
    }
}
