package com.prisanix.abdelhamid.kichk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the remote servers the app talks to (podcast feeds, downloadable tracks): a small
 * HTTP server on localhost that serves the files of one folder, typed by their extension, and
 * answers 404 for a file it does not have. /slow/NAME sends NAME slowly (1 KB every 50 ms), so a
 * client can act while a download is under way.
 * Start it with: java stubs/servers/MediaServer.java [port, default 8765] [folder, default stubs/servers/www]
 */
public class MediaServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final File folder;

    public MediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serveFile);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The port listened on; the one chosen by the system when 0 was given. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.startsWith("/slow/");
        File file = new File(folder, slow ? path.substring("/slow".length()) : path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            if (slow) {
                copySlowly(file, out);
            } else {
                Files.copy(file.toPath(), out);
            }
        }
    }

    private static void copySlowly(File file, OutputStream out) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        for (int i = 0; i < data.length; i += 1024) {
            out.write(data, i, Math.min(1024, data.length - i));
            out.flush();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/servers/www");
        new MediaServer(port, folder);
        System.out.println("Serving " + folder.getAbsolutePath() + " on http://localhost:" + port + "/");
    }
}
