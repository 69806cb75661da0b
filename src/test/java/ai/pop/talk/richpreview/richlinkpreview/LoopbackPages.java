/*
 * Serves test pages from a JDK HttpServer bound to the loopback address on a free port. A single
 * handler on "/" looks up the request path in the body and type maps filled by put, and records
 * each path in asked. put returns the page's full URL, built by url from the bound port. close
 * stops the server at once, so tests open it in try-with-resources.
 */
package ai.pop.talk.richpreview.richlinkpreview;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Web pages and images served on loopback for the link preview tests; other paths answer 404. */
final class LoopbackPages implements AutoCloseable {

    private final HttpServer server;
    /**
     * Keyed by request path; concurrent because the handler reads on the server's thread while the
     * test thread calls put.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /** The paths asked for, in order. */
    final List<String> asked = new CopyOnWriteArrayList<>();

    private LoopbackPages() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // getPath drops the query string, so "/a?x=1" is looked up as "/a".
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            byte[] page = bodies.get(path);
            // An unknown path gets the "not found" text with status 404 and the HTML content type.
            byte[] body = page == null ? "not found".getBytes(StandardCharsets.UTF_8) : page;
            exchange.getResponseHeaders().set("Content-Type", types.getOrDefault(path, "text/html; charset=utf-8"));
            // Passing the body length sends a fixed-length response, so the client reads exactly
            // that many bytes.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static LoopbackPages start() throws IOException {
        return new LoopbackPages();
    }

    /** Serves html at path; returns its URL. */
    String put(String path, String html) {
        return put(path, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** Serves body as contentType at path; returns its URL. */
    String put(String path, byte[] body, String contentType) {
        // Putting the same path again replaces its body and type for later requests.
        bodies.put(path, body);
        types.put(path, contentType);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for open exchanges to finish.
        server.stop(0);
    }
}
