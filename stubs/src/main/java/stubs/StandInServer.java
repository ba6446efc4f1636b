// Stand-in for the two servers that can't be had here: the remote configuration service (a POST to
// /configuration is answered with the configuration JSON it was given, or 429 with Retry-After when
// told to throttle) and the event collector (any other path: the uploaded body is kept and answered
// with 201, or the status it was told). Listens on 127.0.0.1 only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer {
    private final HttpServer server;
    private final List<Map.Entry<String, String>> uploads = new CopyOnWriteArrayList<>();
    private volatile String configuration = "{}";
    private volatile long throttleSeconds = -1;
    private volatile int uploadStatus = 201;

    private StandInServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 and the given port (0: any free one). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /** http://127.0.0.1:port, the value for instrumentation.endpoint. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for remoteconfiguration.endpoint. */
    public String configurationUrl() {
        return url() + "/configuration";
    }

    public void setConfiguration(String json) {
        configuration = json;
    }

    /** Answers syncs with 429 and this Retry-After; a negative value ends the throttling. */
    public void throttle(long retryAfterSeconds) {
        throttleSeconds = retryAfterSeconds;
    }

    public void setUploadStatus(int status) {
        uploadStatus = status;
    }

    /** Each upload received: its path and body. */
    public List<Map.Entry<String, String>> uploads() {
        return uploads;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/configuration")) {
            long retryAfter = throttleSeconds;
            if (retryAfter >= 0) {
                exchange.getResponseHeaders().set("Retry-After", Long.toString(retryAfter));
                answer(exchange, 429, "");
            } else {
                answer(exchange, 200, configuration);
            }
        } else {
            uploads.add(new AbstractMap.SimpleEntry<>(path, body));
            answer(exchange, uploadStatus, "");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server until the process ends: java stubs.StandInServer [port]. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("configuration: " + server.configurationUrl());
        System.out.println("events: " + server.url());
    }
}
