package rbtstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the operator's backend server that the app talks to: a JDK HttpServer on localhost
 * serving the app's API under {@link #ROOT}, the image transcoder (/img) and audio (/media/) of
 * {@link Media} and the karaoke contest service (/contest/) of {@link Contest} on the same port,
 * with state in memory ({@link Backend}) seeded from stubs/seed.txt ({@link Seed}), and test hooks
 * under /_stub/, most of them also offered as Java methods. Start it with {@link #start(int)} in a test,
 * or from the command line with {@code java rbtstub.StubServer [port]} (default 8089).
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 8089;
    /** The context root; the app's base URL (R.string.entry_url_default) is http://localhost:PORT + ROOT, no trailing slash. */
    public static final String ROOT = "/api-plus-tm";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Backend backend;
    private final Api api;
    private final String server;

    private StubServer(int port, Path seedFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server = "http://localhost:" + http.getAddress().getPort();
        backend = new Backend(Seed.load(seedFile, server, server + ROOT));
        api = new Api(backend, server + ROOT);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rbtstub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on localhost at {@code port} (0 picks a free one) with the seed file of {@link Seed#locate()}. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, Seed.locate());
    }

    public static StubServer start(int port, Path seedFile) throws IOException {
        return new StubServer(port, seedFile);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The app's base URL for this server: http://localhost:PORT/api-plus-tm. */
    public String baseUrl() { return server + ROOT; }

    public Backend backend() { return backend; }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer s = start(port);
        System.out.println("rbtstub listening; base URL " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- test hooks as Java methods ---------------------------------------------------------------

    /** The PIN of the last SMS sent to this number, or null. */
    public String lastPin(String msisdn) {
        List<Backend.Sms> list = backend.sms(msisdn);
        return list.isEmpty() ? null : list.get(list.size() - 1).pin();
    }

    /** The MSISDN the mobile network would add as header enrichment (null: none). */
    public void setHeaderEnrichmentMsisdn(String msisdn) { backend.setRadioMsisdn(msisdn); }

    public void advanceClock(Duration d) { backend.advanceClock(d.toMillis()); }

    public Backend.Subscriber setStatus(String msisdn, Backend.Status status) { return backend.setStatus(msisdn, status); }

    /** Sets the corporate, hibernated and locked flags and the subscriber's own credits (bookings add theirs); null leaves a value as it is. */
    public void setFlags(String msisdn, Boolean corporate, Boolean hibernated, Boolean locked, Integer creditCount) {
        synchronized (backend) {
            Backend.Subscriber s = backend.setStatus(msisdn, null);
            if (corporate != null) s.corporate = corporate;
            if (hibernated != null) s.hibernated = hibernated;
            if (locked != null) s.locked = locked;
            if (creditCount != null) s.creditCount = creditCount;
        }
    }

    /** Billing hook: the next {@code count} payments of this subscriber go through (every other payment is refused). */
    public void approvePayments(String msisdn, int count) { backend.approvePayments(msisdn, count); }

    /** The payments that went through for this subscriber, oldest first (empty for an unknown one). */
    public List<Backend.Payment> payments(String msisdn) {
        synchronized (backend) {
            Backend.Subscriber s = backend.subscriber(msisdn);
            return s == null ? List.of() : List.copyOf(s.payments);
        }
    }

    /** The karaoke contest entries, oldest first. */
    public List<Backend.ContestEntry> contestEntries() { return backend.contestEntries(); }

    /** Changes one remote-config value that GET /config/client/default sends (null removes it). */
    public void setConfig(String key, String value) {
        synchronized (backend) {
            if (value == null) backend.config.remove(key);
            else backend.config.put(key, value);
        }
    }

    public List<Backend.InstallEvent> installLog() { return backend.installLog(); }

    // ---- HTTP -------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Http.Request req = Http.read(ex);
            if (path.startsWith("/_stub/")) hook(req, path.substring("/_stub/".length()));
            else if (path.startsWith(ROOT + "/")) api.handle(req, path.substring(ROOT.length()));
            else if (path.equals("/img") || path.startsWith("/media/")) {
                if (!req.method.equals("GET")) req.text(405, "GET");
                else if (path.equals("/img")) Media.image(backend, req);
                else Media.media(backend, req, path);
            }
            else if (path.startsWith("/contest/")) Contest.handle(backend, req, path);
            else req.text(404, "not found");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Http.send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the reply was already started
            }
        } finally {
            ex.close();
        }
    }

    private void hook(Http.Request req, String name) throws IOException {
        Map<String, String> p = req.params;
        boolean post = req.method.equals("POST");
        switch (name) {
            case "sms" -> {
                StringBuilder sb = new StringBuilder("[");
                for (Backend.Sms s : backend.sms(p.get("msisdn"))) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(Json.object("msisdn", s.msisdn(), "text", s.text(), "pin", s.pin(), "time", s.time()));
                }
                req.json(200, sb.append(']').toString());
            }
            case "headerEnrichment" -> {
                if (!post) { req.text(405, "POST"); return; }
                setHeaderEnrichmentMsisdn(p.get("msisdn"));
                req.json(200, "{}");
            }
            case "clock" -> {
                if (post) {
                    String a = p.getOrDefault("advance", "0");
                    backend.advanceClock(a.matches("-?\\d+") ? Long.parseLong(a) : Duration.parse(a).toMillis());
                }
                req.json(200, Json.object("now", backend.now()));
            }
            case "subscriber" -> {
                String msisdn = p.get("msisdn");
                if (msisdn == null) { req.text(400, "msisdn"); return; }
                if (post) {
                    setStatus(msisdn, p.containsKey("status") ? Backend.Status.valueOf(p.get("status")) : null);
                    setFlags(msisdn, bool(p.get("corporate")), bool(p.get("hibernated")), bool(p.get("locked")),
                            p.containsKey("creditCount") ? Integer.valueOf(p.get("creditCount")) : null);
                }
                String json;
                synchronized (backend) {
                    Backend.Subscriber s = backend.subscriber(msisdn);
                    if (s != null) backend.applyDue(s);
                    json = s == null ? null : Json.subscriber(s);
                }
                req.json(json == null ? 404 : 200, json == null ? "{}" : json);
            }
            case "billing" -> {
                if (!post || p.get("msisdn") == null) { req.text(400, "POST msisdn, approve"); return; }
                approvePayments(p.get("msisdn"), Integer.parseInt(p.getOrDefault("approve", "1")));
                req.json(200, "{}");
            }
            case "config" -> {
                if (post) setConfig(p.get("key"), p.get("value"));
                synchronized (backend) {
                    req.json(200, Json.map(backend.config));
                }
            }
            case "installLog" -> {
                StringBuilder sb = new StringBuilder("[");
                for (Backend.InstallEvent e : installLog()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(Json.object("id", e.id(), "msisdn", e.msisdn(), "time", e.time(), "params", new Json.Raw(Json.map(e.params()))));
                }
                req.json(200, sb.append(']').toString());
            }
            case "contest" -> {
                StringBuilder sb = new StringBuilder("[");
                for (Backend.ContestEntry e : contestEntries()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(Json.object("contentId", e.contentId(), "title", e.title(), "userName", e.userName(), "userId", e.userId(),
                            "image", e.image() != null, "time", e.time(), "url", Contest.url(backend, e.contentId())));
                }
                req.json(200, sb.append(']').toString());
            }
            case "reset" -> {
                if (!post) { req.text(405, "POST"); return; }
                backend.reset();
                req.json(200, "{}");
            }
            default -> req.text(404, "no hook " + name);
        }
    }

    private static Boolean bool(String s) { return s == null ? null : Boolean.valueOf(s); }
}
