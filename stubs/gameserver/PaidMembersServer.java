/*
 * Stand-in for the game's server, which can't be had here: it answers only the paid-members check
 * (/security/tools/paidmembers.php?deviceid=...), the one request the app makes itself, not the pages the
 * web view shows. "Success!" for a device that a test's own call has marked paid, "Not a paid member."
 * for every other. It listens on 127.0.0.1 and points this JVM's http.proxyHost/http.proxyPort at itself,
 * so the app's URL stays as written. Compiled for the tests only.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PaidMembersServer {

    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public PaidMembersServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/security/tools/paidmembers.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = "Not a paid member.";
                for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                    if (param.startsWith("deviceid=") && paid.contains(param.substring(9))) answer = "Success!";
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void markPaid(String deviceid) {
        paid.add(deviceid);
    }

    public void stop() {
        server.stop(0);
    }
}
