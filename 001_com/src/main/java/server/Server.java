/*
 * Handles connections one at a time on its own thread, and for each one reads only the first line
 * of the HTTP request and answers it. The constructor starts the thread, so a server is running as
 * soon as it is built. Status text is both logged and handed to the client object. Each request
 * line is turned into a method and a Request of query parameters. A known action parameter is
 * dispatched to the matching ProcessAction method; a line without one is served as a static file.
 * Failures are reported to the client object and, when a response stream exists, answered with a
 * 500 page.
 */
package server;

import client.Client;

import enums.FileType;
import enums.MethodEnum;
import enums.ReturnCodes;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.blinkenlights.jid3.ID3Exception;

import servlet.ProcessAction;

import util.Constants;
import util.Util;

public class Server extends Thread {
    /**
     * Receives every status and error message through sendMessageToClient; the local variable
     * named client in run is a different thing, the remote address.
     */
    private Client client;
    private int port;
    private static Log LOG = LogFactory.getLog(Server.class);
    
    public Server(int listen_port, Client client) {
        this.client = client;
        this.port = listen_port;
        // Fields are assigned before start, so run already sees the port and client when the
        // thread begins.
        start();
    }

    private void sendMessageToClient(String message) {
        LOG.info(message);
        client.sendMessage(message);
    }

    public void run()  {
        LOG.info("running ");
        ServerSocket welcomeSocket;
        Socket connectionSocket = null;
        String requestSentence;
        BufferedReader input;
        DataOutputStream output;
        InetAddress client;
        sendMessageToClient("Welcome to Pandora's Jar\n");
        try {
            sendMessageToClient("Attempting to lauch on port " + Integer.toString(port) + "...");
            // A bind failure, such as a port already in use, is reported and ends run, so the
            // thread exits without ever serving.
            welcomeSocket = new ServerSocket(port);
        } catch (Exception e) {
            handleError(null, "unable to launch: " + e.getMessage());
            return;
        }
        sendMessageToClient("OK!\n");
        sendMessageToClient("[ready, lets grab some MP3's!!!]\n\n");

        // The loop never exits. Each pass serves exactly one connection, and headers and bodies
        // after the first line are never read.
        while (true) {
            try {
                connectionSocket = welcomeSocket.accept();
                client = connectionSocket.getInetAddress();
                sendMessageToClient(client.getHostName() + " connected to server.\n");
                input = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
                // readLine gives null when the client closes without sending a line; the resulting
                // exception is caught by one of the two handlers below.
                requestSentence = input.readLine();
                // Request lines containing ../ or ..\ are refused for any client whose host name
                // is not localhost. The throw comes before the output stream exists, so the outer
                // catch logs it and closes the socket without sending a response.
                if (!"localhost".equalsIgnoreCase(client.getHostName()) && (requestSentence.indexOf("../") != -1 || requestSentence.indexOf("..\\") != -1))
                    throw new RuntimeException("Illegal access from client: " + client.getHostName() + "|" + client.getHostAddress() + " | request: " + requestSentence);
                
                output = new DataOutputStream(connectionSocket.getOutputStream());

                // Any failure while handling becomes a 500 answer on the same stream. The finally
                // block then flushes and closes it, which also closes the socket.
                try {
                    handleHTTPRequest(client.getHostAddress(), requestSentence, output);
                } catch (Exception e) {
                    handleError(output, e.getMessage());
                    e.printStackTrace();
                } finally {
                    output.flush();
                    output.close();
                }
            } catch (Exception e) {
                handleError(null, e.getMessage());
                e.printStackTrace();
                // Reached when the failure happened outside the inner handler, for example the
                // traversal check or a failed flush. Closing here keeps that socket from staying
                // open.
                if (connectionSocket != null)
                    try {
                        connectionSocket.close();
                    } catch (IOException e1) {
                        //best effort
                    }
            }
        }
    }

