package com.prisanix.abdelhamid.kichk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a live stream's SHOUTcast-style server: on 127.0.0.1 it streams silent MP3 audio at
 * /stream to each client for as long as it listens (refusing clients past the max listeners), and
 * answers /7.html with "current,status,peak,max,unique,bitrate,song title" counted from the
 * clients it has served.
 * Start it with: java stubs/servers/StreamServer.java [port, default 8766]
 */
public class StreamServer implements AutoCloseable {
    public static final int DEFAULT_PORT = 8766;
    private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final long FRAME_MILLIS = 1152 * 1000 / 44100;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String songTitle;
    private final int bitrate;
    private final int maxListeners;
    private final byte[] frame;
    private final Set<String> clients = new HashSet<>();
    private int listeners;
    private int peakListeners;

    /** bitrate in kbit/s, one of MPEG-1 Layer III's: 32, 40, ... 320. */
    public StreamServer(int port, String songTitle, int bitrate, int maxListeners) throws IOException {
        this.songTitle = songTitle;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        // One MPEG-1 Layer III frame, 44.1 kHz mono, whose zero side info and data decode as silence.
        frame = new byte[144000 * bitrate / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) ((Arrays.binarySearch(BITRATES, bitrate) + 1) << 4);
        frame[3] = (byte) 0xC4;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    /** The port listened on; the one chosen by the system when 0 was given. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (!Thread.currentThread().isInterrupted()) {
                out.write(frame);
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // the client hung up, or the server is closing
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            // Status 1 means on air: the stand-in is its own source, so it is on air while it runs.
            figures = listeners + ",1," + peakListeners + "," + maxListeners + "," + clients.size() + ","
                    + bitrate + "," + songTitle;
        }
        byte[] page = ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StreamServer(port, "Kichk live", 128, 32);
        System.out.println("Streaming on http://localhost:" + port + "/stream, status at /7.html");
    }
}
