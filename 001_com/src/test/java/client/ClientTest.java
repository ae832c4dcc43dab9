/*
 * Drives the one program instance that RunningJar starts on first use, talking raw HTTP to it and
 * reading the text of its log window. Every test shares that instance and its working folder.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ClientTest {
    @Test
    void startOpensTheWindowAndServesThePage() throws Exception {
        // The first call starts the program and waits for its ready line; waitForLog then finds
        // the window whose log names this port.
        int port = RunningJar.port();
        String log = RunningJar.waitForLog(port, "Welcome to Pandora's Jar");
        assertTrue(log.contains("OK!"), log);

        String page = RunningJar.get("/");
        assertTrue(page.startsWith("HTTP/1.0 200 OK"), page);
        assertTrue(page.contains("run('grab'"), page);
    }

    @Test
    void staticFilesAreServedByTypeMissingOnesAre404AndOutsidePathsRefused() throws Exception {
        RunningJar.port();
        String page = RunningJar.get("/pandoraGrabber.html");
        assertTrue(page.startsWith("HTTP/1.0 200 OK") && page.contains("Content-Type: text/html"), page);
        String missing = RunningJar.get("/missing.html");
        assertTrue(missing.startsWith("HTTP/1.0 404 Not Found") && missing.endsWith("file not found"), missing);
        String outside = RunningJar.get("/../../pandoraGrabber.html");
        assertTrue(outside.startsWith("HTTP/1.0 500") && outside.contains("Invalid request"), outside);
        assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> RunningJar.get("/../pandoraGrabber.html", "127.0.0.2")));
    }

    @Test
    void aSecondStartOnTheSamePortCannotLaunch() throws Exception {
        int port = RunningJar.port();
        // A second launch on the busy port must log its failure in a window naming that port;
        // waitForLog scans frames newest first, so it reaches that window.
        Client.main(new String[] {Integer.toString(port)});
        RunningJar.waitForLog(port, "unable to launch");
    }

    @Test
    void versionAnswersTheVersionLine() throws Exception {
        RunningJar.port();
        assertEquals("Pandora's Jar Ver:  7.3.1 Beta", RunningJar.get("/?action=version"));
    }

    @Test
    void unknownActionsAndMethodsAnswer500WithTheMessageAndLogIt() throws Exception {
        // No port() call is needed first, since request calls it before connecting.
        String answer = RunningJar.get("/?action=dance");
        assertTrue(answer.startsWith("HTTP/1.0 500"), answer);
        assertTrue(answer.endsWith("unsupported action: dance"), answer);
        String put = RunningJar.request("PUT / HTTP/1.0", "127.0.0.1");
        assertTrue(put.startsWith("HTTP/1.0 500") && put.contains("unsupported request"), put);
        RunningJar.waitForLog(RunningJar.port(), "unsupported action: dance");
    }
}
