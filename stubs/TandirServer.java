// Stand-in for the bread server, which can't be had here: serves on loopback GET /api/tandir with the
// current content of a JSON file, read anew on each request ({"tandir":[{"id","taom","nom","lat",
// "lon","radius" km,"joy_id" or "bid"}…]}); anything else is 404.
// Run: java stubs/TandirServer.java <port, 0 for any> <file.json>
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class TandirServer {
    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            byte[] body;
            if ("GET".equals(ex.getRequestMethod()) && "/api/tandir".equals(ex.getRequestURI().getPath())) {
                body = Files.readAllBytes(file);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
            } else {
                body = "not found".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, body.length);
            }
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }
}
