package client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;

/** Starts the program once per test run, as a user does, and talks HTTP to it. */
public class RunningJar {
    private static int port;

    public static synchronized int port() throws Exception {
        if (port == 0) {
            int free = freePort();
            Client.main(new String[] {Integer.toString(free)});
            waitForLog(free, "[ready, lets grab some MP3's!!!]");
            port = free;
        }
        return port;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The text of the newest window that logged "port N" and then the expected text. */
    static String waitForLog(int onPort, String expected) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Frame[] frames = Frame.getFrames();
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
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port(), InetAddress.getByName(fromAddress), 0)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + pathAndQuery + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            in.transferTo(answer);
            return answer.toString(StandardCharsets.UTF_8);
        }
    }
}
