/*
 * Stand-in for the game's content server (TW07_ONLINE_URL), which can't be had: a small HTTP
 * server on 127.0.0.1 that serves the paks in a folder the way DownloadWorker asks for them.
 *   GET /dl.php?file=NAME           the size of NAME in bytes, as decimal text
 *   GET /dl.php?file=NAME&offset=N  the bytes of NAME from offset N
 * A NAME that is not in the folder gets 404.
 * Run: java stubs/ContentServer.java [port] [folder]   (defaults: 18080, stubs/paks)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class ContentServer {
    private final HttpServer server;
    private final Path folder;

    public ContentServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/dl.php", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String file = null;
        int offset = -1;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("file")) {
                file = kv[1];
            } else if (kv.length == 2 && kv[0].equals("offset")) {
                offset = Integer.parseInt(kv[1]);
            }
        }
        Path pak = file == null || file.contains("/") || file.contains("\\") ? null : folder.resolve(file);
        byte[] body;
        int status = 200;
        if (pak == null || !Files.isRegularFile(pak)) {
            status = 404;
            body = new byte[0];
        } else if (offset < 0) {
            body = Long.toString(Files.size(pak)).getBytes(StandardCharsets.US_ASCII);
        } else {
            byte[] all = Files.readAllBytes(pak);
            body = Arrays.copyOfRange(all, Math.min(offset, all.length), all.length);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs/paks");
        ContentServer server = new ContentServer(port, folder);
        System.out.println("content server on http://127.0.0.1:" + server.port() + "/ serving " + folder.toAbsolutePath());
    }
}
