/*
 * Holds one request's decoded query parameters and the id under which its session is looked up.
 */
package server;

import java.util.HashMap;
import java.util.Map;

/**
 * abstracts a request
 */
public class Request {
    /**
     * Adding a name again replaces the earlier value; lookups of names never added return null.
     */
    Map<String, String> parameters = new HashMap<String, String>();
    String requestId;

    public Request(String requestId) {
        this.requestId = requestId;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getRequestId() {
        return requestId;
    }

    public void addParameter(String paramName, String paramValue) {
        parameters.put(paramName, paramValue);
    }

    public String getParamter(String paramName) {
        return parameters.get(paramName);
    }

    /**
     * Sessions are keyed by the request id, and Server passes the client's host address as that
     * id, so all requests from one host share a session.
     */
    public Session getSession() {
        SessionManager instance = SessionManager.getInstance();
        return instance.getSession(this);
    }
}
