package rbtstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request reading and reply writing for the stand-in for the operator's backend server: parameters
 * come from the query, from a form body and from the text parts of a multipart body alike (file
 * parts are kept apart); protobuf replies carry exactly "application/x-protobuf" and JSON replies
 * exactly "application/json", as the app compares them.
 */
final class Http {
    private Http() {}

    static final class Request {
        final HttpExchange ex;
        final String method;
        final Map<String, String> params;
        /** The file parts of a multipart/form-data body, by name. */
        final Map<String, Part> files;

        Request(HttpExchange ex, String method, Map<String, String> params, Map<String, Part> files) {
            this.ex = ex;
            this.method = method;
            this.params = params;
            this.files = files;
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        void protobuf(byte[] body) throws IOException { send(ex, 200, "application/x-protobuf", body); }

        void json(int status, String body) throws IOException { send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8)); }

        void html(int status, String body) throws IOException { send(ex, status, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)); }

        void text(int status, String body) throws IOException { send(ex, status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)); }

        void bytes(String contentType, byte[] body) throws IOException { send(ex, 200, contentType, body); }
    }

    /** A file part of a multipart body: its bytes. */
    record Part(byte[] data) {}

    static Request read(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, Part> files = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (ct == null || ct.toLowerCase().startsWith("application/x-www-form-urlencoded")))
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        else if (body.length > 0 && ct.toLowerCase().startsWith("multipart/form-data"))
            parseMultipart(ct, body, params, files);
        return new Request(ex, ex.getRequestMethod().toUpperCase(), params, files);
    }

    /** multipart/form-data: text parts (no filename) into params, decoded by their charset (UTF-8 by default), the others into files. */
    static void parseMultipart(String contentType, byte[] body, Map<String, String> params, Map<String, Part> files) {
        String boundary = attribute(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) return;
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter may open the body without the CRLF in front of it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return;  // the closing delimiter
            start = indexOf(body, CRLF, start);
            if (start < 0) return;
            start += 2;
            int end = indexOf(body, delimiter, start);
            if (end < 0) return;
            int headerEnd = body.length > start + 1 && body[start] == '\r' && body[start + 1] == '\n' ? start : indexOf(body, CRLFCRLF, start);
            if (headerEnd < 0 || headerEnd > end) return;
            String name = null, filename = null, type = null;
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String header = line.substring(0, colon).strip().toLowerCase(), value = line.substring(colon + 1).strip();
                if (header.equals("content-disposition")) {
                    name = attribute(value, "name");
                    filename = attribute(value, "filename");
                } else if (header.equals("content-type")) {
                    type = value;
                }
            }
            byte[] data = Arrays.copyOfRange(body, headerEnd + (headerEnd == start ? 2 : 4), end);
            if (name != null) {
                if (filename == null) {
                    String charset = type == null ? null : attribute(type, "charset");
                    params.put(name, new String(data, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset)));
                } else {
                    files.put(name, new Part(data));
                }
            }
            pos = end + 2;
        }
    }

    private static final byte[] CRLF = {'\r', '\n'}, CRLFCRLF = {'\r', '\n', '\r', '\n'};

    /** The value of a "; key=value" attribute of a header value (quotes removed), or null. */
    static String attribute(String header, String key) {
        for (String part : header.split(";")) {
            String p = part.strip();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).strip().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).strip();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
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
