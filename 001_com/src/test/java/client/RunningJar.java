package client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JTextArea;

import stubs.web.Sites;

/**
 * Starts the program once per test run as a user does, from its own working folder, with the
 * web sites stand-in as its HTTP proxy, and talks HTTP to it.
 */
public class RunningJar {
    private static int port;
    private static Sites sites;

    public static synchronized int port() throws Exception {
        // Zero means not yet started. synchronized makes every test share one start per run.
        if (port == 0) {
            Path basedir = Path.of(System.getProperty("basedir"));
            Files.copy(basedir.resolve("pandoraGrabber.html"), Path.of("pandoraGrabber.html"), StandardCopyOption.REPLACE_EXISTING);
            // Written into the working folder before the start, so the program reads this archive
            // path and retry count.
            Files.writeString(Path.of("default.properties"), "mp3.archive.path=archive\ntmp.mp3.retry.count=1\n");
            sites = Sites.start(0, Sites.class.getResource("sites.xml"));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(sites.getPort()));
            int free = freePort();
            Client.main(new String[] {Integer.toString(free)});
            // port is only set after the ready line appears, so a start that throws is tried again
            // on the next call.
            waitForLog(free, "[ready, lets grab some MP3's!!!]");
            port = free;
        }
        return port;
    }

    public static Sites sites() throws Exception {
        port();
        return sites;
    }

    /** The folder the browser caches MP3s in: TEMP, as the build sets it. */
    public static File browserCache() {
        return new File(System.getenv("TEMP"));
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The text of the newest window that logged "port N" and then the expected text. */
    static String waitForLog(int onPort, String expected) throws InterruptedException {
        // 200 tries of 50 ms give a window about 10 seconds to log the text.
        for (int i = 0; i < 200; i++) {
            Frame[] frames = Frame.getFrames();
            // Searches from the last frame backwards, so the newest window for a port wins when a
            // second start opened another one.
            for (int f = frames.length - 1; f >= 0; f--) {
                String log = logOf(frames[f]);
                if (log != null && log.contains("port " + onPort) && log.contains(expected)) {
                    return log;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window logged " + expected + " for port " + onPort);
    }

    /**
     * Returns the first JTextArea found depth-first, or null when the component holds none.
     */
    static String logOf(Component c) {
        if (c instanceof JTextArea) {
            return ((JTextArea) c).getText();
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                String log = logOf(child);
                if (log != null) {
                    return log;
                }
            }
        }
        return null;
    }

    /** Sends GET pathAndQuery from 127.0.0.1 and returns the whole answer, headers included. */
    public static String get(String pathAndQuery) throws Exception {
        return get(pathAndQuery, "127.0.0.1");
    }

    /** As get, from another loopback address, so the server keeps another session for it. */
    public static String get(String pathAndQuery, String fromAddress) throws Exception {
        return request("GET " + pathAndQuery + " HTTP/1.0", fromAddress);
    }

    /** Sends the request line and returns the whole answer. */
    public static String request(String requestLine, String fromAddress) throws Exception {
        // Binds the local end to fromAddress, so the server sees a distinct client address and
        // keeps a separate session.
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port(), InetAddress.getByName(fromAddress), 0)) {
            OutputStream out = socket.getOutputStream();
            // The blank line ends an HTTP/1.0 request that has no body.
            out.write((requestLine + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // Reads until the server closes the connection, which marks the end of an HTTP/1.0
            // answer.
            in.transferTo(answer);
            return answer.toString(StandardCharsets.UTF_8);
        }
    }
}
