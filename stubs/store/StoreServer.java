// Stand-in for the pip store's server, which can't be reached here. It serves the files of a folder
// (by default stubs/store/: the catalogue pips.json and the pip zips) over HTTP on 127.0.0.1, so
// StoreActivity can read the catalogue at R.string.store_url and download the zips.
//
// Run from the repo root (JDK 17 source launcher):
//     java stubs/store/StoreServer.java [port] [folder]
// port defaults to 8642. A missing file, or a path that leaves the folder, is 404.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StoreServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        final Path root = Paths.get(args.length > 1 ? args[1] : "stubs/store").toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            System.out.println(exchange.getRequestURI() + (body == null ? " 404" : " 200"));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Pip store stand-in serving " + root + " on http://127.0.0.1:" + port + "/");
    }
}
