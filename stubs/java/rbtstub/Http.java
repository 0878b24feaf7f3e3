package rbtstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request reading and reply writing for the stand-in for the operator's backend server: parameters
 * come from the query and from a form body alike; protobuf replies carry exactly
 * "application/x-protobuf" and JSON replies exactly "application/json", as the app compares them.
 */
final class Http {
    private Http() {}

    static final class Request {
        final HttpExchange ex;
        final String method;
        final Map<String, String> params;
        final byte[] body;

        Request(HttpExchange ex, String method, Map<String, String> params, byte[] body) {
            this.ex = ex;
            this.method = method;
            this.params = params;
            this.body = body;
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String contentType() {
            String ct = header("Content-Type");
            return ct == null ? "" : ct.toLowerCase();
        }

        void protobuf(byte[] body) throws IOException { send(ex, 200, "application/x-protobuf", body); }

        void json(int status, String body) throws IOException { send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8)); }

        void html(int status, String body) throws IOException { send(ex, status, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)); }

        void text(int status, String body) throws IOException { send(ex, status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)); }
    }

    static Request read(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (ct == null || ct.toLowerCase().startsWith("application/x-www-form-urlencoded")))
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        return new Request(ex, ex.getRequestMethod().toUpperCase(), params, body);
    }

    /** Name to last value, decoded as UTF-8. */
    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Every reply is marked no-store: all of it is computed from state that changes. */
    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
