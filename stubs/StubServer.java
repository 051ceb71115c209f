/*
 * Stand-in server for the app's outside servers (the station's data host, Open-Meteo, RainViewer
 * and the DWD warnings feed), which can't be reached here. It serves the files below a data folder
 * by request path (the query is ignored), answers 404 for a missing file and prints one line per
 * request. Run: java stubs/StubServer.java PORT [DATA_DIR]; port 0 takes a free one. The first
 * line printed is "listening PORT".
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StubServer {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/data").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            System.out.println("stub: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query));
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
    }
}
