// Stand-in for the licence service (not the real one): a local HTTP server whose /ip, /check and /claim always refuse.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Grants nothing: /ip has no address to tell, /check and /claim answer {"ok":false,"reason":...}. */
public final class LicenseServer implements AutoCloseable {
    public static final String REFUSAL = "the stand-in licence service grants no licence";
    private static final String REFUSED = "{\"ok\":false,\"reason\":\"" + REFUSAL + "\"}";

    private final HttpServer http;

    private LicenseServer(HttpServer http) { this.http = http; }

    /** Starts on the loopback address at the port (0 picks a free one). */
    public static LicenseServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ip", exchange -> answer(exchange, 404, "no address"));
        http.createContext("/check", exchange -> answer(exchange, 200, REFUSED));
        http.createContext("/claim", exchange -> answer(exchange, 403, REFUSED));
        http.start();
        return new LicenseServer(http);
    }

    /** The base URL for license.activation-url. */
    public String url() { return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort(); }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    @Override public void close() { http.stop(0); }
}
