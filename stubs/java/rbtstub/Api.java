package rbtstub;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's API on the stand-in for the operator's backend server: paths below the context root,
 * the client Basic check on /oauth/*, the Bearer check on /authenticated/*, and each endpoint's
 * reply computed from {@link Backend} (purchases and the subscription by {@link Billing}) and
 * written with the app's own wire-message classes ({@link Wire}). A POST to /pages/intro/register
 * is the karaoke entry as the app codes it and goes to {@link Contest}.
 */
final class Api {
    private static final Pattern SETTING = Pattern.compile("/authenticated/settings/([^/]*)/(set|delete)");

    private final Backend backend;
    private final String base;

    Api(Backend backend, String base) {
        this.backend = backend;
        this.base = base;
    }

    void handle(Http.Request req, String path) throws IOException {
        Map<String, String> p = req.params;
        if (path.startsWith("/oauth/") && !Backend.clientAuthorized(req.header("Authorization"))) {
            req.json(401, Json.object("error", "invalid_client"));
            return;
        }
        if (path.equals(mobileLoginPath())) {
            mobileLogin(req);
            return;
        }
        Backend.Subscriber user = null;
        if (path.startsWith("/authenticated/")) {
            String auth = req.header("Authorization");
            user = auth != null && auth.startsWith("Bearer ") ? backend.authenticate(auth.substring(7).strip()) : null;
            if (user == null) {
                req.ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                req.json(401, Json.object("error", "invalid_token"));
                return;
            }
        }
        boolean get = req.method.equals("GET"), post = req.method.equals("POST");
        if (path.startsWith("/authenticated/") && authenticated(req, user, path, get, post)) return;
        if (path.equals("/pages/intro/register") && post) {
            // The karaoke entry as the app codes it (ApiUrls.registerUrl()): the contest service's POST.
            Contest.enter(backend, req);
            return;
        }
        Matcher m = SETTING.matcher(path);
        if (m.matches()) {
            if (!post) {
                req.text(405, "method not allowed");
                return;
            }
            String key = URLDecoder.decode(m.group(1).replace("+", "%2B"), StandardCharsets.UTF_8);
            settings(req, user, key, m.group(2).equals("set"));
            return;
        }
        switch (path) {
            case "/config/client/default" -> {
                if (!get) break;
                synchronized (backend) {
                    req.protobuf(Wire.config(backend.config));
                }
                return;
            }
            case "/oauth/sendPin" -> {
                if (!post) break;
                try {
                    backend.sendPin(p.get("msisdn"), Boolean.parseBoolean(p.get("forAndroidSmsReceiver")));
                    req.protobuf(Wire.result(null, null, null));
                } catch (Backend.Failure f) {
                    req.protobuf(Wire.result(f.code, null, null));
                }
                return;
            }
            case "/oauth/token" -> {
                if (!post) break;
                token(req);
                return;
            }
            case "/oauth/revoke" -> {
                if (!post) break;
                backend.revoke(p.get("token"));
                req.protobuf(new byte[0]);
                return;
            }
            case "/oauth/appInstall/logEvent", "/authenticated/appInstall/logEvent" -> {
                if (!post) break;
                backend.logInstall(p, user);
                req.protobuf(Wire.result(null, null, null));
                return;
            }
            case "/authenticated/settings/profile" -> {
                if (!get) break;
                req.protobuf(Wire.profile(backend, user));
                return;
            }
            default -> {
                if (get && Catalogue.handle(backend, req, path)) return;
                req.text(404, "not found");
                return;
            }
        }
        req.text(405, "method not allowed");
    }

    /**
     * The purchase, subscription, booking, group, library and greeting endpoints; false when the
     * path is none of them. A change replies Result: SUCCESS, the changed group as the partial
     * profile for group members, and the full profile when the app asks (addNewProfile=true); or
     * FAILED with the error code.
     */
    private boolean authenticated(Http.Request req, Backend.Subscriber user, String path, boolean get, boolean post) throws IOException {
        Map<String, String> p = req.params;
        switch (path) {
            case "/authenticated/getPurchaseOptions" -> {
                if (!get) break;
                Seed.ToneData t = backend.seed.tones.get(p.getOrDefault("rbtId", ""));
                if (t == null) req.text(404, "no such tone");
                else req.protobuf(Wire.purchaseOptions(backend, user, t));
                return true;
            }
            case "/authenticated/bookedPackages/list" -> {
                if (!get) break;
                if (!p.getOrDefault("type", "all").equals("all")) req.text(400, "type");
                else req.protobuf(Wire.bookings(backend, user));
                return true;
            }
            case "/authenticated/purchase" -> { if (post) return change(req, user, () -> Billing.purchase(backend, user, p)); }
            case "/authenticated/subscription/subscribe" -> { if (post) return change(req, user, () -> Billing.subscribe(backend, user, p)); }
            case "/authenticated/subscription/unsubscribe" -> { if (post) return change(req, user, () -> Billing.unsubscribe(backend, user)); }
            case "/authenticated/subscription/reactivate" -> { if (post) return change(req, user, () -> Billing.reactivate(backend, user)); }
            case "/authenticated/subscription/hibernate" -> { if (post) return change(req, user, () -> Billing.hibernate(backend, user, p.get("enable"))); }
            case "/authenticated/bookedPackages/cancel" -> { if (post) return change(req, user, () -> Billing.cancel(backend, user, p.get("id"))); }
            case "/authenticated/settings/rbt/delete" -> { if (post) return change(req, user, () -> backend.deleteTone(user, p.get("rbtId"))); }
            case "/authenticated/ugc/delete" -> { if (post) return change(req, user, () -> backend.deleteUgc(user, p.get("igtId"))); }
            case "/authenticated/settings/group/addMember", "/authenticated/settings/group/deleteMember" -> {
                if (!post) break;
                boolean full = Boolean.parseBoolean(p.get("addNewProfile"));
                try {
                    Backend.Change c = path.endsWith("addMember") ? backend.addMember(user, p) : backend.deleteMember(user, p);
                    req.protobuf(Wire.settingResult(backend, user, c, full));
                } catch (Backend.Failure f) {
                    req.protobuf(Wire.result(f.code, null, full ? Wire.profileMessage(backend, user) : null));
                }
                return true;
            }
            case "/authenticated/ugc/upload" -> {
                if (!post) break;
                Http.Part file = req.files.get("file");
                return change(req, user, () -> backend.uploadUgc(user, p.get("greetingName"), file == null ? null : file.data()));
            }
            case "/authenticated/ugc/getBlocking" -> {
                if (!get) break;
                ugcBlocking(req, user, p.get("greetingName"));
                return true;
            }
            default -> { return false; }
        }
        req.text(405, "method not allowed");
        return true;
    }

