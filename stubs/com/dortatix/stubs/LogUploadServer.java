package com.dortatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the log upload server that Logging sends to (the real one can't be reached): a
 * small HTTP server on 127.0.0.1 with the given port (0: a free one). It stores every event it accepts in
 * {@link #events}.
 * - REST ({@link #restUrl()}): POST {"event": {...}} answers {"result":"success"}.
 * - GraphQL ({@link #graphqlUrl()}): the UploadEvents mutation with variables
 *   {"input":{"events":[...]}} answers one uploadEvents result per event, in order: OK when stored,
 *   ERROR_SCHEMA (no retry) for an event without event_id/event_type/event_time, and
 *   ERROR_STORAGE (retry) once {@link #capacity} events are stored.
 */
public class LogUploadServer {

    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** How many events the server can store; the ones past it are answered ERROR_STORAGE. */
    public volatile int capacity = Integer.MAX_VALUE;
    /** The Authorization header of the last request. */
    public volatile String lastAuthorization;

    private final HttpServer server;

    public LogUploadServer() throws IOException {
        this(0);
    }

    public LogUploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String restUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    public String graphqlUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/graphql";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            if (exchange.getRequestURI().getPath().startsWith("/graphql")) {
                answer = uploadEvents(body.getJSONObject("variables").getJSONObject("input").getJSONArray("events")).toString();
            } else {
                events.add(body.getJSONObject("event"));
                answer = new JSONObject().put("result", "success").toString();
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"result\":\"failure\",\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject uploadEvents(JSONArray batch) throws Exception {
        JSONArray results = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.optJSONObject(i);
            String code;
            boolean retry = false;
            if (event == null || !event.has("event_id") || !event.has("event_type") || !event.has("event_time")) {
                code = "ERROR_SCHEMA";
            } else if (events.size() >= capacity) {
                code = "ERROR_STORAGE";
                retry = true;
            } else {
                events.add(event);
                code = "OK";
            }
            results.put(new JSONObject()
                    .put("__typename", "UploadEventResult")
                    .put("status", code)
                    .put("queueMessageId", "OK".equals(code) ? UUID.randomUUID().toString() : JSONObject.NULL)
                    .put("shouldRetry", retry));
        }
        return new JSONObject().put("data", new JSONObject().put("uploadEvents", results));
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
