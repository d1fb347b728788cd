/*
 * Stand-in for the game's score server, which can't be had here. The game reaches it as its HTTP
 * proxy: start it with `java stubs/ScoreServer.java <port>` and give the emulator's JVM
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. It decodes each posted score, keeps the scores
 * while it runs, and answers with the name, the score and its rank among them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    private static final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.startsWith("a=")) {
            answer = record(decode(query.substring(2)));
        }
        int status = answer == null ? 400 : 200;
        byte[] body = (answer == null ? "bad score" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Undoes the payload's encoding: "0x", two hex digits a char, each char XORed with the plain char before it (the first with the length). */
    static String decode(String hex) {
        if (!hex.startsWith("0x") || hex.length() % 2 != 0) {
            return null;
        }
        char[] chars = new char[(hex.length() - 2) / 2];
        char previous = (char) chars.length;
        for (int i = 0; i < chars.length; i++) {
            int high = Character.digit(hex.charAt(2 + 2 * i), 16);
            int low = Character.digit(hex.charAt(3 + 2 * i), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            chars[i] = (char) (((high << 4) | low) ^ (previous & 0xFF));
            previous = chars[i];
        }
        return new String(chars);
    }

    /** Keeps a "title;name;score;device;language;phone" payload's score and says where it ranks. */
    static synchronized String record(String payload) {
        String[] fields = payload == null ? new String[0] : payload.split(";", -1);
        if (fields.length != 6 || !fields[2].matches("-?\\d{1,9}")) {
            return null;
        }
        int score = Integer.parseInt(fields[2]);
        scores.add(score);
        System.out.println("kept " + fields[1] + " " + score);
        int rank = 1;
        for (int other : scores) {
            if (other > score) {
                rank++;
            }
        }
        return fields[1].trim() + " " + score + " rank " + rank + " of " + scores.size();
    }
}