    interface Action { void run() throws Backend.Failure; }

    private boolean change(Http.Request req, Backend.Subscriber user, Action action) throws IOException {
        boolean full = Boolean.parseBoolean(req.params.get("addNewProfile"));
        Backend.Error error = null;
        try {
            action.run();
        } catch (Backend.Failure f) {
            error = f.code;
        }
        req.protobuf(Wire.result(error, null, full ? Wire.profileMessage(backend, user) : null));
        return true;
    }

    /**
     * GET ugc/getBlocking: the greeting of that name once it is processed, waiting for that at most
     * stub ugc.blocking.max.millis (below the app's 30 s timeout); 404 for no such greeting, 503
     * when it is still processing then.
     */
    private void ugcBlocking(Http.Request req, Backend.Subscriber user, String name) throws IOException {
        long deadline = System.currentTimeMillis() + backend.seed.stubInt("ugc.blocking.max.millis", 20000);
        Backend.Ugc u;
        while ((u = backend.ugcByName(user, name)) != null && !backend.ready(u) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (u == null) req.text(404, "no such greeting");
        else if (!backend.ready(u)) req.text(503, "still processing");
        else req.protobuf(Wire.ugc(backend, u).toByteArray());
    }

    /** The path that config mobile.authentication.url names, resolved as the app does (against base + "/"). */
    private String mobileLoginPath() {
        String url;
        synchronized (backend) {
            url = backend.config.get("mobile.authentication.url");
        }
        if (url == null || url.isEmpty()) return null;
        URI own = URI.create(base + "/");
        URI u = own.resolve(url);
        if (u.getPort() != own.getPort() || !own.getHost().equalsIgnoreCase(u.getHost()) || !u.getPath().startsWith(StubServer.ROOT + "/")) return null;
        return u.getPath().substring(StubServer.ROOT.length());
    }

    private void mobileLogin(Http.Request req) throws IOException {
        String method;
        synchronized (backend) {
            method = backend.config.getOrDefault("mobile.authentication.method", "POST").toUpperCase();
        }
        if (!req.method.equals(method)) {
            req.text(405, "method not allowed");
            return;
        }
        try {
            tokens(req, backend.mobileGrant(req.header(backend.seed.stub("header.enrichment.header", "X-MSISDN"))));
        } catch (Backend.Failure f) {
            req.json(f.httpStatus, Json.object("error", "invalid_grant", "error_description", f.getMessage()));
        }
    }

    private void token(Http.Request req) throws IOException {
        Map<String, String> p = req.params;
        String grant = p.getOrDefault("grant_type", "");
        try {
            switch (grant) {
                case "password" -> tokens(req, backend.passwordGrant(p.get("username"), p.get("password")));
                case "refresh_token" -> tokens(req, backend.refreshGrant(p.get("refresh_token")));
                default -> req.json(400, Json.object("error", "unsupported_grant_type"));
            }
        } catch (Backend.Failure f) {
            req.json(f.httpStatus, Json.object("error", "invalid_grant", "error_description", f.getMessage()));
        }
    }

    private static void tokens(Http.Request req, Backend.Tokens t) throws IOException {
        req.json(200, Json.object("access_token", t.accessToken(), "token_type", "bearer", "expires_in", t.expiresIn(),
                "refresh_token", t.refreshToken()));
    }

    /**
     * settings/{key}/set and /delete. The reply always carries the partial profile of the change
     * (what the app's mergers read) and, when the app asks with addNewProfile=true, the full profile.
     */
    private void settings(Http.Request req, Backend.Subscriber user, String key, boolean set) throws IOException {
        boolean full = Boolean.parseBoolean(req.params.get("addNewProfile"));
        try {
            Backend.Change c = set ? backend.setSetting(user, key, req.params) : backend.deleteSetting(user, key, req.params.get("id"));
            req.protobuf(Wire.settingResult(backend, user, set ? c : null, full));
        } catch (Backend.Failure f) {
            req.protobuf(Wire.result(f.code, null, full ? Wire.profileMessage(backend, user) : null));
        }
    }
}
