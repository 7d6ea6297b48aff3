package com.zenvevia.fashow.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * STAND-IN for the app's download and update servers (downloads.example, updates.example), which
 * can't be reached here; not part of the app. A small HTTP server on loopback, on a free port, that
 * serves the files of one folder under stubs/data as that server would: "{host}" in a JSON file
 * becomes this server's own address. What it has no file for gets 404.
 */
public class DownloadServer {
    private final HttpServer server;
    private final File root;

    /** Serves stubs/data/{name}, or any folder given by its path. */
    public DownloadServer(String name) throws IOException {
        File folder = new File(name);
        root = folder.isDirectory() ? folder : new File("stubs/data", name);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())
                    ? Files.readAllBytes(file.toPath()) : null;
            if (body != null && file.getName().endsWith(".json")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{host}", address()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The address to put where the app names the server, e.g. http://127.0.0.1:41234. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
