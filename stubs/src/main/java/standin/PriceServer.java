// Stand-in for the public market-data price service (not the real one): its spot ticker endpoint on localhost, for the real-price feed.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GET /api/v3/ticker/price[?symbol=X | ?symbols=["X","Y"]]: a {symbol, price} object or a list of them, as the real
 * service answers; an unknown symbol gives HTTP 400 {"code":-1121,"msg":"Invalid symbol."}, for the whole list too.
 * Prices are set with price(symbol, price) by a test, or as "SYMBOL PRICE" lines when run on its own.
 */
public final class PriceServer implements AutoCloseable {
    private final HttpServer http;
    private final Map<String, String> prices = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private PriceServer(HttpServer http) { this.http = http; }

    /** Starts on the loopback address, on the port (0: a free one). */
    public static PriceServer start(int port) throws IOException {
        PriceServer server = new PriceServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        server.http.createContext("/api/v3/ticker/price", server::answer);
        server.http.start();
        return server;
    }

    /** The address to put in finance.real-prices.hosts, e.g. http://127.0.0.1:port. */
    public String host() { return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort(); }

    /** Lists the symbol at this price (a plain decimal, sent as a string as the real service does); null unlists it. */
    public void price(String symbol, String price) {
        if (price == null) prices.remove(symbol); else prices.put(symbol, price);
    }

    /** The query strings received so far, decoded ("symbols=[...]", "symbol=X", or ""). */
    public List<String> requests() { return requests; }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        requests.add(query);
        List<String> wanted = new ArrayList<>();
        if (query.startsWith("symbol=")) wanted.add(query.substring(7));
        else if (query.startsWith("symbols=")) for (String s : query.substring(8).replaceAll("[\\[\\]\"\\s]", "").split(",")) wanted.add(s);
        else wanted.addAll(prices.keySet());
        List<String> items = new ArrayList<>();
        for (String symbol : wanted) {
            String price = prices.get(symbol);
            if (price == null) {
                send(exchange, 400, "{\"code\":-1121,\"msg\":\"Invalid symbol.\"}");
                return;
            }
            items.add("{\"symbol\":\"" + symbol + "\",\"price\":\"" + price + "\"}");
        }
        send(exchange, 200, query.startsWith("symbol=") ? items.get(0) : "[" + String.join(",", items) + "]");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    @Override public void close() { http.stop(0); }

    /** java standin.PriceServer [port]: serves until stdin ends; each line "SYMBOL PRICE" sets a price ("SYMBOL -" unlists it). */
    public static void main(String[] args) throws IOException {
        try (PriceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
             BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            System.out.println("Price service stand-in at " + server.host() + " (lines: SYMBOL PRICE)");
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 2) server.price(words[0], words[1].equals("-") ? null : words[1]);
            }
        }
    }
}