    /**
     * requestId is the client's host address. The method is parsed first, so an unsupported verb
     * fails before any parameters are read.
     */
    private void handleHTTPRequest(String requestId, String url, DataOutputStream output) throws ID3Exception, IOException {
        LOG.info("handling request");
        LOG.info("processing url: " + url);
        MethodEnum method = getRequestMethod(url, output);
        Request request = getRequestParameters(requestId, url);
        String action = request.getParamter(Constants.PARAM_ACTION);
        LOG.debug("processing request with action: " + action);
        // Only the action parameter picks the route. With no action, the whole request line is
        // passed on to the static file handler.
        if (action != null) {

            if (Constants.ACTION_GRAB_MP3.equals(action)) {
                // Each branch rewraps a failure as a RuntimeException with a readable message, and
                // run writes that message into the 500 response.
                try {
                    ProcessAction.handleMP3Request(output, method, request);
                } catch (Exception e) {
                    LOG.info("unable to rip MP3", e);
                    throw new RuntimeException("unable to rip MP3 " + e.getMessage());
                }

            } else if (Constants.ACTION_GET_BIO.equals(action)) {
                try {
                    ProcessAction.getArtistBio(request, output);
                } catch (Exception e) {
                    throw new RuntimeException("unable to retrieve bio from last.fm: " + e.getMessage());
                }
            } else if (Constants.ACTION_GET_STATS.equals(action)) {
                try {
                    ProcessAction.getStats(request, output);
                } catch (IOException e) {
                    throw new RuntimeException("unable to retrieve song stats from last.fm: " + e.getMessage());
                }
            } else if (Constants.ACTION_TOP_FRIENDS.equals(action)) {
                try {
                    ProcessAction.getTopFans(request, output);
                } catch (Exception e) {
                    throw new RuntimeException("unable to retrieve top fans from last.fm: " + e.getMessage());
                }
            } else if (Constants.ACTION_ADD_TRACK.equals(action)) {
                try {
                    ProcessAction.addTrackToLastFm(request, output);
                } catch (Exception e) {
                    throw new RuntimeException("unable add track to last.fm: " + e.getMessage());
                }
            } else if (Constants.ACTION_GET_VERSION.equals(action)) {
                try {
                    ProcessAction.getVersion(output);
                } catch (Exception e) {
                    throw new RuntimeException("unable add track to last.fm: " + e.getMessage());
                }
            } else {
                // An unknown action value is an error rather than a fallback to static files.
                throw new RuntimeException("unsupported action: " + action);
            }

        } else {

            ProcessAction.handleStaticRequest(output, method, url);
        }
    }

    /**
     * Parses the text between ? and " HTTP" into parameters. For example, "GET /?action=x&a=1&b
     * HTTP/1.1" yields action=x and a=1, and b is skipped because it has no value.
     */
    private Request getRequestParameters(String requestId, String requestString) throws UnsupportedEncodingException {
        Request request = new Request(requestId);
        int beginIndex = requestString.indexOf("?");
        if (beginIndex == -1)
            return request;
        // Requires " HTTP" somewhere after the ?; without it indexOf returns -1 and substring
        // throws.
        requestString = requestString.substring(beginIndex + 1, requestString.indexOf(" HTTP"));
        StringTokenizer params = new StringTokenizer(requestString, "&");
        LOG.debug("params found: " + params.countTokens());
        while (params.hasMoreTokens()) {
            String p = params.nextToken();
            StringTokenizer nv = new StringTokenizer(p, "=");
            // A pair must split into exactly two tokens, so a=1=2 and a= are skipped.
            // StringTokenizer collapses repeated delimiters, so a==1 still counts as name a, value
            // 1.
            if (nv.countTokens() != 2)
                continue;
            // Decoding comes before trimming and the empty check, so a value of %20 or + becomes
            // empty and the pair is dropped.
            String name = URLDecoder.decode(nv.nextToken(), "UTF-8").trim();
            String value = URLDecoder.decode(nv.nextToken(), "UTF-8").trim();
            if (name.equals("") || value.equals(""))
                continue;
            request.addParameter(name, value);
            LOG.debug("adding param: [name: " + name + " value: " + value + "]");
        }
        return request;
    }

    /**
     * Matches the start of the request line case-insensitively; for example "head /x HTTP/1.0"
     * gives HEAD. Anything else, such as PUT, throws before a Request is built.
     */
    private MethodEnum getRequestMethod(String url, DataOutputStream output) {
        MethodEnum method = null;
        if (url.toUpperCase().startsWith("GET")) {
            method = MethodEnum.GET;
        } else if (url.toUpperCase().startsWith("HEAD")) {
            method = MethodEnum.HEAD;
        } else if (url.toUpperCase().startsWith("POST")) {
            method = MethodEnum.POST;
        } else {
            throw new RuntimeException("unsupported request\n");
        }
        return method;
    }

    /**
     * With a null output (bind failure, refused or unreadable request) the message goes only to
     * the client object and the log. Otherwise a 500 HTML header and the raw message text are
     * written, and write failures are swallowed.
     */
    private void handleError(DataOutputStream output, String message) {
        sendMessageToClient(message + "\n");
        LOG.error("error: " + message);
        if (output != null)
            try {
                output.writeBytes(Util.writeResponseHeader(ReturnCodes.INTERNAL_ERROR, FileType.HTML, null));
                output.writeBytes(message);
            } catch (IOException e1) {
                //best effort
            }
    }
}
