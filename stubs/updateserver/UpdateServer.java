// Stand-in for the vendor's update server: an HTTP server on this machine that answers the request of
// api.UpdateApi (GET ?version=<the program's version>) with the newest version, given at its start,
// and whether the version sent is older: {"haveUpdate": <older>, "version": "<newest>"}.
// Start: java -cp target/test-classes updateserver.UpdateServer <newest version> [port]; it prints its port.
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getAddress().getPort());
    }

    public static HttpServer start(String newestVersion, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String version = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("version=")) {
                    version = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
                }
            }

            int status = 200;
            String body;
            if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
                status = 400;
                body = "{\"error\":\"the version is missing\"}";
            } else {
                body = "{\"haveUpdate\":" + (compare(version, newestVersion) < 0) + ",\"version\":\"" + newestVersion + "\"}";
            }

            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    // Compares dotted versions number by number
    static int compare(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
