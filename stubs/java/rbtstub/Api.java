package rbtstub;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's API on the stand-in for the operator's backend server (notes/server.md sections 2, 3
 * and 6.3): paths below the context root, the client Basic check on /oauth/*, the Bearer check on
 * /authenticated/*, and each endpoint's reply computed from {@link Backend} and written with the
 * app's own wire-message classes ({@link Wire}).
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
