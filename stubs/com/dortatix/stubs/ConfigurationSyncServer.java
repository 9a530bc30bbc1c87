package com.dortatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the configuration sync server (the real one can't be reached): a small HTTP server
 * on 127.0.0.1 with the given port (0: a free one), serving POST {@link #serviceUrl()}/v2/sync/ as Configuration.sync
 * calls it. Its stores are the files {@code <store>.json} of a folder. For each requested domain
 * whose store the folder has and whose checksum differs from the one the app sent, the answer's
 * data.diffDomains holds the whole store with its checksum under "__checksum", where the app reads it.
 * A domain the folder lacks is left out of the answer. A request without a Bearer token is
 * refused with 401.
 */
public class ConfigurationSyncServer {

    private final File storeFolder;
    private final HttpServer server;
    /** The last request body received. */
    public volatile JSONObject lastRequest;

    public ConfigurationSyncServer(File storeFolder) throws IOException {
        this(storeFolder, 0);
    }

    public ConfigurationSyncServer(File storeFolder, int port) throws IOException {
        this.storeFolder = storeFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/sync/", this::handle);
        server.start();
    }

    /** The value for serviceURL in store services_configuration. */
    public String serviceUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
            status = 401;
            answer = "{\"error\":\"unauthorized\"}";
        } else {
            try {
                JSONObject request = new JSONObject(LogUploadServer.read(exchange.getRequestBody()));
                lastRequest = request;
                answer = sync(request).toString();
            } catch (Exception e) {
                status = 400;
                answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject sync(JSONObject request) throws Exception {
        JSONArray domains = request.getJSONArray("domains");
        JSONObject checksums = request.optJSONObject("checksums");
        checksums = checksums != null ? checksums : new JSONObject();
        JSONObject diffDomains = new JSONObject();
        for (int i = 0; i < domains.length(); i++) {
            String domain = domains.getString(i);
            File store = new File(storeFolder, domain + ".json");
            if (!store.isFile()) {
                continue;
            }
            String text = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
            String checksum = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
            if (!checksum.equals(checksums.optString(domain))) {
                diffDomains.put(domain, new JSONObject(text).put("__checksum", checksum));
            }
        }
        return new JSONObject().put("data", new JSONObject().put("diffDomains", diffDomains));
    }
}
