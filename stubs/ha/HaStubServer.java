/*
 * STAND-IN, not Home Assistant: a small local server for tests and runs that answers the Home
 * Assistant REST calls the app's HaClient makes, on 127.0.0.1 and a free port.
 * - Every call must carry "Authorization: Bearer <token>" with the token the server was started
 *   with; otherwise it answers 401, as Home Assistant does.
 * - GET /api/ answers 200 {"message": "API running."} (the connection test's ping).
 * - POST /api/services/mqtt/publish (the MQTT probe and the publishes) needs the MQTT integration:
 *   when it is off the service is unknown and the answer is 400; when on, the JSON body must hold a
 *   topic, and the message is kept in published() and the answer is 200 [].
 * - Any other path answers 404, another method on a known path 405.
 * Run alone: java ha.HaStubServer <token> [mqtt-off]; it prints its base URL and serves until killed.
 */
package ha;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public final class HaStubServer implements AutoCloseable {

    /** One message received through mqtt.publish. */
    public static final class Message {
        public final String topic;
        public final String payload;
        public final boolean retain;

        Message(String topic, String payload, boolean retain) {
            this.topic = topic;
            this.payload = payload;
            this.retain = retain;
        }
    }

    private final HttpServer server;
    private final String token;
    private final boolean mqtt;
    private final List<Message> published = new ArrayList<>();

    public HaStubServer(String token, boolean mqttIntegration) throws IOException {
        this.token = token;
        this.mqtt = mqttIntegration;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The base URL to enter in the app, e.g. http://127.0.0.1:41234 */
    public String baseUrl() {
        InetSocketAddress a = server.getAddress();
        String host = a.getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + a.getPort();
    }

    public synchronized List<Message> published() {
        return new ArrayList<>(published);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "401: Unauthorized");
            } else if (path.equals("/api/")) {
                if (method.equals("GET")) send(ex, 200, "{\"message\": \"API running.\"}");
                else send(ex, 405, "405: Method Not Allowed");
            } else if (path.equals("/api/services/mqtt/publish")) {
                if (method.equals("POST")) publish(ex);
                else send(ex, 405, "405: Method Not Allowed");
            } else {
                send(ex, 404, "404: Not Found");
            }
        } finally {
            ex.close();
        }
    }

    private void publish(HttpExchange ex) throws IOException {
        if (!mqtt) {
            send(ex, 400, "{\"message\": \"Service mqtt.publish not found.\"}");
            return;
        }
        JSONObject data;
        try {
            data = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 400, "{\"message\": \"Data should be valid JSON.\"}");
            return;
        }
        String topic = data.optString("topic", "");
        if (topic.isEmpty()) {
            send(ex, 400, "{\"message\": \"required key not provided @ data['topic']\"}");
            return;
        }
        synchronized (this) {
            published.add(new Message(topic, data.optString("payload", ""), data.optBoolean("retain", false)));
        }
        send(ex, 200, "[]");
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 401 || code == 404 || code == 405 ? "text/plain" : "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        HaStubServer stub = new HaStubServer(args.length > 0 ? args[0] : "stub-token",
                args.length < 2 || !args[1].equals("mqtt-off"));
        System.out.println("Home Assistant stand-in at " + stub.baseUrl());
        Thread.currentThread().join();
    }
}
