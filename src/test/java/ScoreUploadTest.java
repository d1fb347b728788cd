/*
 * Starts the score server stub on a free port and routes the game's HTTP through it as proxy. It
 * then sends the five-entry table and checks the alert text and the five scores the server
 * printed. With the server gone, a send must report FAILURE. A socket that accepts but never
 * answers shows the game still flagged as sending while the post waits. send waits for the canvas,
 * presses SOFT_RIGHT on the score table and returns the alert's text.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Sending the high scores to the score server stand-in, started as the README starts it. */
public class ScoreUploadTest {
    private static final int GAME_SCORES = 9;

    private static String send() throws Exception {
        Phone.waitFor(() -> Phone.current() == MainMidlet.canvas, "the canvas");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() instanceof Alert, "the alert");
        return ((Alert) Phone.current()).getString();
    }

    @Test
    public void everyListedScoreArrivesDecodedAndTheAlertShowsTheAnswerOrFailure() throws Exception {
        int port;
        // A free port is found by binding to port 0 and closing the socket, then handed to the
        // server process.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder("java", "stubs/ScoreServer.java", String.valueOf(port)).start();
        try {
            // Polls with plain connections until the server process is accepting.
            Phone.waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (java.io.IOException e) {
                    return false;
                }
            }, "the score server");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            Phone.toMenu(false);
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            assertEquals(GAME_SCORES, Phone.state());

            // Each entry is posted in table order, so the last, 1000, is below the four already
            // kept and ranks 5 of 5.
            assertEquals("SUCCESS player 1000 rank 5 of 5", send());
            // The stub prints a "kept" line per accepted score on its standard output, read here
            // in order.
            BufferedReader kept = new BufferedReader(new InputStreamReader(server.getInputStream()));
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                lines.add(kept.readLine());
            }
            assertEquals(Arrays.asList("kept player 20000", "kept player 15000", "kept player 10000",
                    "kept player 5000", "kept player 1000"), lines);
        } finally {
            server.destroy();
            server.waitFor();
        }
        // With the process destroyed, the connection fails and the alert reads FAILURE.
        assertEquals("FAILURE", send());

        // A server that holds the post: the game still answers keys while it waits.
        try (ServerSocket held = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(held.getLocalPort()));
            Phone.waitFor(() -> Phone.current() == MainMidlet.canvas, "the canvas");
            Phone.press(Phone.SOFT_RIGHT);
            // Accepting the connection but never replying keeps the post open. After settle, the
            // event thread has run and the sending flag is true. Closing the socket at block end
            // makes the send fail.
            try (Socket post = held.accept()) {
                Phone.settle();
                assertEquals(true, Phone.get("sending"));
            }
        }
        Phone.waitFor(() -> Phone.current() instanceof Alert, "the alert");
        assertEquals("FAILURE", ((Alert) Phone.current()).getString());
    }
}
