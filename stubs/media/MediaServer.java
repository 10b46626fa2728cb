// Stand-in media server: serves a folder's files on loopback (GET, HEAD, byte ranges) in place of the sites that serve videos and pages.
package media;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class MediaServer {
    public final HttpServer server;
    public final String baseUrl;

    public MediaServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            int from = 0, to = data.length, code = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // This stub parses only a closed "bytes=from-to" range. HTTP also allows
                // open-ended ("bytes=100-") and suffix ranges, which real servers accept; here
                // they throw.
                String[] bounds = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(bounds[0]);
                to = Math.min(Integer.parseInt(bounds[1]) + 1, data.length);
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + data.length);
            }
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(to - from));
                exchange.sendResponseHeaders(code, -1);
            } else {
                exchange.sendResponseHeaders(code, to - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data, from, to - from);
                }
            }
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
