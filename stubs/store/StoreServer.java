// Stand-in for the pip store's server, which is not reachable here. It serves the files of its
// own folder (stubs/store/: the catalogue pips.json and the pip zips) over HTTP on 127.0.0.1, so
// StoreActivity can read the catalogue at R.string.store_url and download the zips.
//
// Run from the repo root (JDK 17 source launcher):
//     java stubs/store/StoreServer.java [port] [folder]
// port defaults to 8642; folder defaults to the folder of this file (found from the launcher's
// arguments), else stubs/store under the working directory, else the working directory.
// Only GET and HEAD; a missing file is 404; paths that leave the folder are refused.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class StoreServer {

    static final int DEFAULT_PORT = 8642;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final Path root = (args.length > 1 ? Paths.get(args[1]) : defaultRoot()).toRealPath();

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, root);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Pip store stand-in serving " + root + " on http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }

    static Path defaultRoot() {
        // The source launcher runs "java [options] path/to/StoreServer.java [args]", so the file's
        // folder is found among the process's arguments.
        String[] cmd = ProcessHandle.current().info().arguments().orElse(new String[0]);
        for (String arg : cmd) {
            if (arg.endsWith("StoreServer.java")) {
                Path dir = Paths.get(arg).toAbsolutePath().getParent();
                if (dir != null && Files.isRegularFile(dir.resolve("StoreServer.java"))) {
                    return dir;
                }
            }
        }
        Path stubs = Paths.get("stubs", "store");
        if (Files.isDirectory(stubs)) {
            return stubs;
        }
        return Paths.get(".");
    }

    static void serve(HttpExchange exchange, Path root) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            send(exchange, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8), method);
            return;
        }
        URI uri = exchange.getRequestURI();
        String rel = uri.getPath() == null ? "" : uri.getPath();
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        Path file = null;
        try {
            Path candidate = root.resolve(rel).normalize();
            if (candidate.startsWith(root) && Files.isRegularFile(candidate)) {
                // toRealPath follows links, so a link can't lead out of the folder either.
                Path real = candidate.toRealPath();
                if (real.startsWith(root)) {
                    file = real;
                }
            }
        } catch (InvalidPathException | IOException e) {
            file = null;
        }
        System.out.println(method + " " + uri + (file == null ? " 404" : " 200"));
        if (file == null) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8), method);
            return;
        }
        send(exchange, 200, contentType(file), Files.readAllBytes(file), method);
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body, String method)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase();
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (name.endsWith(".zip")) {
            return "application/zip";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
