/*
 * Stands in for remote servers on an ephemeral loopback port. on() registers a handler that first
 * logs "URI user-agent" in requests; the log reads "null" when the header is absent. file() loads
 * a test resource once and serves it with byte ranges, while send() answers with a fixed status
 * and body. A cached thread pool serves concurrent requests, such as a player's parallel range
 * reads.
 */
package com.bellaren.cineflow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** A loopback HTTP server standing for the remote servers; it records "path user-agent" per request. */
final class Loopback implements AutoCloseable {

    final HttpServer server;
    final List<String> requests = new CopyOnWriteArrayList<>();

    Loopback() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * HttpServer routes by longest path prefix, so a context also receives longer paths below it.
     */
    void on(String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            requests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent"));
            handler.handle(ex);
        });
    }

    void media(String path, String file) throws IOException {
        on(path, file(file));
    }

    /** Serves a test media file, answering a Range request with 206. */
    static HttpHandler file(String file) throws IOException {
        byte[] data;
        try (InputStream in = Loopback.class.getResourceAsStream("/media/" + file)) {
            data = in.readAllBytes();
        }
        return ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0, to = data.length - 1;
            if (range != null && range.startsWith("bytes=")) {
                // The limit of -1 keeps the trailing empty part, so r[1] exists for an open range.
                // For a 500-byte file, "bytes=100-" gives 100-499/500 and a 400-byte body.
                String[] r = range.substring(6).split("-", -1);
                from = Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", "video/x-matroska");
            // Any Range header gets 206, even one not starting with "bytes=", which is answered
            // with the whole file.
            ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data, from, to - from + 1);
            } catch (IOException closedByPlayer) {
                // the player may stop reading early
            }
        };
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        // Length -1 tells HttpServer that no body follows; 0 would mean a chunked body.
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
