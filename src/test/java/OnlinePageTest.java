/*
 * Runs the JDK's HttpServer on a free local port and checks TextReader's state codes: 1 with
 * readable lines for a served page, -2 for a 404, and -1 when nothing listens on the port.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OnlinePageTest {
    /**
     * Closes any earlier stream, opens the URL and polls until readState leaves 0, treating 0 as
     * not settled yet.
     */
    private static int fetch(String url) throws Exception {
        TextReader.close();
        TextReader.open(url);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return TextReader.readState != 0;
            }
        });
        return TextReader.readState;
    }

    @Test
    public void readsServedPageAndReportsNotFoundAndRefused() throws Exception {
        Phone.startToMenu();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "Глава\r\nтекст\r\n".getBytes("windows-1251");
                // Only the exact path /page.txt gets 200; every other path gets a 404 carrying the
                // same windows-1251 body.
                int status = exchange.getRequestURI().getPath().equals("/page.txt") ? 200 : 404;
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(1, fetch(base + "/page.txt"));
            assertEquals("Глава", TextReader.readLine());
            assertEquals("текст", TextReader.readLine());
            assertEquals(-2, fetch(base + "/missing.txt"));
        } finally {
            server.stop(0);
        }
        // Opening and closing a ServerSocket on port 0 yields a port that just had no listener, so
        // the last fetch is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        assertEquals(-1, fetch("http://127.0.0.1:" + port + "/page.txt"));
        TextReader.close();
    }
}
